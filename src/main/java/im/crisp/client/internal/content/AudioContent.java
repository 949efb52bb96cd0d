/*
 * Gson fills the fields by name; a duration that the JSON leaves out stays 0.
 */
package im.crisp.client.internal.content;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

/**
 * A voice recording: where it is, its MIME type and its length in seconds.
 */
public final class AudioContent extends MessageContent {

    @SerializedName("url")
    Uri url;

    @SerializedName("type")
    String type;

    /**
     * Length in whole seconds.
     */
    @SerializedName("duration")
    int duration;
}
