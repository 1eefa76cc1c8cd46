package com.torderio.android.chat.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.core.util.DisplayUtils;
import com.torderio.android.core.util.ViewUtils;

import de.greenrobot.event.EventBus;

/** The six text colours; a tap chooses one (TextColorSelectEvent with its position) and closes. */
public class PopupMenuWindow extends PopupWindow {
    private static final String[] COLORS = {"black", "blue", "green", "red", "yellow", "purple"};

    public PopupMenuWindow(Context context) {
        super(context);
        int size = DisplayUtils.dpToPx(context, 36f);
        LinearLayout colors = new LinearLayout(context);
        colors.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < COLORS.length; i++) {
            final int position = i;
            ImageView color = new ImageView(context);
            ViewUtils.setImage(color, DaoManager.getInstance(context), "com_torderio_ic_chat_text_" + COLORS[i] + ".png");
            color.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            color.setContentDescription(COLORS[i]);
            color.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new Event.TextColorSelectEvent(position));
                    dismiss();
                }
            });
            colors.addView(color);
        }
        setContentView(colors);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
    }
}
