package com.torderio.android.chat.item;

import android.content.Context;
import android.view.View;

import com.torderio.android.chat.model.Message;

/** A row of the conversation list; its view is built in code each time the list asks for it. */
public abstract class ChatItem {
    protected final Context context;
    private final Message message;

    protected ChatItem(Context context, Message message) {
        this.context = context;
        this.message = message == null ? new Message() : message;
    }

    /** The row's message; an empty one for rows that show none. */
    public Message getMessage() {
        return message;
    }

    public abstract View getView();
}
