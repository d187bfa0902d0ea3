/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.core.util.thumbnail;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class Thumber {
    private final Thumbnail.MimeType mimeType;

    public Thumber(Thumbnail.MimeType mimeType) {
        this.mimeType = mimeType;
    }

    /** Fits the image into the maximum box keeping its aspect ratio; never scales up. */
    public ThumbnailDimension determineScaleSize(int maxWidth, int maxHeight, int imageWidth, int imageHeight) {
        if (imageWidth <= maxWidth && imageHeight <= maxHeight) {
            return new ThumbnailDimension(imageWidth, imageHeight);
        }
        double scale = Math.min((double) maxWidth / imageWidth, (double) maxHeight / imageHeight);
        return new ThumbnailDimension(Math.max(1, (int) Math.round(imageWidth * scale)), Math.max(1, (int) Math.round(imageHeight * scale)));
    }

    public BufferedImage scaleImage(BufferedImage image, ThumbnailDimension size) {
        int type = mimeType == Thumbnail.MimeType.PNG ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage scaled = new BufferedImage(size.getWidth(), size.getHeight(), type);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, size.getWidth(), size.getHeight(), null);
        g.dispose();
        return scaled;
    }
}
