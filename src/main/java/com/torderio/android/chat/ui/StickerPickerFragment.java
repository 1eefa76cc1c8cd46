package com.torderio.android.chat.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.core.util.DisplayUtils;
import com.torderio.android.core.util.ViewUtils;

import de.greenrobot.event.EventBus;

/** The stickers (images "sticker_{id}.png"); a tap sends one (StickerClickEvent) and closes the picker. */
public class StickerPickerFragment extends DialogFragment {
    static final String[] STICKER_IDS = {"1", "2", "3", "4"};

    public static StickerPickerFragment newInstance(View anchor) {
        return new StickerPickerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        int size = DisplayUtils.dpToPx(getActivity(), 64f);
        LinearLayout stickers = new LinearLayout(getActivity());
        for (final String stickerId : STICKER_IDS) {
            ImageView sticker = new ImageView(getActivity());
            ViewUtils.setImage(sticker, DaoManager.getInstance(getActivity()), "sticker_" + stickerId + ".png");
            sticker.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            sticker.setContentDescription(stickerId);
            sticker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new Event.StickerClickEvent(stickerId));
                    dismiss();
                }
            });
            stickers.addView(sticker);
        }
        return stickers;
    }
}
