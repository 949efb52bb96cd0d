/*
 * Holds the fingerprints carried by a read event, each one matching a ChatMessage's fingerprint.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The "message:read" event: the fingerprints of the messages that were read.
 */
public final class MessageReadEvent {

    @NonNull
    private final List<Long> fingerprints;

    /**
     * The list is kept as given, so the event and the caller share it.
     */
    public MessageReadEvent(@NonNull List<Long> fingerprints) {
        this.fingerprints = fingerprints;
    }

    @NonNull
    public List<Long> getFingerprints() {
        return fingerprints;
    }
}
