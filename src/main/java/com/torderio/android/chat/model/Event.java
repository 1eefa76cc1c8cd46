/*
 * Defines the event objects posted on the EventBus: colour and photo picks, sticker taps, resend
 * and delete requests from failed message rows, and leaving a topic. Each event is immutable and
 * carries just the value its subscriber needs.
 */
package com.torderio.android.chat.model;

/** The chat's EventBus events. */
public class Event {

    /** A text colour chosen in the colour popup, by its position. */
    public static class TextColorSelectEvent {
        /**
         * Index into the colour popup's list, not a colour value.
         */
        private final int position;

        public TextColorSelectEvent(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    /** A media-store image chosen or taken, by its id. */
    public static class SelectPhotoEvent {
        private final long id;

        public SelectPhotoEvent(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }

    /**
     * Posted with the id of the tapped sticker; a StickerMessage can be built from that id.
     */
    public static class StickerClickEvent {
        private final String stickerId;

        public StickerClickEvent(String stickerId) {
            this.stickerId = stickerId;
        }

        public String getStickerId() {
            return stickerId;
        }
    }

    /**
     * Posted from a failed message row's resend action. It carries the row's own Message object,
     * so changes a subscriber makes to it are visible to that row's item.
     */
    public static class ResendMessageEvent {
        private final Message message;

        public ResendMessageEvent(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

    /**
     * Posted from a failed message row's delete action, carrying the same Message instance the row
     * displays.
     */
    public static class DeleteMessageEvent {
        private final Message message;

        public DeleteMessageEvent(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

    /** The player left (was unsubscribed from) this topic. */
    public static class LeaveGroupEvent {
        private final TopicEntity topic;

        public LeaveGroupEvent(TopicEntity topic) {
            this.topic = topic;
        }

        public TopicEntity getTopic() {
            return topic;
        }
    }
}
