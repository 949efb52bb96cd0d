/*
 * Parses a message JSON object into whatever type a subclass builds in createMessage. It reads the
 * fingerprint, sender, origin, preview, read flag, timestamp, user and the removed and automated
 * flags. It then uses the message type to find the content class and parses the content with it.
 * It returns null when the type has no content class, when text content is not a string, or when
 * one of the caught exceptions occurs; the first and last cases are logged.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageUser;
import im.crisp.client.internal.preview.PreviewItem;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

abstract class MessageDeserializer<T>
        implements JsonDeserializer<T> {

    /**
     * Not set here: each subclass constructor assigns it before any parsing, and it is used only
     * to prefix log lines.
     */
    @NonNull
    protected String logTag;

    @Override
    @Nullable
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        try {
            // A non-object input throws IllegalStateException. A missing "fingerprint" makes
            // getAsJsonPrimitive return null, so getAsLong throws NullPointerException. Both are
            // caught below and the message is dropped.
            final JsonObject jsonObject = json.getAsJsonObject();

            // Mandatory fields
            final long fingerprint = jsonObject.getAsJsonPrimitive("fingerprint").getAsLong();
            final ChatMessage.MessageSender from = context.deserialize(jsonObject.getAsJsonPrimitive("from"), ChatMessage.MessageSender.class);
            // A missing is_me counts as false.
            final boolean isMe = jsonObject.has("is_me") && jsonObject.getAsJsonPrimitive("is_me").getAsBoolean();
            // If origin is absent or JSON null, it defaults to a CHAT origin instead of failing.
            final ChatMessage.MessageOrigin origin =
                    (jsonObject.has("origin") && !jsonObject.get("origin").isJsonNull())
                            ? context.deserialize(jsonObject.getAsJsonPrimitive("origin"), ChatMessage.MessageOrigin.class)
                            : new ChatMessage.MessageOrigin(ChatMessage.MessageOrigin.OriginType.CHAT);

            // Optional fields
            final List<PreviewItem> preview =
                    (jsonObject.has("preview") && !jsonObject.get("preview").isJsonNull())
                            ? context.deserialize(jsonObject.getAsJsonArray("preview"), ChatMessage.PREVIEW_TYPE)
                            : null;
            // A missing read flag counts as false, as do the removed and automated flags below.
            final boolean read = jsonObject.has("read") && jsonObject.getAsJsonPrimitive("read").getAsBoolean();

            final Date timestamp = context.deserialize(jsonObject.getAsJsonPrimitive("timestamp"), Date.class);

            // Optional fields
            final MessageUser user = context.deserialize(jsonObject.getAsJsonObject("user"), MessageUser.class);
            final boolean removed = jsonObject.has("removed") && jsonObject.getAsJsonPrimitive("removed").getAsBoolean();

            final boolean automated = jsonObject.has("automated") && jsonObject.getAsJsonPrimitive("automated").getAsBoolean();

            // Content is deserialized with the concrete class mapped to the message type
            final ChatMessage.MessageType type = context.deserialize(jsonObject.getAsJsonPrimitive("type"), ChatMessage.MessageType.class);
            // A type with no entry in TYPE_TO_CLASS gives null here, and the message is rejected
            // just below.
            final Class<? extends MessageContent> contentClass = ChatMessage.MessageType.TYPE_TO_CLASS.get(type);

            // If not within type -> no content type exists to map to, and its type is unsupported
            // So content data can't be parsed, and the message by proxy can't be validated
            if (contentClass == null) {
                Crisp.log(
                        Logger.Level.ERROR,
                        "Crisp",
                        String.format(
                                "%s: type field - expected one of [text, file, animation, audio, picker, field, carousel] found %s, ignoring...",
                                logTag,
                                type
                        )
                );

                // This rejection is logged by the block above, so it returns directly instead of
                // going through the catch.
                return null;
            }

            // Text content must be a JSON string
            final JsonElement contentJson = jsonObject.get("content");
            // Stays null when text content is not a string; that case then skips createMessage and
            // returns null without a log line.
            final MessageContent content;

            // Other types are parsed from a JSON object
            if (type == ChatMessage.MessageType.TEXT) {
                // If "content" is missing, contentJson is null and this call throws
                // NullPointerException, which the catch logs.
                if (contentJson.isJsonPrimitive()
                        && contentJson.getAsJsonPrimitive().isString()) {
                    final String text = contentJson.getAsString();
                    content = new TextContent(text);
                } else {
                    content = null;
                }
            } else {
                // Content that is not an object throws IllegalStateException here, which is caught
                // and logged like other malformed input.
                content = context.deserialize(contentJson.getAsJsonObject(), contentClass);
            }

            if (content != null) {
                // Reached only with non-null content, which matches the @NonNull content parameter
                // of createMessage.
                return createMessage(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user, removed, automated);
            }
        } catch (ClassCastException | IllegalArgumentException | IllegalStateException | JsonParseException | NullPointerException ex) {
            // Malformed, missing or mistyped fields land here. The full JSON is logged and the message
            // is dropped.
            final String errMessage = ex.getLocalizedMessage();

            // The whole input JSON is logged at ERROR level together with the exception text.
            Crisp.log(
                    Logger.Level.ERROR,
                    "Crisp",
                    String.format(
                            "%s: %s\n%s ignoring...",
                            logTag,
                            json,
                            errMessage != null ? errMessage : "Error while parsing message"
                    )
            );
        }

        // Reached after a caught exception, or silently when text content was not a string.
        return null;
    }

    /**
     * Called only after every field has been read and the content is non-null; subclasses pick
     * which of the values they keep.
     */
    @NonNull
    protected abstract T createMessage(@NonNull MessageContent content, long fingerprint, @NonNull ChatMessage.MessageSender from, boolean isMe, @NonNull ChatMessage.MessageOrigin origin, @Nullable List<PreviewItem> preview, @NonNull Date timestamp, @NonNull ChatMessage.MessageType type, boolean read, @Nullable MessageUser user, boolean removed, boolean automated);
}
