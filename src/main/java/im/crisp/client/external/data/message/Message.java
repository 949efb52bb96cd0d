/*
 * Maps a message's origin string to one of three kinds. fromString accepts a kind's exact value or
 * that value followed by ':' and more text, and throws for anything else.
 */
package im.crisp.client.external.data.message;

import androidx.annotation.NonNull;

/**
 * A chat message as the SDK's callers see it; here only where it came from.
 */
public final class Message {

    private Message() {
    }

    public enum Origin {
        CHAT("chat"),
        EMAIL("email"),
        // A plugin's origin, "urn:" followed by the plugin's name.
        URN("urn");

        @NonNull
        private final String value;

        /**
         * Each constant keeps its own string, which getValue returns and fromString matches
         * against.
         */
        Origin(@NonNull String value) {
            this.value = value;
        }

        @NonNull
        public String getValue() {
            return value;
        }

        @NonNull
        public static Origin fromString(@NonNull String value) {
            for (Origin origin : values()) {
                if (origin.value.equals(value) || value.startsWith(origin.value + ":")) {
                    return origin;
                }
            }
            throw new IllegalArgumentException("Unknown message origin: " + value);
        }
    }
}
