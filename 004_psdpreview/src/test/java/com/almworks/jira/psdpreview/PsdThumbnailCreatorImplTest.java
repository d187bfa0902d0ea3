package com.almworks.jira.psdpreview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.ThumbnailConfiguration;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.thumbnail.BrokenThumbnail;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.AttachmentUtils;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against a thumbnail limit of 5 by 5, so any picture larger than that must come out scaled
 * down.
 */
class PsdThumbnailCreatorImplTest {

  @TempDir
  Path home;

  /**
   * Both limits are 5, so a picture that fits into 5 by 5 keeping its proportions comes out 5 wide
   * and 3 high in the first test.
   */
  private final PsdThumbnailCreatorImpl creator = new PsdThumbnailCreatorImpl(new ThumbnailConfiguration() {
    public int getMaxWidth() {
      return 5;
    }

    public int getMaxHeight() {
      return 5;
    }
  });

  private Attachment attach(long id, String name) throws Exception {
    // Every component lookup returns a path manager rooted at the temporary directory, so
    // attachment and thumbnail files land under it. Asking for any other type fails in the cast.
    ComponentAccessor.initialiseWorker(new ComponentAccessor.Worker() {
      public <T> T getComponent(Class<T> type) {
        return type.cast((AttachmentPathManager) () -> home.toString());
      }
    });
    Project project = new Project() {
      public Long getId() { return 1L; }
      public String getKey() { return "DES"; }
      public String getName() { return "Design"; }
    };
    Issue issue = new Issue() {
      public Long getId() { return 10L; }
      public String getKey() { return "DES-1"; }
      public String getSummary() { return "Logo"; }
      public Project getProjectObject() { return project; }
    };
    Attachment attachment = new Attachment(id, issue, name, "application/octet-stream", 0L, "alice", null);
    // The attachment's directory must exist before a test writes the file into it.
    Files.createDirectories(AttachmentUtils.getAttachmentFile(attachment).toPath().getParent());
    return attachment;
  }

  @Test
  void rgbPsdGetsScaledPngThumbnailAndFakePsdABrokenOne() throws Exception {
    // The upper-case extension is still taken as a PSD.
    Attachment psd = attach(1, "logo.PSD");
    PsdFiles.write(AttachmentUtils.getAttachmentFile(psd).toPath(), PsdFiles.RGB, 3, 10, 6, true);
    assertTrue(creator.isPsdFileAndSupported(psd));
    Thumbnail thumbnail = creator.createPsdThumbnailIfMissed(psd);
    assertEquals(5, thumbnail.getWidth());
    assertEquals(3, thumbnail.getHeight());
    BufferedImage png = ImageIO.read(AttachmentUtils.getThumbnailFile(psd));
    assertEquals(5, png.getWidth());
    assertEquals(3, png.getHeight());

    Attachment fake = attach(2, "notes.psd");
    // The name says PSD but the content does not, so support is judged by content and the
    // thumbnail comes back broken.
    Files.writeString(AttachmentUtils.getAttachmentFile(fake).toPath(), "only claims to be a PSD");
    assertFalse(creator.isPsdFileAndSupported(fake));
    assertInstanceOf(BrokenThumbnail.class, creator.createPsdThumbnailIfMissed(fake));

    Attachment cmyk = attach(3, "print.psd");
    PsdFiles.write(AttachmentUtils.getAttachmentFile(cmyk).toPath(), PsdFiles.CMYK, 4, 4, 4, false);
    // CMYK files are not supported.
    assertFalse(creator.isPsdFileAndSupported(cmyk));
  }
}
