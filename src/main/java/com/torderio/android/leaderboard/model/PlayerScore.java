/*
 * Data holder for one player's entry on a board, with plain getters and setters.
 * PlayerScoreAdapter reads its rank, avatar, display name and points. aliasNum has a setter only.
 */
package com.torderio.android.leaderboard.model;

/** One row of a board: a player, their points and their rank. */
public class PlayerScore {
    private String userId;
    private String aliasId;
    private String aliasNum;
    private String fullname;
    private String avatar;
    private int point;
    private int rank;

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

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    /**
     * Returns the fullname field as set, so it can be null. When it is null or empty, bindAvatar
     * falls back to the letter "A".
     */
    public String getDisplayName() {
        return fullname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
