/*
 * Renders an image message as the content of a MessageItem row. The view is sized from the
 * message's stored pixel size, scaled down to fit 160dp with its aspect ratio kept. The picture
 * comes from the in-memory bitmap when there is one, otherwise from the thumbnail URL through the
 * shared image loader.
 */
package com.torderio.android.chat.item;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.core.network.RequestQueueHolder;
import com.torderio.android.core.util.DisplayUtils;

/** A photo: the local copy while it is sent, else the uploaded thumbnail; at most 160dp wide. */
public class ImageMessageItem extends MessageItem {

    public ImageMessageItem(Activity activity, ImageMessage message, int nameColor, boolean showName, boolean mine) {
        super(activity, message, nameColor, showName, mine);
    }

    @Override
    View createContent() {
        ImageMessage message = (ImageMessage) getMessage();
        int maxWidth = DisplayUtils.dpToPx(context, 160f);
        // A stored width of 0 or less means the size is unknown, and the row falls back to a
        // maxWidth square. Otherwise the image is never widened past its own width.
        int width = message.getWidth() > 0 ? Math.min(maxWidth, message.getWidth()) : maxWidth;
        // The height keeps the aspect ratio, using integer division. For example, with maxWidth
        // 320 and a 1000x500 image, width is 320 and height is 320*500/1000 = 160. A 200x300 image
        // keeps width 200 and gets height 300.
        int height = message.getWidth() > 0 ? width * message.getHeight() / message.getWidth() : maxWidth;
        ImageView image;
        // A non-null local bitmap takes precedence, so a photo still being sent shows the copy on
        // the device, even if a thumbnail URL is already set.
        if (message.getLocalBitmap() != null) {
            image = new ImageView(context);
            image.setImageBitmap(message.getLocalBitmap());
        } else {
            NetworkImageView networkImage = new NetworkImageView(context);
            networkImage.setImageUrl(message.getThumb(), RequestQueueHolder.getImageLoader());
            image = networkImage;
        }
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return image;
    }
}
