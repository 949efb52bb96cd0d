/*
 * Uses the shared MessageDeserializer parsing to build a MessageSentEvent, with "message:sent" as
 * the prefix of its log lines.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageUser;
import im.crisp.client.internal.event.MessageSentEvent;
import im.crisp.client.internal.preview.PreviewItem;

import java.util.Date;
import java.util.List;

public final class MessageSentDeserializer extends MessageDeserializer<MessageSentEvent> {

    public MessageSentDeserializer() {
        super();
        // This tag appears in every error logged for a rejected sent message.
        this.logTag = "message:sent";
    }

    @Override
    @NonNull
    protected MessageSentEvent createMessage(@NonNull MessageContent content, long fingerprint, @NonNull ChatMessage.MessageSender from, boolean isMe, @NonNull ChatMessage.MessageOrigin origin, @Nullable List<PreviewItem> preview, @NonNull Date timestamp, @NonNull ChatMessage.MessageType type, boolean read, @Nullable MessageUser user, boolean removed, boolean automated) {
        // Both the removed and the automated flags are parsed by the base class but not passed to
        // the event.
        return new MessageSentEvent(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user);
    }
}
