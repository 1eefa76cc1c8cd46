/*
 * Holds a sticker's id on top of the common message fields. The no-argument constructor leaves the
 * id null, and StickerMessageItem turns the id into the image name "sticker_{id}.png".
 */
package com.torderio.android.chat.model;

public class StickerMessage extends Message {
    private String stickerId;

    public StickerMessage() {
    }

    public StickerMessage(String stickerId) {
        this.stickerId = stickerId;
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }
}
