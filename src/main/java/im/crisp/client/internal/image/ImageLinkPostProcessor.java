package im.crisp.client.internal.image;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.parser.PostProcessor;

public final class ImageLinkPostProcessor implements PostProcessor {

    /**
     * Moves an Image under a new Link with the same destination and title, so that tapping the
     * image opens it. Siblings and parent are read first because appendChild detaches the image
     * from them.
     */
    private Node wrapInLink(Node node) {
        Node parent = node.getParent();
        Node nextSibling = node.getNext();
        Node previousSibling = node.getPrevious();
        // Don't wrap image in link if it already had one.
        if (!(parent instanceof Link)) {
            Image image = (Image) node;
            String destination = image.getDestination();
            String title = image.getTitle();
            Link link = new Link(destination, title);
            // Put the link where the image was among its siblings
            if (previousSibling != null) {
                previousSibling.insertAfter(link);
            }
            if (nextSibling != null) {
                nextSibling.insertBefore(link);
            }
            // Add the original image as a child node of the new link.
            link.appendChild(node);
            // With no siblings left to anchor to, the link becomes the parent's only child.
            if (previousSibling == null && nextSibling == null) {
                if (parent != null)
                    parent.appendChild(link);
            }
            return link;
        }
        return node;
    }

    @Override
    public Node process(Node node) {
        Node firstChild = node.getFirstChild();
        if (firstChild != null) {
            process(firstChild);
        }
        if (node instanceof Image) {
            node = wrapInLink(node);
        }
        Node next = node.getNext();
        if (next != null) {
            process(next);
        }
        return node;
    }

}
