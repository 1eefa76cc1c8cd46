package com.torderio.android.chat.ui;

import android.app.DialogFragment;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torderio.android.chat.model.Event;
import com.torderio.android.core.util.DisplayUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;

/** The media store's images, newest first; a tap sends one (SelectPhotoEvent) and closes the picker. */
public class PhotoPickerFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        int size = DisplayUtils.dpToPx(getActivity(), 80f);
        LinearLayout photos = new LinearLayout(getActivity());
        try (Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                ImageView photo = new ImageView(getActivity());
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                photo.setImageBitmap(loadThumbnail(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), size));
                photo.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new Event.SelectPhotoEvent(id));
                        dismiss();
                    }
                });
                photos.addView(photo);
            }
        }
        HorizontalScrollView scrollView = new HorizontalScrollView(getActivity());
        scrollView.addView(photos);
        return scrollView;
    }

    private Bitmap loadThumbnail(Uri uri, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, size, size, true);
        } catch (IOException e) {
            return null;
        }
    }
}
