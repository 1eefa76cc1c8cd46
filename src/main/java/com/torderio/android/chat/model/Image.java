package com.torderio.android.chat.model;

/** An image of the SDK's database: its file name and its base64-encoded PNG. */
public class Image {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
