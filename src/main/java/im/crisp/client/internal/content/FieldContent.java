/*
 * A form question Gson reads by name: its id, question, hint text, current value and whether an
 * answer is needed.
 */
package im.crisp.client.internal.content;

import com.google.gson.annotations.SerializedName;

/**
 * A question with a field to fill in.
 */
public final class FieldContent extends MessageContent {

    @SerializedName("id")
    String id;

    @SerializedName("text")
    String text;

    @SerializedName("explain")
    String explain;

    @SerializedName("value")
    String value;

    /**
     * A JSON without this key leaves it false, so the field is optional.
     */
    @SerializedName("required")
    boolean required;
}
