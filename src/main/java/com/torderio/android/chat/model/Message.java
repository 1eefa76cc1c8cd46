/*
 * Holds the fields common to every chat message: ids, type string, timestamp, delivery status and
 * sender. Subclasses add their own content fields, and message items read the status to decide
 * what to show under the player's own messages.
 */
package com.torderio.android.chat.model;

/**
 * A chat message of a topic; the subclasses carry each type's content. Status: 0 sent or received,
 * 1 sending, 2 failed.
 */
public class Message {
    /**
     * Identifier that notification_messages rows refer to when linking a message to a
     * notification.
     */
    private String messageId;
    private String type;
    private String timestamp;
    /**
     * Defaults to 0, so a newly built message reads as sent or received until status 1 or 2 is
     * set. MessageItem shows nothing for any value other than 1 or 2.
     */
    private int status;
    private String fromUserId;
    private String fromAliasId;
    /**
     * Text shown in a row's name line when that row is set to show the name; it is drawn as
     * stored, even if null.
     */
    private String fromUserName;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromAliasId() {
        return fromAliasId;
    }

    public void setFromAliasId(String fromAliasId) {
        this.fromAliasId = fromAliasId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }
}
