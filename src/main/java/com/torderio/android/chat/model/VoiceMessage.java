package com.torderio.android.chat.model;

/** A voice message: the recording's URL (its local path until uploaded) and length in seconds. */
public class VoiceMessage extends Message {
    private String attachmentId;
    private String url;
    private long length;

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

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
