/*
 * Gson reads a shared file's name, location and MIME type into these fields by their JSON names.
 */
package im.crisp.client.internal.content;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

/**
 * A shared file: its name, where it is, and its MIME type.
 */
public final class FileContent extends MessageContent {

    @SerializedName("name")
    String name;

    @SerializedName("url")
    Uri url;

    @SerializedName("type")
    String type;
}
