package com.almworks.jira.psdpreview;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import psd.parser.ColorMode;
import psd.parser.PsdInputStream;
import psd.parser.header.Header;
import psd.parser.header.HeaderSectionParser;
import psd.parser.imagedata.ImageDataSectionParser;

/**
 * The merged image of an RGB or grayscale PSD file, decoded from a stream; other colour modes are
 * refused with an IOException.
 */
public class PsdImage {

    private final int width;
    private final int height;
    private final BufferedImage image;

    public PsdImage(InputStream inputStream) throws IOException {
        PsdInputStream stream = new PsdInputStream(inputStream);
        HeaderSectionParser headerSectionParser = new HeaderSectionParser();
        headerSectionParser.parse(stream);
        Header header = headerSectionParser.getHeader();
        ColorMode mode = header.getColorMode();
        // The mode is checked before the image data is parsed, so unsupported files fail before
        // any decoding.
        if (mode != ColorMode.RGB && mode != ColorMode.GRAYSCALE) {
            throw new IOException("Unsupported PSD colour mode " + mode);
        }
        ImageDataSectionParser imageDataParser = new ImageDataSectionParser();
        imageDataParser.parse(stream, header);
        // Width and height must be set before toImage, which reads them.
        this.width = header.getWidth();
        this.height = header.getHeight();
        this.image = toImage(mode, imageDataParser.getChannels());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public BufferedImage getImage() {
        return image;
    }

    /**
     * Grayscale uses the first channel; RGB the first three, plus the fourth as alpha when present.
     */
    private BufferedImage toImage(ColorMode mode, byte[][] channels) throws IOException {
        // One entry per pixel and channel, e.g. 40x30 gives 1200.
        int pixels = width * height;
        if (mode == ColorMode.GRAYSCALE) {
            BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            // The first channel is copied as is into the byte raster, one byte per pixel.
            grey.getRaster().setDataElements(0, 0, width, height, channels[0]);
            return grey;
        }
        if (channels.length < 3) {
            throw new IOException("RGB PSD with " + channels.length + " channels");
        }
        // A fourth channel becomes alpha; any further channels are ignored.
        boolean alpha = channels.length > 3;
        int[] argb = new int[pixels];
        for (int i = 0; i < pixels; i++) {
            // Bytes are masked to 0..255; without alpha every pixel is opaque.
            int a = alpha ? channels[3][i] & 0xFF : 0xFF;
            // E.g. R 0x12, G 0x34, B 0x56 and no alpha give 0xFF123456.
            argb[i] = a << 24 | (channels[0][i] & 0xFF) << 16 | (channels[1][i] & 0xFF) << 8 | (channels[2][i] & 0xFF);
        }
        BufferedImage rgb = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, width, height, argb, 0, width);
        return rgb;
    }
}
