/*
 * Holds an image message's server-side references (attachment id, full URL and thumbnail) and its
 * pixel size. While the image is still being sent, it also holds the local file path and an
 * in-memory bitmap.
 */
package com.torderio.android.chat.model;

import android.graphics.Bitmap;

/** An image message: the uploaded image's URL, thumbnail and size, or while sending the local copy. */
public class ImageMessage extends Message {
    private String attachmentId;
    private String url;
    private String thumb;
    /**
     * Pixel size of the image. ImageMessageItem treats a width of 0, the int default, as unknown
     * and draws a square instead.
     */
    private int width;
    private int height;
    private String localPath;
    /**
     * When non-null, ImageMessageItem draws this bitmap and ignores the thumbnail URL.
     */
    private Bitmap localBitmap;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Bitmap getLocalBitmap() {
        return localBitmap;
    }

    public void setLocalBitmap(Bitmap localBitmap) {
        this.localBitmap = localBitmap;
    }
}
