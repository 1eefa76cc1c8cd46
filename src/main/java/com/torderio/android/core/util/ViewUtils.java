/*
 * Helpers that set a view's image, id or background.
 */
package com.torderio.android.core.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.torderio.android.chat.model.DaoManager;

public class ViewUtils {

    /** Shows the image that the SDK's database holds under this name. */
    public static void setImage(ImageView view, DaoManager daoManager, String imageName) {
        view.setImageBitmap(AppUtils.toBitmap(daoManager.getImageByName(imageName)));
    }

    public static int generateId(View view) {
        // generateViewId gives ids that do not clash with the ids assigned at build time; the id
        // is returned for use in layout rules.
        int id = View.generateViewId();
        view.setId(id);
        return id;
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
