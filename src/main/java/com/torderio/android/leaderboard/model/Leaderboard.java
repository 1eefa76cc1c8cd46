/*
 * Data holder for one board, with plain getters and setters. LeaderboardAdapter reads only its
 * name and image. pointUnit, submitType and totalPlayer have setters only, so this class offers no
 * way to read them back.
 */
package com.torderio.android.leaderboard.model;

/** One of the game's leaderboards, as the board list shows it. */
public class Leaderboard {
    private String id;
    private String name;
    private String image;
    private String pointType;
    private String pointUnit;
    private String submitType;
    private int totalPlayer;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getPointType() {
        return pointType;
    }

    public void setPointType(String pointType) {
        this.pointType = pointType;
    }

    public void setPointUnit(String pointUnit) {
        this.pointUnit = pointUnit;
    }

    public void setSubmitType(String submitType) {
        this.submitType = submitType;
    }

    public void setTotalPlayer(int totalPlayer) {
        this.totalPlayer = totalPlayer;
    }
}
