/*
 * Holds a message author's id, nickname and avatar; each of these may be null, and none can change
 * after the object is built.
 */
package im.crisp.client.internal.data;

import androidx.annotation.Nullable;

/**
 * The person who wrote a message, as MessageUserAdapter reads it.
 */
public final class MessageUser {

    /**
     * Package-private and final, so code in this package can read the fields directly, but nothing
     * can reassign them.
     */
    @Nullable
    final String userId;

    @Nullable
    final String nickname;

    @Nullable
    final String avatar;

    public MessageUser(@Nullable String userId, @Nullable String nickname, @Nullable String avatar) {
        this.userId = userId;
        this.nickname = nickname;
        this.avatar = avatar;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    @Nullable
    public String getAvatar() {
        return avatar;
    }
}
