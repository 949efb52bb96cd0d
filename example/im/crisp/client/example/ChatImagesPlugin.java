/*
 * Plugs the chat's image handling into Markwon's build steps. The parser gets a post-processor
 * that wraps images in links. Both plain and video images go to one shared ImageVisitor. Spans for
 * VideoImage nodes come from RoundedImageSpanFactory, and image sizes come from
 * UpscalingImageSizeResolver. Markwon calls these configure methods itself while building its
 * instance; the context is held only to hand to the span factory.
 */
package im.crisp.client.example;

import android.content.Context;

import androidx.annotation.NonNull;

import im.crisp.client.internal.image.ImageLinkPostProcessor;
import im.crisp.client.internal.image.ImageVisitor;
import im.crisp.client.internal.image.RoundedImageSpanFactory;
import im.crisp.client.internal.image.UpscalingImageSizeResolver;
import im.crisp.client.internal.image.VideoImage;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;

import org.commonmark.node.Image;
import org.commonmark.parser.Parser;

/**
 * The caller's part, as the chat's message view wires the markdown image parts into Markwon:
 * images are wrapped in links, visited by ImageVisitor, drawn by RoundedImageSpanFactory and sized
 * by UpscalingImageSizeResolver.
 */
public final class ChatImagesPlugin extends AbstractMarkwonPlugin {

    /**
     * Kept for RoundedImageSpanFactory, which is created when Markwon asks for span factories.
     */
    private final Context context;

    public ChatImagesPlugin(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void configureParser(@NonNull Parser.Builder builder) {
        // Runs on the parsed document after parsing, so the visitor sees the image nodes as this
        // post-processor left them.
        builder.postProcessor(new ImageLinkPostProcessor());
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        // Markwon finds a node's visitor by its exact class, so VideoImage is named too.
        final ImageVisitor imageVisitor = new ImageVisitor();
        builder.on(Image.class, imageVisitor).on(VideoImage.class, imageVisitor);
    }

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        // Only VideoImage nodes get this factory.
        builder.setFactory(VideoImage.class, new RoundedImageSpanFactory(context));
    }

    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
        // One resolver sizes every image Markwon draws.
        builder.imageSizeResolver(new UpscalingImageSizeResolver());
    }
}
