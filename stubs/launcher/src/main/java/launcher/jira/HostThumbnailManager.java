/* Stand-in for the issue-tracker host (no registry serves it): the host's own thumbnails of image attachments. */
package launcher.jira;

import com.atlassian.core.util.thumbnail.Thumber;
import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.core.util.thumbnail.ThumbnailDimension;
import com.atlassian.jira.config.util.ThumbnailConfiguration;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.thumbnail.BrokenThumbnail;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.issue.thumbnail.ThumbnailedImage;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.io.InputStreamConsumer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * PNG thumbnails of PNG, JPEG and GIF attachments (or of any attachment whose row is flagged
 * thumbnailable), made once into the issue's thumbs folder; an unreadable image gives a broken thumbnail.
 */
public class HostThumbnailManager implements ThumbnailManager {
    private static final Set<String> IMAGE_TYPES = Set.of("image/png", "image/jpeg", "image/gif", "image/pjpeg");

    private final ThumbnailConfiguration configuration;
    private final AttachmentManager attachmentManager;

    public HostThumbnailManager(ThumbnailConfiguration configuration, AttachmentManager attachmentManager) {
        this.configuration = configuration;
        this.attachmentManager = attachmentManager;
    }

    @Override
    public Collection<Thumbnail> getThumbnails(Issue issue, ApplicationUser user) {
        List<Thumbnail> thumbnails = new ArrayList<>();
        for (Attachment attachment : attachmentManager.getAttachments(issue)) {
            if (isThumbnailable(issue, attachment)) {
                thumbnails.add(getThumbnail(issue, attachment));
            }
        }
        return thumbnails;
    }

    @Override
    public boolean isThumbnailable(Issue issue, Attachment attachment) {
        Boolean flag = attachment.isThumbnailable();
        return flag != null ? flag : IMAGE_TYPES.contains(attachment.getMimetype());
    }

    @Override
    public boolean checkToolkit() {
        // This is always true here, whereas the host checks that the Java image toolkit works
        // before it makes thumbnails.
        return true;
    }

    @Override
    public synchronized Thumbnail getThumbnail(Issue issue, Attachment attachment) {
        if (!isThumbnailable(issue, attachment)) {
            return null;
        }
        File thumbnailFile = AttachmentUtils.getThumbnailFile(attachment);
        try {
            BufferedImage image = ImageIO.read(thumbnailFile.exists() ? thumbnailFile : AttachmentUtils.getAttachmentFile(attachment));
            if (image == null) {
                return new BrokenThumbnail(attachment.getId());
            }
            if (!thumbnailFile.exists()) {
                Thumber thumber = new Thumber(Thumbnail.MimeType.PNG);
                ThumbnailDimension size = thumber.determineScaleSize(configuration.getMaxWidth(), configuration.getMaxHeight(),
                        image.getWidth(), image.getHeight());
                image = thumber.scaleImage(image, size);
                Files.createDirectories(thumbnailFile.toPath().getParent());
                ImageIO.write(image, "png", thumbnailFile);
            }
            return new Thumbnail(image.getHeight(), image.getWidth(), thumbnailFile.getName(), attachment.getId(), Thumbnail.MimeType.PNG);
        } catch (IOException e) {
            return new BrokenThumbnail(attachment.getId());
        }
    }

    @Override
    public ThumbnailedImage toThumbnailedImage(Thumbnail thumbnail) {
        if (thumbnail == null) {
            return null;
        }
        return new ThumbnailedImage() {
            @Override
            public long getAttachmentId() {
                return thumbnail.getAttachmentId();
            }

            @Override
            public String getImageURL() {
                return "/secure/thumbnail/" + thumbnail.getAttachmentId() + "/" + thumbnail.getFilename();
            }
        };
    }

    @Override
    public <T> T streamThumbnailContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException {
        try (InputStream in = Files.newInputStream(AttachmentUtils.getThumbnailFile(attachment).toPath())) {
            return consumer.withInputStream(in);
        }
    }

    @Override
    public void deleteThumbnailForAttachment(Issue issue, Attachment attachment) {
        AttachmentUtils.getThumbnailFile(attachment).delete();
    }

    @Override
    public void deleteThumbnailsForIssue(Issue issue) {
        for (Attachment attachment : attachmentManager.getAttachments(issue)) {
            deleteThumbnailForAttachment(issue, attachment);
        }
    }
}
