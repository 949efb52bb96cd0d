/*
 * Builds a received-message event as a ChatMessage whose removed flag is fixed to false. Every
 * other field passes straight through to ChatMessage.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageUser;
import im.crisp.client.internal.preview.PreviewItem;

import java.util.Date;
import java.util.List;

/**
 * The "message:received" event: a message that the chat received, never a removed one.
 */
public final class MessageReceivedEvent extends ChatMessage {

    /**
     * Takes every ChatMessage argument except removed, which this event cannot set.
     */
    public MessageReceivedEvent(@NonNull MessageContent content, long fingerprint, @NonNull MessageSender from, boolean isMe, @NonNull MessageOrigin origin, @Nullable List<PreviewItem> preview, @NonNull Date timestamp, @NonNull MessageType type, boolean read, @Nullable MessageUser user, boolean automated) {
        super(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user, false, automated);
    }
}
