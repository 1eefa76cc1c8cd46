package com.torderio.android.chat.model;

/**
 * A chat topic: a clan's, or a conversation with a user or alias. pathPub is the MQTT topic its
 * messages are published to; the alias fields are set when the player chats in it as an alias.
 */
public class TopicEntity {
    private final String topicId;
    private final String type;
    private final String subType;
    private final String name;
    private final String image;
    private final String pathPub;
    private String aliasId;
    private String aliasName;
    private String aliasAvatar;

    public TopicEntity(String topicId, String type, String subType, String name, String image, String pathPub) {
        this.topicId = topicId;
        this.type = type;
        this.subType = subType;
        this.name = name;
        this.image = image;
        this.pathPub = pathPub;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getPathPub() {
        return pathPub;
    }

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

    public String getAliasAvatar() {
        return aliasAvatar;
    }

    public void setAliasAvatar(String aliasAvatar) {
        this.aliasAvatar = aliasAvatar;
    }
}
