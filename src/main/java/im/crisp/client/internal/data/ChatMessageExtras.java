/*
 * Groups the state enums for a chat message's extra fields: feedback, game and identity. These
 * types hold no data of their own, and the private constructors keep them from being created.
 */
package im.crisp.client.internal.data;

/**
 * Extra states that chat messages carry, written by their own adapters in internal.json.
 */
public final class ChatMessageExtras {

    private ChatMessageExtras() {
    }

    public static final class Fields {

        private Fields() {
        }

        public enum FeedbackState {
            DEFAULT,
            RATE,
            IGNORE,
            SUBMITTED
        }

        public enum GameState {
            ALREADY_PLAYED_OR_DECLINED,
            POSSIBLE
        }

        /**
         * PROVIDED_OR_NOT_REQUIRED and UNDECIDED say whether an identity is still wanted; EMAIL
         * and PHONE say which kind to ask for.
         */
        public enum IdentityField {
            PROVIDED_OR_NOT_REQUIRED,
            UNDECIDED,
            EMAIL,
            PHONE
        }
    }
}
