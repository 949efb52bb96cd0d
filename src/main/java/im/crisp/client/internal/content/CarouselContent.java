/*
 * Gson reads a carousel message's text and its cards, and each card's buttons, into the nested
 * classes under their JSON names. A card's image and each button's target are held as Uris.
 */
package im.crisp.client.internal.content;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A row of cards, each with a title, a description, an image and its buttons.
 */
public final class CarouselContent extends MessageContent {

    @SerializedName("text")
    String text;

    /**
     * One entry per card, in the JSON's order.
     */
    @SerializedName("targets")
    List<Target> targets;

    static final class Target {

        @SerializedName("title")
        String title;

        @SerializedName("description")
        String description;

        @SerializedName("image")
        Uri image;

        /**
         * A button's label and the Uri it opens.
         */
        @SerializedName("actions")
        List<Action> actions;
    }

    static final class Action {

        @SerializedName("label")
        String label;

        @SerializedName("url")
        Uri url;
    }
}
