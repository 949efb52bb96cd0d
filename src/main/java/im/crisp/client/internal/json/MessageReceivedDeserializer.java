/*
 * Uses the shared MessageDeserializer parsing to build a MessageReceivedEvent, with
 * "message:received" as the prefix of its log lines.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageUser;
import im.crisp.client.internal.event.MessageReceivedEvent;
import im.crisp.client.internal.preview.PreviewItem;

import java.util.Date;
import java.util.List;

public final class MessageReceivedDeserializer extends MessageDeserializer<MessageReceivedEvent> {

    public MessageReceivedDeserializer() {
        super();
        // This tag appears in every warning or error logged for a rejected received message.
        this.logTag = "message:received";
    }

    @Override
    @NonNull
    protected MessageReceivedEvent createMessage(@NonNull MessageContent content, long fingerprint, @NonNull ChatMessage.MessageSender from, boolean isMe, @NonNull ChatMessage.MessageOrigin origin, @Nullable List<PreviewItem> preview, @NonNull Date timestamp, @NonNull ChatMessage.MessageType type, boolean read, @Nullable MessageUser user, boolean removed, boolean automated) {
        // The removed flag is parsed by the base class but not passed on here; automated is the
        // last argument.
        return new MessageReceivedEvent(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user, automated);
    }
}
