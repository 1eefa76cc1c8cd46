package com.torderio.android.chat.model;

/** A text message ("(V)" is a like), or an add/kick/left notice. */
public class TextMessage extends Message {
    private String text;
    private String textColor;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }
}
