package com.almworks.jira.psdpreview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PSD preview's jobs, run as a browser would against the plug-in started in the host launcher. */
class PsdPreviewJobsTest {

  private static final String ISSUE = "/browse/DES-1";
  private static final String CONFIG = "/secure/admin/PsdAttachmentsConfiguration";

  @TempDir
  Path dir;

  private Launcher launcher;
  /**
   * Redirects are not followed, so the 302 answers can be asserted directly.
   */
  private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

  /** The PSD licence as a test sets it: valid. */
  private static final LicenseManager VALID_LICENCE = new LicenseManager() {
    public boolean isLicenseExpired() {
      return false;
    }

    public Date expirationDate() {
      return new Date(Long.MAX_VALUE);
    }
  };

  /**
   * Issue DES-1 holds an RGB PSD (RLE, 40x30), a grayscale PSD (raw, 20x10), a PNG, a text file named
   * .psd and an RGB PSD cut short; alice and admin may browse the project, bob may not.
   */
  private void start(LicenseManager licence, String mode) throws Exception {
    // One PSD is packed and one raw, so both decoding paths are covered.
    PsdFiles.write(dir.resolve("rgb.psd"), PsdFiles.RGB, 3, 40, 30, true);
    PsdFiles.write(dir.resolve("grey.psd"), PsdFiles.GRAYSCALE, 1, 20, 10, false);
    BufferedImage png = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    ImageIO.write(png, "png", dir.resolve("photo.png").toFile());
    Files.writeString(dir.resolve("fake.psd"), "only claims to be a PSD");
    // The raw file is 40 header bytes plus 3 * 40 * 30 = 3600 data bytes; dropping 500 cuts into
    // the image data.
    byte[] whole = Files.readAllBytes(PsdFiles.write(dir.resolve("cut.psd"), PsdFiles.RGB, 3, 40, 30, false));
    Files.write(dir.resolve("cut.psd"), java.util.Arrays.copyOf(whole, whole.length - 500));
    // Attachment 10001 is shown as logo.psd; the others keep their file names.
    Files.writeString(dir.resolve("seed.json"), ("{'users': [{'name': 'admin', 'password': 'pw', 'admin': true},"
        + " {'name': 'alice', 'password': 'pw'}, {'name': 'bob', 'password': 'pw'}],"
        + " 'projects': [{'key': 'DES', 'name': 'Design', 'permissions': {'BROWSE_PROJECTS': ['admin', 'alice']}}],"
        + " 'issues': [{'key': 'DES-1', 'summary': 'Logo', 'attachments': ["
        + "  {'id': 10001, 'file': 'rgb.psd', 'name': 'logo.psd'}, {'id': 10002, 'file': 'grey.psd'},"
        + "  {'id': 10003, 'file': 'photo.png'}, {'id': 10004, 'file': 'fake.psd'}, {'id': 10005, 'file': 'cut.psd'}]}],"
        + " 'properties': {" + (mode == null ? "" : "'com.almworks.jira.psd-preview.mode': '" + mode + "'") + "}}")
        .replace('\'', '"'));
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = dir.resolve("seed.json");
    config.home = dir.resolve("home");
    config.plugins.add(Paths.get("target/classes"));
    // With no licence given, the plug-in keeps its own licence manager as wired, which d5 shows as
    // expired.
    if (licence != null) {
      config.components.put(LicenseManager.class, licence);
    }
    launcher = Launcher.start(config);
  }

  @AfterEach
  void stop() throws Exception {
    if (launcher != null) {
      launcher.stop();
    }
  }

  private HttpResponse<byte[]> send(String method, String path, String user, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    if (user != null) {
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
    }
    return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private HttpResponse<byte[]> get(String path, String user) throws Exception {
    return send("GET", path, user, null);
  }

  private static String text(HttpResponse<byte[]> response) {
    return new String(response.body(), StandardCharsets.UTF_8);
  }

  private static BufferedImage image(HttpResponse<byte[]> response) throws Exception {
    return ImageIO.read(new ByteArrayInputStream(response.body()));
  }

  /** The HTML of the panel with the given id on the issue view, or null when it is not there. */
  private static String panel(String page, String id) {
    // The match is reluctant and ends at the first </div>, so it only works for panels without
    // nested divs.
    Matcher m = Pattern.compile("<div id=\"" + id + "\"[^>]*>(.*?)</div>", Pattern.DOTALL).matcher(page);
    return m.find() ? m.group(1) : null;
  }

  @Test
  void d1ThumbnailsOfPsdAttachments() throws Exception {
    start(VALID_LICENCE, null);
    String panel = panel(text(get(ISSUE, "alice")), "attachmentmodule");
    // Thumbnail width and height are the PSD's own sizes here, since both images are small.
    assertTrue(panel.contains("src=\"http://localhost:" + launcher.port() + "/secure/thumbnail/10001/_thumb_10001.png\" width=\"40\" height=\"30\""), panel);
    assertTrue(panel.contains("/secure/thumbnail/10002/_thumb_10002.png\" width=\"20\" height=\"10\""), panel);
    assertTrue(panel.contains("/secure/thumbnail/10003/_thumb_10003.png"), panel);
    assertFalse(panel.contains("/secure/thumbnail/10004/"), panel);
    // The cut PSD is listed with a broken-thumbnail marker instead of an image.
    assertTrue(panel.matches("(?s).*cut\\.psd</a>\\s*<span class=\"broken-thumbnail\">.*"), panel);
    // A second view must render the same HTML from the thumbnails stored by the first.
    assertEquals(panel, panel(text(get(ISSUE, "alice")), "attachmentmodule"), "the thumbnails made once are read again");

    HttpResponse<byte[]> thumbnail = get("/secure/thumbnail/10001/_thumb_10001.png", "alice");
    assertEquals(200, thumbnail.statusCode());
    BufferedImage rgb = image(thumbnail);
    assertEquals(40, rgb.getWidth());
    assertEquals(30, rgb.getHeight());
    // Alpha is masked off; only the RGB samples are compared.
    assertEquals(PsdFiles.sample(7, 5, 0) << 16 | PsdFiles.sample(7, 5, 1) << 8 | PsdFiles.sample(7, 5, 2), rgb.getRGB(7, 5) & 0xFFFFFF);
    assertEquals(403, get("/secure/thumbnail/10001/_thumb_10001.png", "bob").statusCode());
  }

  @Test
  void d2FullSizePreview() throws Exception {
    // No licence is set: the full-size preview works even then.
    start(null, null);
    HttpResponse<byte[]> rgb = get("/plugins/servlet/psdpreview/10001/logo.psd", "alice");
    assertEquals(200, rgb.statusCode());
    assertEquals("image/png", rgb.headers().firstValue("Content-Type").orElse(""));
    BufferedImage image = image(rgb);
    assertEquals(PsdFiles.sample(39, 29, 2), image.getRGB(39, 29) & 0xFF);
    BufferedImage grey = image(get("/plugins/servlet/psdpreview/10002/grey.psd", "alice"));
    assertEquals(20, grey.getWidth());
    assertEquals(PsdFiles.sample(3, 4, 0), grey.getRaster().getSample(3, 4, 0));

    HttpResponse<byte[]> png = get("/plugins/servlet/psdpreview/10003/photo.png", "alice");
    assertEquals(200, png.statusCode());
    // A non-PSD attachment is served unchanged, byte for byte.
    assertEquals(Files.size(dir.resolve("photo.png")), png.body().length);
    // A missing file name gives 400; an unknown id or an extra path segment gives 404.
    assertEquals(400, get("/plugins/servlet/psdpreview/10001", "alice").statusCode());
    assertEquals(404, get("/plugins/servlet/psdpreview/99999/logo.psd", "alice").statusCode());
    assertEquals(404, get("/plugins/servlet/psdpreview/10001/x/logo.psd", "alice").statusCode());
    assertEquals(403, get("/plugins/servlet/psdpreview/10001/logo.psd", "bob").statusCode());
    HttpResponse<byte[]> anonymous = get("/plugins/servlet/psdpreview/10001/logo.psd", null);
    // Anonymous users are sent to login, while a user without permission gets 403.
    assertEquals(302, anonymous.statusCode());
    assertTrue(anonymous.headers().firstValue("Location").orElse("").contains("/login.jsp?os_destination="));
  }

  @Test
  void d3IssueViewListsPsdAttachments() throws Exception {
    start(VALID_LICENCE, "separate");
    String page = text(get(ISSUE, "alice"));
    String psd = panel(page, "psd-attachmentmodule");
    assertTrue(psd.contains("logo.psd") && psd.contains("grey.psd") && psd.contains("cut.psd"), psd);
    assertFalse(psd.contains("photo.png") || psd.contains("fake.psd"), psd);
    // Ordered by shown file name ascending: cut.psd, grey.psd, then logo.psd, which is the name of
    // 10001.
    assertTrue(psd.indexOf("cut.psd") < psd.indexOf("grey.psd") && psd.indexOf("grey.psd") < psd.indexOf("logo.psd"), psd);
    assertTrue(psd.contains("/plugins/servlet/psdpreview/10001/logo.psd"), psd);
    assertTrue(panel(page, "attachmentmodule").contains("photo.png"), "the host's own panel is there in separate mode");
    assertFalse(page.contains("class=\"plugin-panel\"><h2>Attachments"), "the replacing panel is off in separate mode");
  }

  @Test
  void d4AdminPanelModeAndPluginEnableDisable() throws Exception {
    start(VALID_LICENCE, null);
    assertTrue(text(get("/launcher/location/admin_plugins_menu/upm_section", "admin"))
        .contains("href=\"" + CONFIG + "!default.jspa\">PSD attachments</a>"));
    String page = text(get(CONFIG + "!default.jspa", "admin"));
    assertTrue(page.contains("class=\"mode replace\""), page);
    Matcher token = Pattern.compile("name=\"atl_token\" value=\"([0-9a-f]+)\"").matcher(page);
    assertTrue(token.find(), page);

    // A GET without the token is refused, and a POST even with it gets 405; only a GET with the
    // token switches the mode.
    assertEquals(403, get(CONFIG + "!separate.jspa", "admin").statusCode());
    assertEquals(403, get(CONFIG + "!default.jspa", "alice").statusCode());
    assertEquals(405, send("POST", CONFIG + "!separate.jspa?atl_token=" + token.group(1), "admin", "").statusCode());
    HttpResponse<byte[]> separate = get(CONFIG + "!separate.jspa?atl_token=" + token.group(1), "admin");
    assertEquals(302, separate.statusCode());
    assertTrue(separate.headers().firstValue("Location").orElse("").endsWith(CONFIG + "!default.jspa"));
    assertTrue(text(get(CONFIG + "!default.jspa", "admin")).contains("class=\"mode separate\""));
    String issue = text(get(ISSUE, "admin"));
    assertTrue(issue.contains("class=\"host-panel\"") && issue.contains("id=\"psd-attachmentmodule\""), issue);

    String plugin = "/rest/plugins/1.0/com.almworks.jira.psd-preview-key";
    // Disabling the plug-in removes its panel and its servlet; enabling it again restores separate
    // mode, so the mode setting outlives the disable.
    String off = text(send("PUT", plugin, "admin", "{\"enabled\": false}"));
    assertTrue(off.contains("\"enabled\":false"), off);
    issue = text(get(ISSUE, "admin"));
    assertTrue(issue.contains("class=\"host-panel\"") && !issue.contains("plugin-panel"), issue);
    assertEquals(404, get("/plugins/servlet/psdpreview/10001/logo.psd", "admin").statusCode());

    send("PUT", plugin, "admin", "{\"enabled\": true}");
    issue = text(get(ISSUE, "admin"));
    assertTrue(issue.contains("class=\"host-panel\"") && issue.contains("id=\"psd-attachmentmodule\""), "separate mode again: " + issue);
  }

  @Test
  void d5LicenceStateAsWired() throws Exception {
    start(null, null);
    // With no licence set, both the admin page and the issue view report the licence as expired.
    String page = text(get(CONFIG + "!default.jspa", "admin"));
    assertTrue(page.contains("The licence expired on 01/Aug/14."), page);
    String panel = panel(text(get(ISSUE, "alice")), "attachmentmodule");
    assertTrue(panel.contains("psd-licence-expired") && panel.contains("logo.psd"), panel);
    assertFalse(panel.contains("/secure/thumbnail/10001/"), panel);
    assertTrue(panel.contains("/secure/thumbnail/10003/"), "the host still thumbnails the PNG: " + panel);
    // With the licence expired, no PSD thumbnail is served at all.
    assertEquals(404, get("/secure/thumbnail/10001/_thumb_10001.png", "alice").statusCode());
  }
}
