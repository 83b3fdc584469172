package com.calvodex.servicedesk.common;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Resizes uploaded images, and the kinds of upload with the sizes that each keeps.
 */
public class ImageUtil {

    private static final ImageUtil INSTANCE = new ImageUtil();

    /** SCALE keeps the original and writes one resized copy per dimension; SCALE_REPLACE_ORIGINAL keeps only the image resized to the dimension. */
    public enum ImageOp {
        SCALE, SCALE_REPLACE_ORIGINAL
    }

    /** An upload's kind: name (the Module parameter, also its directory under inline/), operation and sizes. */
    public enum UploadEntity {
        ICON("icon", ImageOp.SCALE, new Dimension[] {new Dimension(16, 16), new Dimension(32, 32), new Dimension(64, 64)}, null),
        LOGO("logo", ImageOp.SCALE_REPLACE_ORIGINAL, null, new Dimension(200, 50));

        public final String name;
        public final ImageOp imageOp;
        public final Dimension[] dimensions;
        public final Dimension dimension;

        UploadEntity(String name, ImageOp imageOp, Dimension[] dimensions, Dimension dimension) {
            this.name = name;
            this.imageOp = imageOp;
            this.dimensions = dimensions;
            this.dimension = dimension;
        }

        /** The entity of the module name, in any case; null for another name. */
        public static UploadEntity getModule(String moduleName) {
            for (UploadEntity entity : values()) {
                if (entity.name.equalsIgnoreCase(moduleName)) {
                    return entity;
                }
            }
            return null;
        }
    }

    public static ImageUtil getInstance() {
        return INSTANCE;
    }

    /** Writes the image scaled to width x height to the path, in the format of the path's extension. */
    public void resizeAndWrite(BufferedImage image, int width, int height, String path) throws IOException {
        BufferedImage resized = new BufferedImage(width, height, image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        String format = path.substring(path.lastIndexOf('.') + 1);
        if (!ImageIO.write(resized, format, new File(path))) {
            throw new IOException("No image writer for " + format + " with this image: " + path);
        }
    }
}
