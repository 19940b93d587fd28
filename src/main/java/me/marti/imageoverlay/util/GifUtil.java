package me.marti.imageoverlay.util;

import java.awt.Rectangle;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads one frame's timing, disposal and placement from the root of its GIF native metadata tree
 * (javax_imageio_gif_image_1.0).
 */
public class GifUtil {
    /**
     * A delay of 0, which many GIFs carry, is shown for 100 ms as browsers do.
     */
    private static final int DEFAULT_DELAY_MS = 100;

    /**
     * The frame's delay in milliseconds. GIF stores hundredths of a second, so 7 gives 70.
     */
    public static int getDelay(Node root) {
        int hundredths = number(attribute(root, "GraphicControlExtension", "delayTime"));
        return hundredths > 0 ? hundredths * 10 : DEFAULT_DELAY_MS;
    }

    /**
     * The disposal method as the GIF format numbers it: 0 none, 1 keep, 2 restore to background,
     * 3 restore to previous.
     */
    public static int getDisposal(Node root) {
        String method = attribute(root, "GraphicControlExtension", "disposalMethod");
        if (method == null) return 0;
        return switch (method) {
            case "doNotDispose" -> 1;
            case "restoreToBackgroundColor" -> 2;
            case "restoreToPrevious" -> 3;
            default -> method.startsWith("undefinedDisposalMethod")
                    ? Integer.parseInt(method.substring("undefinedDisposalMethod".length())) : 0;
        };
    }

    /**
     * Where the frame is drawn on the canvas and its size.
     */
    public static Rectangle getFrameArea(Node root) {
        return new Rectangle(
                number(attribute(root, "ImageDescriptor", "imageLeftPosition")),
                number(attribute(root, "ImageDescriptor", "imageTopPosition")),
                number(attribute(root, "ImageDescriptor", "imageWidth")),
                number(attribute(root, "ImageDescriptor", "imageHeight")));
    }

    private static int number(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static String attribute(Node root, String nodeName, String attributeName) {
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeName().equals(nodeName)) {
                NamedNodeMap attributes = child.getAttributes();
                Node attribute = attributes == null ? null : attributes.getNamedItem(attributeName);
                return attribute == null ? null : attribute.getNodeValue();
            }
        }
        return null;
    }
}
