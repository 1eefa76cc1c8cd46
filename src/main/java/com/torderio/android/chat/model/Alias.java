/*
 * Holds an alias's id, display name and avatar, filled through setters. Nothing here checks the
 * values, so any of them may be null.
 */
package com.torderio.android.chat.model;

/** The alias the player chats as in a topic. */
public class Alias {
    private String aliasId;
    private String aliasName;
    private String avatar;

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
