package com.torderio.android.chat.model;

import java.util.ArrayList;
import java.util.List;

/** The MQTT topics that the server tells the player to subscribe to. */
public class Subscription {
    public final List<SubscribeTopic> topics = new ArrayList<>();

    public static class SubscribeTopic {
        public String topicName;
    }
}
