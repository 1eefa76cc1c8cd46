/*
 * A dialog built and shown by its own constructor, placed at the top of the window, holding an
 * avatar and a greeting, and dismissed after SHOW_TIME. The avatar starts as the default image
 * from the SDK's database. It is replaced if Volley's image loader returns a bitmap for the given
 * URL.
 */
package com.torderio.android.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.network.RequestQueueHolder;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DisplayUtils;

/** Greets the signed-in player at the top of the game for a few seconds; it shows itself when built. */
public class WelcomePopup extends Dialog {
    /**
     * In milliseconds, as postDelayed expects: three seconds.
     */
    private static final long SHOW_TIME = 3000;

    public WelcomePopup(Activity activity, String name, String avatar) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = DisplayUtils.dpToPx(activity, 8f);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.parseColor("#EE1D67F1"));
        final ImageView avatarView = new ImageView(activity);
        // The default shows at once; it stays when the avatar is empty, in which case no request
        // is made, or when the request fails.
        avatarView.setImageBitmap(AppUtils.toBitmap(DaoManager.getInstance(activity).getImageByName("com_torderio_default_avatar.png")));
        if (!TextUtils.isEmpty(avatar)) {
            RequestQueueHolder.getImageLoader().get(avatar, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley may call back right away with no bitmap while the request is still
                    // running, so only a real bitmap replaces the default.
                    if (response.getBitmap() != null) {
                        avatarView.setImageBitmap(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }
        int size = DisplayUtils.dpToPx(activity, 36f);
        layout.addView(avatarView, new LinearLayout.LayoutParams(size, size));
        TextView text = new TextView(activity);
        text.setText("Welcome, " + name);
        text.setTextColor(Color.WHITE);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // TOP gravity moves the window to the top edge instead of the centre.
        getWindow().setGravity(Gravity.TOP);
        show();
        // The dismiss is posted to the layout's handler, so it runs on the main thread 3000 ms
        // after showing.
        layout.postDelayed(this::dismiss, SHOW_TIME);
    }
}
