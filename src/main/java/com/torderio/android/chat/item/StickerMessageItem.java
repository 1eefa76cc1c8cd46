/*
 * Renders a sticker message as the content of a MessageItem row. The image is looked up by a file
 * name derived from the sticker id and drawn through ViewUtils from the SDK's database images.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.core.util.DisplayUtils;
import com.torderio.android.core.util.ViewUtils;

/** A sticker: the image "sticker_{id}.png" of the SDK's images. */
public class StickerMessageItem extends MessageItem {

    /**
     * The tag argument is accepted but not stored or read here.
     */
    public StickerMessageItem(Context context, StickerMessage message, String tag, int nameColor, boolean showName, boolean mine) {
        super(context, message, nameColor, showName, mine);
    }

    @Override
    View createContent() {
        ImageView sticker = new ImageView(context);
        // The file name is built from the id, so sticker id "12" looks for "sticker_12.png". A
        // null id gives "sticker_null.png".
        ViewUtils.setImage(sticker, DaoManager.getInstance(context), "sticker_" + ((StickerMessage) getMessage()).getStickerId() + ".png");
        int size = DisplayUtils.dpToPx(context, 64f);
        // Sets a 64dp minimum in both directions, so the row reserves at least that square for the
        // sticker.
        sticker.setMinimumWidth(size);
        sticker.setMinimumHeight(size);
        return sticker;
    }
}
