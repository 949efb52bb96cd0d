/*
 * Holds the render prop flag that marks an image as a video.
 */
package im.crisp.client.internal.image;

import io.noties.markwon.Prop;

abstract class ImageVideoProps {

    public static final Prop<Boolean> IMAGE_IS_VIDEO = Prop.of("image-is-video");

    private ImageVideoProps() {
        // Should never be instantiated
    }

}
