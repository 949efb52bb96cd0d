/*
 * Holds a text message's body, set once and read through getText.
 */
package im.crisp.client.internal.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * A text message's content; in JSON it is the plain string.
 */
public final class TextContent extends MessageContent {

    /**
     * final, so the text cannot change after the object is built.
     */
    @SerializedName("text")
    @NonNull
    private final String text;

    public TextContent(@NonNull String text) {
        this.text = text;
    }

    @NonNull
    public String getText() {
        return text;
    }
}
