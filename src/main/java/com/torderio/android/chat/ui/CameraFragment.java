package com.torderio.android.chat.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.torderio.android.chat.model.Event;

import de.greenrobot.event.EventBus;

/**
 * Takes a photo with the device's camera app into a new media-store image; when one is taken it is
 * sent (SelectPhotoEvent). Shows no view of its own.
 */
public class CameraFragment extends DialogFragment {
    private static final int REQUEST_CAPTURE = 1;
    private Uri imageUri;

    /** cameraSetting: 0 the back camera, 1 the front one. */
    public static CameraFragment newInstance(int cameraSetting) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putInt("cameraSetting", cameraSetting);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(false);
        if (savedInstanceState == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra("android.intent.extras.CAMERA_FACING", getArguments().getInt("cameraSetting"));
            startActivityForResult(intent, REQUEST_CAPTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAPTURE && resultCode == Activity.RESULT_OK && imageUri != null) {
            EventBus.getDefault().post(new Event.SelectPhotoEvent(ContentUris.parseId(imageUri)));
        } else if (imageUri != null) {
            getActivity().getContentResolver().delete(imageUri, null, null);
        }
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
