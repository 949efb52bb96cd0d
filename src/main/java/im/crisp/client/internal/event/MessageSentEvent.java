/*
 * Builds a sent-message event as a ChatMessage whose removed and automated flags are both fixed to
 * false. Every other field passes straight through.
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
 * The "message:sent" event: a message that this chat sent, neither removed nor automated.
 */
public final class MessageSentEvent extends ChatMessage {

    /**
     * Takes every ChatMessage argument except removed and automated.
     */
    public MessageSentEvent(@NonNull MessageContent content, long fingerprint, @NonNull MessageSender from, boolean isMe, @NonNull MessageOrigin origin, @Nullable List<PreviewItem> preview, @NonNull Date timestamp, @NonNull MessageType type, boolean read, @Nullable MessageUser user) {
        super(content, fingerprint, from, isMe, origin, preview, timestamp, type, read, user, false, false);
    }
}
