package com.torderio.android.chat.model;

/** A member of a topic: a user, or an alias (aliasId set) that a user chats as. */
public class UserEntity {
    private String userId;
    private String aliasId;
    private String displayName;
    private String avatar;

    public UserEntity(String userId, String aliasId, String displayName, String avatar) {
        this.userId = userId;
        this.aliasId = aliasId;
        this.displayName = displayName;
        this.avatar = avatar;
    }

    public String getUserId() {
        return userId;
    }

    public String getAliasId() {
        return aliasId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatar() {
        return avatar;
    }
}
