/*
 * Carries one link preview's url, title and website, each bound to the JSON member of that name.
 */
package im.crisp.client.internal.preview;

import com.google.gson.annotations.SerializedName;

/**
 * A link preview that a message may carry.
 */
public final class PreviewItem {

    @SerializedName("url")
    String url;

    @SerializedName("title")
    String title;

    @SerializedName("website")
    String website;
}
