/*
 * Event types passed on EventBus between the SDK's screens and the game's button; all but Welcome
 * carry no data, and Welcome holds a name and an avatar.
 */
package com.torderio.android.core;

public class TordeRioEvent {

    public static class ShowSDKButton {
    }

    public static class HideSDKButton {
    }

    public static class FinishTordeRioActivity {
    }

    public static class Welcome {
        private final String name;
        private final String avatar;

        public Welcome(String name, String avatar) {
            this.name = name;
            this.avatar = avatar;
        }

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
