/*
 * Extends commonmark's Image with a flag that is fixed when the node is built. Markwon looks up
 * visitors and span factories by a node's exact class, so this type needs its own registrations,
 * as ChatImagesPlugin makes them.
 */
package im.crisp.client.internal.image;

import org.commonmark.node.Image;

/**
 * A markdown image that may stand for a video; a video's preview is drawn with a play button over
 * it. RoundedImageSpanFactory is registered under this class.
 */
public class VideoImage extends Image {

    private final boolean video;

    /**
     * The destination and title go to Image unchanged.
     */
    public VideoImage(String destination, String title, boolean video) {
        super(destination, title);
        this.video = video;
    }

    public boolean isVideo() {
        return video;
    }
}
