/*
 * Decides whether an attachment is a PSD file in a supported color mode, and produces PNG
 * thumbnails for such files. The check needs a .psd filename, the PSD signature at the start of
 * the file and an RGB or grayscale color mode in the header. Thumbnail work is serialized per
 * attachment id by a write lock. Under that lock, an existing thumbnail file is read back for its
 * size; otherwise the PSD is decoded, scaled against the configured maximum width and height and
 * written as PNG. Any exception inside the locked work yields a broken-thumbnail marker instead of
 * propagating.
 */
package com.almworks.jira.psdpreview;

import com.atlassian.core.util.thumbnail.Thumber;
import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.core.util.thumbnail.ThumbnailDimension;
import com.atlassian.jira.config.util.ThumbnailConfiguration;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.thumbnail.BrokenThumbnail;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.util.concurrent.Function;
import com.atlassian.util.concurrent.ManagedLock;
import com.atlassian.util.concurrent.ManagedLocks;
import com.atlassian.util.concurrent.Supplier;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

import psd.parser.ColorMode;
import psd.parser.PsdInputStream;
import psd.parser.header.HeaderSectionParser;

public class PsdThumbnailCreatorImpl implements PsdThumbnailCreator {

    /**
     * Files in any other color mode are reported as unsupported.
     */
    private final static Set<ColorMode> SUPPORTED_MODES = new HashSet<ColorMode>(
            Arrays.asList(ColorMode.RGB, ColorMode.GRAYSCALE));

    private final ThumbnailConfiguration thumbnailConfiguration;
    /**
     * Hands out one read-write lock per attachment id, held through weak references so unused
     * locks can be collected; only the write side is used.
     */
    private final Function<Long, ManagedLock.ReadWrite> lockFactory =
            ManagedLocks.weakReadWriteManagedLockFactory();

    public PsdThumbnailCreatorImpl(ThumbnailConfiguration thumbnailConfiguration) {
        this.thumbnailConfiguration = thumbnailConfiguration;
    }

    @Override
    public Thumbnail createPsdThumbnailIfMissed(final Attachment attachment) {
        // Stops two requests for the same attachment from generating its thumbnail file at the
        // same time, while different attachments proceed in parallel.
        return this.lockFactory.get(attachment.getId()).write().withLock(new Supplier<Thumbnail>() {

            @Override
            public Thumbnail get() {

                try {
                    File attachmentFile = AttachmentUtils.getAttachmentFile(attachment);
                    File thumbnailFile = AttachmentUtils.getThumbnailFile(attachment);
                    try {
                        // An existing file is used as a cache and is never regenerated here,
                        // whatever has happened to the attachment since.
                        if (!thumbnailFile.exists()) {
                            InputStream inputStream = null;
                            try {
                                inputStream = new BufferedInputStream(new FileInputStream(attachmentFile));
                                PsdImage psd = new PsdImage(inputStream);
                                ThumbnailDimension psdDimensions = imageDimensions(psd);
                                // Touching and then deleting the file creates any missing parent
                                // directories, so the later ImageIO write has a directory to write
                                // into.
                                FileUtils.touch(thumbnailFile);
                                FileUtils.deleteQuietly(thumbnailFile);
                                int maxWidth = thumbnailConfiguration.getMaxWidth();
                                int maxHeight = thumbnailConfiguration.getMaxHeight();
                                Thumber thumber = getThumber();
                                // The scaled size comes from the configured maximum width and
                                // height and the decoded image's own dimensions.
                                ThumbnailDimension helper = thumber.determineScaleSize(maxWidth, maxHeight, psdDimensions.getWidth(), psdDimensions.getHeight());
                                BufferedImage bufferedImage = thumber.scaleImage(psd.getImage(), helper);
                                ImageIO.write(bufferedImage, "png", thumbnailFile);
                                // Height is passed before width, as in the cached-file branch
                                // below.
                                return new Thumbnail(helper.getHeight(), helper.getWidth(), thumbnailFile.getName(), attachment.getId(), Thumbnail.MimeType.PNG);
                            } finally {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            }
                        } else {
                            // Size comes from decoding the cached PNG; if ImageIO finds no reader
                            // and returns null, the resulting exception is caught and a broken
                            // thumbnail is returned.
                            BufferedImage read = ImageIO.read(thumbnailFile);
                            return new Thumbnail(read.getHeight(), read.getWidth(), thumbnailFile.getName(), attachment.getId(), Thumbnail.MimeType.PNG);
                        }
                    } catch (Exception e) {
                        // Read, decode and write errors become a broken thumbnail keyed by the
                        // attachment id.
                        return new BrokenThumbnail(attachment.getId());
                    }
                } catch (Exception e) {
                    // Covers failures while resolving the two file paths, which happen before the
                    // inner try.
                    return new BrokenThumbnail(attachment.getId());
                }
            }
        });
    }

    @Override
    public boolean isPsdFileAndSupported(Attachment attachment) {
        // The name test comes first and ignores case, so the file is opened only for names such as
        // plan.psd or plan.PSD.
        if (attachment.getFilename().toLowerCase().endsWith(".psd")) {
            try {
                File attachmentFile = AttachmentUtils.getAttachmentFile(attachment);
                InputStream inputStream = null;
                try {
                    inputStream = new BufferedInputStream(new FileInputStream(attachmentFile));
                    final PsdInputStream psdInputStream = new PsdInputStream(inputStream);
                    // Marks the start so the stream can be rewound after reading the signature,
                    // because the header parser reads the header from the first byte.
                    psdInputStream.mark(4);
                    if (psdInputStream.readString(4).equals("8BPS")) {
                        psdInputStream.reset();
                        final HeaderSectionParser headerSectionParser = new HeaderSectionParser();
                        headerSectionParser.parse(psdInputStream);
                        // Only the header section is parsed; the image data is not decoded here.
                        return SUPPORTED_MODES.contains(headerSectionParser.getHeader().getColorMode());
                    }
                } catch (Exception e) {
                    return false;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            } catch (Exception e) {
                // Catches failures while resolving the file path and while closing the stream; any
                // such error counts as unsupported.
                return false;
            }
        }
        // Reached for names that do not end in .psd, and for files whose first four bytes are not
        // the signature.
        return false;
    }

    private ThumbnailDimension imageDimensions(PsdImage psd) throws IOException {
        return new ThumbnailDimension(psd.getWidth(), psd.getHeight());
    }

    private Thumber getThumber() {
        return new Thumber(Thumbnail.MimeType.PNG);
    }
}
