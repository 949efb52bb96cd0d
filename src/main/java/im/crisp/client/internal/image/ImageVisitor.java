/*
 * Turns each Markdown image node into a span: after rendering its children as text, it fills the
 * render props with destination, link, size and video flag and asks the span factory registered
 * for VideoImage for the span.
 */
package im.crisp.client.internal.image;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.image.ImageProps;

import org.commonmark.node.Image;
import org.commonmark.node.Link;

public class ImageVisitor implements MarkwonVisitor.NodeVisitor<Image> {

    @Override
    public void visit(@NonNull MarkwonVisitor visitor, @NonNull Image image) {
        // With no factory registered for VideoImage, the image renders only as its children's
        // text.
        SpanFactory spanFactory = visitor.configuration().spansFactory().get(VideoImage.class);
        if (spanFactory == null) {
            visitor.visitChildren(image);
            return;
        }
        // Start offset of the image's text; the span covers from here to the end of whatever the
        // children append.
        final int length = visitor.length();
        visitor.visitChildren(image);
        // Images need some text to attach their span to
        if (length == visitor.length()) {
            visitor.builder().append('\uFFFC');
        }
        MarkwonConfiguration configuration = visitor.configuration();
        boolean isLink = image.getParent() instanceof Link;
        String destination = configuration.urlProcessor().process(image.getDestination());
        RenderProps properties = visitor.renderProps();
        ImageProps.DESTINATION.set(properties, destination);
        ImageProps.REPLACEMENT_TEXT_IS_LINK.set(properties, isLink);
        ImageProps.IMAGE_SIZE.set(properties, null);
        // Plain Image nodes are never videos; only a VideoImage whose isVideo returns true is.
        boolean isVideo = image instanceof VideoImage && ((VideoImage) image).isVideo();
        ImageVideoProps.IMAGE_IS_VIDEO.set(properties, isVideo);
        visitor.setSpans(
            length,
            spanFactory.getSpans(configuration, properties)
        );
    }

}
