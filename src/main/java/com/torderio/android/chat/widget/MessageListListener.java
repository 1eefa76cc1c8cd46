package com.torderio.android.chat.widget;

/** Told by ConversationListView when the soft keyboard shows or hides. */
public interface MessageListListener {

    void onKeyboardShown();

    void onKeyboardHidden();
}
