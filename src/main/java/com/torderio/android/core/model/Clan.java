/*
 * Plain mutable holder filled field by field; numbers default to 0 and strings to null until set,
 * so a missing value reads as zero or null.
 */
package com.torderio.android.core.model;

/** A clan of the game's social server, as the clan list and search responses describe it. */
public class Clan {
    /**
     * level and the four totals are ints, so a count above 2,147,483,647 cannot be held.
     */
    private int level;
    private int totalMember;
    private int totalPost;
    private int totalComment;
    private int totalTip;
    /**
     * A clan's chat is fetched by passing this id to ApiClient.getChat as the topic id.
     */
    private String clanId;
    private String name;
    private String image;
    private String cover;
    private String status;
    private String memberStatus;
    private String role;
    /**
     * Kept as the string received, not parsed into a time.
     */
    private String timestamp;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getTotalMember() {
        return totalMember;
    }

    public void setTotalMember(int totalMember) {
        this.totalMember = totalMember;
    }

    public void setTotalPost(int totalPost) {
        this.totalPost = totalPost;
    }

    public void setTotalComment(int totalComment) {
        this.totalComment = totalComment;
    }

    public void setTotalTip(int totalTip) {
        this.totalTip = totalTip;
    }

    public String getClanId() {
        return clanId;
    }

    public void setClanId(String clanId) {
        this.clanId = clanId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMemberStatus() {
        return memberStatus;
    }

    public void setMemberStatus(String memberStatus) {
        this.memberStatus = memberStatus;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
