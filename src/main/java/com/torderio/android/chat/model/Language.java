/*
 * Describes a language the SDK can offer: its code, display name and a download URL. DaoManager
 * stores these in the languages table keyed by code, so two entries with the same code collapse
 * into one row.
 */
package com.torderio.android.chat.model;

public class Language {
    private final String code;
    private final String name;
    private final String downloadUrl;

    public Language(String code, String name, String downloadUrl) {
        this.code = code;
        this.name = name;
        this.downloadUrl = downloadUrl;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
