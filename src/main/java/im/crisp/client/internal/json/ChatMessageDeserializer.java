/*
 * Builds a ChatMessage through the shared MessageDeserializer pass, then adds client-side state
 * the base pass does not read: the send timestamp and the delivery, streak and read-mark flags. If
 * one of these fields is malformed, a warning is logged and the message is still returned with the
 * base fields only. A null from the base pass is returned as is.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageUser;
import im.crisp.client.internal.preview.PreviewItem;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public final class ChatMessageDeserializer extends MessageDeserializer<ChatMessage> {

    public ChatMessageDeserializer() {
        super();
        // The base class expects logTag to be set before any parsing, because it appears in every
        // log line.
        this.logTag = ChatMessage.class.getSimpleName();
    }

    @Override
    @Nullable
    public ChatMessage deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context
    ) {
        // Null means the base pass rejected the message, and that pass has already logged why.
        final ChatMessage message = super.deserialize(json, typeOfT, context);
        if (message != null) {
            try {
                final JsonObject jsonObject = json.getAsJsonObject();

                final JsonElement sendTimestampJson = jsonObject.has("sendTimestamp") ? jsonObject.get("sendTimestamp") : null;
                Date sendTimestamp = null;
                // If sendTimestamp is absent or JSON null, the value stays null and the message
                // keeps its own send timestamp when it is applied below.
                if (sendTimestampJson != null && !sendTimestampJson.isJsonNull()) {
                    sendTimestamp = context.deserialize(sendTimestampJson.getAsJsonPrimitive(), Date.class);
                }

                // Optional transient fields
                final boolean delivering = jsonObject.has("delivering") && jsonObject.getAsJsonPrimitive("delivering").getAsBoolean();
                // An absent flag reads as false; a string primitive goes through Gson's boolean
                // parsing, so "true" gives true and "yes" gives false.
                final boolean deliveryFailed = jsonObject.has("deliveryFailed") && jsonObject.getAsJsonPrimitive("deliveryFailed").getAsBoolean();
                final boolean isFirstMessageStreak = jsonObject.has("isFirstMessageStreak") && jsonObject.getAsJsonPrimitive("isFirstMessageStreak").getAsBoolean();
                final boolean isLastMessageStreak = jsonObject.has("isLastMessageStreak") && jsonObject.getAsJsonPrimitive("isLastMessageStreak").getAsBoolean();
                final boolean displayReadMark = jsonObject.has("displayReadMark") && jsonObject.getAsJsonPrimitive("displayReadMark").getAsBoolean();

                // Every value is read before any setter runs, so a parse error in any field skips
                // all of them and the message keeps the values from the base pass.
                message.setSendTimestamp(sendTimestamp != null ? sendTimestamp : message.getSendTimestamp());
                message.setDelivering(delivering);
                message.setDeliveryFailed(deliveryFailed);
                message.setFirstMessageStreak(isFirstMessageStreak);
                message.setLastMessageStreak(isLastMessageStreak);
                message.setDisplayReadMark(displayReadMark);
            } catch (IllegalStateException | JsonParseException ex) {
                // Some exceptions have no message, so a fixed fallback text is used instead.
                final String errMessage = ex.getLocalizedMessage();
                Crisp.log(
                        Logger.Level.WARN,
                        "Crisp",
                        String.format(
                                "%s: %s\n%s ignoring...",
                                logTag,
                                json,
                                errMessage != null ? errMessage : "Error while parsing transient fields of message"
                        )
                );
            }
        }

        return message;
    }

    @Override
    @NonNull
    protected ChatMessage createMessage(@NonNull MessageContent content, long fingerprint, @NonNull ChatMessage.MessageSender from, boolean isMe, @NonNull ChatMessage.MessageOrigin origin, @Nullable List<PreviewItem> preview, @NonNull Date timestamp, @NonNull ChatMessage.MessageType type, boolean read, @Nullable MessageUser user, boolean removed, boolean automated) {
        // Every parsed value, including removed and automated, goes straight to the ChatMessage
        // constructor.
        return new ChatMessage(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user, removed, automated);
    }
}
