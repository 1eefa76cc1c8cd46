/*
 * Renders a voice message as a tappable label showing its length. Each tap streams the message URL
 * through a new MediaPlayer. The player is prepared asynchronously, started once prepared, and
 * released when playback completes.
 */
package com.torderio.android.chat.item;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.torderio.android.chat.model.VoiceMessage;

import java.io.IOException;

/** A voice message: its length; a tap plays it. */
public class VoiceMessageItem extends MessageItem {

    public VoiceMessageItem(Activity activity, VoiceMessage message, int nameColor, boolean showName, boolean mine) {
        super(activity, message, nameColor, showName, mine);
    }

    @Override
    View createContent() {
        final VoiceMessage message = (VoiceMessage) getMessage();
        // Length is printed as stored, followed by a double-quote mark, so a length of 5 reads "▶
        // 5\"" at 14sp.
        TextView voice = createText("\u25B6 " + message.getLength() + "\"", Color.BLACK);
        voice.setTextSize(14);
        voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap creates its own player, so tapping again while one plays starts a
                // second, overlapping playback rather than restarting the first.
                final MediaPlayer player = new MediaPlayer();
                try {
                    // setDataSource is the step that can throw IOException. If it throws, the
                    // listeners are never attached and preparation never starts.
                    player.setDataSource(message.getUrl());
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    // The call returns at once. Playback begins later in onPrepared, and the
                    // player frees itself in onCompletion after finishing.
                    player.prepareAsync();
                } catch (IOException e) {
                    // Frees the player created for this tap when the data source could not be set.
                    player.release();
                }
            }
        });
        return voice;
    }
}
