/*
 * Plain mutable holder for one player; fields stay null, false or 0 until their setters run, so a
 * reader must allow for unset values.
 */
package com.torderio.android.core.model;

/** A player the chat lists show; aliasId is set when the player chats under an alias. */
public class ChatPlayer {
    private String userId;
    private String aliasId;
    private String aliasNum;
    private String fullname;
    private String avatar;
    /**
     * followed and followedMe are separate flags, so each direction of following is kept on its
     * own.
     */
    private boolean followed;
    private boolean followedMe;
    private int totalFollower;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public void setAliasNum(String aliasNum) {
        this.aliasNum = aliasNum;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public void setFollowedMe(boolean followedMe) {
        this.followedMe = followedMe;
    }

    public void setTotalFollower(int totalFollower) {
        this.totalFollower = totalFollower;
    }
}
