/*
 * Gson fills the package-private fields under their JSON names when it reads an animation message.
 */
package im.crisp.client.internal.content;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

/**
 * An animated image: where it is and its MIME type.
 */
public final class AnimationContent extends MessageContent {

    @SerializedName("url")
    Uri url;

    @SerializedName("type")
    String type;
}
