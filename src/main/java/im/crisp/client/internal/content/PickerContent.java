/*
 * Gson reads a single-choice question: its id, its text, whether it must be answered, and its
 * choices with their values and labels. A choice may come marked as selected.
 */
package im.crisp.client.internal.content;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A question with choices to pick one from.
 */
public final class PickerContent extends MessageContent {

    @SerializedName("id")
    String id;

    @SerializedName("text")
    String text;

    @SerializedName("choices")
    List<Choice> choices;

    @SerializedName("required")
    boolean required;

    static final class Choice {

        @SerializedName("value")
        String value;

        @SerializedName("label")
        String label;

        /**
         * False unless the JSON marks this choice.
         */
        @SerializedName("selected")
        boolean selected;
    }
}
