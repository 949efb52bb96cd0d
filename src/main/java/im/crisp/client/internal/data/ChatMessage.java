/*
 * Holds one chat message. The final fields carry what the JSON holds, and the transient fields are
 * display and delivery state that Gson leaves out when writing. MessageType both names a message's
 * kind and, through TYPE_TO_CLASS, picks the MessageContent subclass its content is read into.
 * MessageOrigin keeps the origin kind together with a plugin's urn when there is one.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.AudioContent;
import im.crisp.client.internal.content.CarouselContent;
import im.crisp.client.internal.content.FieldContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.preview.PreviewItem;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A chat message. Its fields are written under the JSON names that MessageDeserializer reads; the
 * transient fields are the local state, which only the plain Gson keeps.
 */
public class ChatMessage {

    /**
     * The anonymous TypeToken subclass keeps the generic List<PreviewItem> type that erasure would
     * drop, so Gson knows the element type when it reads a preview list; static fields are not
     * serialized.
     */
    public static final Type PREVIEW_TYPE = new TypeToken<List<PreviewItem>>() {
    }.getType();

    @SerializedName("content")
    @NonNull
    private final MessageContent content;

    /**
     * A number that identifies the message; MessageReadEvent refers to read messages by it.
     */
    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("from")
    @NonNull
    private final MessageSender from;

    @SerializedName("is_me")
    private final boolean isMe;

    /**
     * ChatMessageOriginAdapter reads and writes this as a single string.
     */
    @SerializedName("origin")
    @NonNull
    private final MessageOrigin origin;

    @SerializedName("preview")
    @Nullable
    private final List<PreviewItem> preview;

    /**
     * DateAdapter writes a Date as epoch milliseconds.
     */
    @SerializedName("timestamp")
    @NonNull
    private final Date timestamp;

    /**
     * Decides which MessageContent subclass content is read into, through TYPE_TO_CLASS.
     */
    @SerializedName("type")
    @NonNull
    private final MessageType type;

    @SerializedName("read")
    private final boolean read;

    @SerializedName("user")
    @Nullable
    private final MessageUser user;

    /**
     * True only for a message taken back; MessageReceivedEvent and MessageSentEvent always pass
     * false.
     */
    @SerializedName("removed")
    private final boolean removed;

    @SerializedName("automated")
    private final boolean automated;

    /**
     * Set locally when the message is sent, never read from JSON, so it is null on every message
     * that Gson builds.
     */
    @Nullable
    private transient Date sendTimestamp;

    /**
     * Gson skips transient fields both ways, so these flags start false on any message it reads
     * and change only through their setters.
     */
    private transient boolean delivering;

    private transient boolean deliveryFailed;

    /**
     * The streak flags and displayReadMark describe how the message sits among its neighbours in
     * the chat view.
     */
    private transient boolean isFirstMessageStreak;

    private transient boolean isLastMessageStreak;

    private transient boolean displayReadMark;

    /**
     * Sets every serialized field; the transient state starts false or null and is set afterwards
     * through the setters.
     */
    public ChatMessage(@NonNull MessageContent content, long fingerprint, @NonNull MessageSender from, boolean isMe, @NonNull MessageOrigin origin, @Nullable List<PreviewItem> preview, @NonNull Date timestamp, @NonNull MessageType type, boolean read, @Nullable MessageUser user, boolean removed, boolean automated) {
        this.content = content;
        this.fingerprint = fingerprint;
        this.from = from;
        this.isMe = isMe;
        this.origin = origin;
        this.preview = preview;
        this.timestamp = timestamp;
        this.type = type;
        this.read = read;
        this.user = user;
        this.removed = removed;
        this.automated = automated;
    }

    @NonNull
    public MessageType getType() {
        return type;
    }

    @NonNull
    public MessageContent getContent() {
        return content;
    }

    @Nullable
    public Date getSendTimestamp() {
        return sendTimestamp;
    }

    public void setSendTimestamp(@Nullable Date sendTimestamp) {
        this.sendTimestamp = sendTimestamp;
    }

    public void setDelivering(boolean delivering) {
        this.delivering = delivering;
    }

    public void setDeliveryFailed(boolean deliveryFailed) {
        this.deliveryFailed = deliveryFailed;
    }

    public void setFirstMessageStreak(boolean firstMessageStreak) {
        this.isFirstMessageStreak = firstMessageStreak;
    }

    public void setLastMessageStreak(boolean lastMessageStreak) {
        this.isLastMessageStreak = lastMessageStreak;
    }

    public void setDisplayReadMark(boolean displayReadMark) {
        this.displayReadMark = displayReadMark;
    }

    /**
     * The SerializedName values are the JSON strings Gson writes and reads for each kind, so TEXT
     * appears as "text".
     */
    public enum MessageType {
        @SerializedName("text")
        TEXT,
        @SerializedName("file")
        FILE,
        @SerializedName("animation")
        ANIMATION,
        @SerializedName("audio")
        AUDIO,
        @SerializedName("picker")
        PICKER,
        @SerializedName("field")
        FIELD,
        @SerializedName("carousel")
        CAROUSEL;

        /**
         * Example: FILE maps to FileContent.class. A constant added without an entry here would
         * look up as null.
         */
        public static final Map<MessageType, Class<? extends MessageContent>> TYPE_TO_CLASS;

        static {
            // EnumMap keys the map by ordinal, so lookups need no hashing and iterate in
            // declaration order.
            final Map<MessageType, Class<? extends MessageContent>> classes = new EnumMap<>(MessageType.class);
            classes.put(TEXT, TextContent.class);
            classes.put(FILE, FileContent.class);
            classes.put(ANIMATION, AnimationContent.class);
            classes.put(AUDIO, AudioContent.class);
            classes.put(PICKER, PickerContent.class);
            classes.put(FIELD, FieldContent.class);
            classes.put(CAROUSEL, CarouselContent.class);
            // Wrapped once the map is filled, so callers cannot change the mapping.
            TYPE_TO_CLASS = Collections.unmodifiableMap(classes);
        }
    }

    /**
     * Who wrote the message, as "user" or "operator" in JSON.
     */
    public enum MessageSender {
        @SerializedName("user")
        USER,
        @SerializedName("operator")
        OPERATOR
    }

    /**
     * Where a message came from: the chat, an email, or a plugin named by its urn.
     */
    public static final class MessageOrigin {

        @NonNull
        private final OriginType type;

        @Nullable
        private final String urn;

        public MessageOrigin(@NonNull OriginType type) {
            // CHAT and EMAIL carry no urn, so getUrn returns null for them.
            this(type, null);
        }

        /**
         * For URN the urn is the full origin string, prefix included, as ChatMessageOriginAdapter
         * builds it.
         */
        public MessageOrigin(@NonNull OriginType type, @Nullable String urn) {
            this.type = type;
            this.urn = urn;
        }

        @NonNull
        public OriginType getType() {
            return type;
        }

        @Nullable
        public String getUrn() {
            return urn;
        }

        public enum OriginType {
            CHAT,
            EMAIL,
            URN
        }
    }
}
