package com.almworks.jira.structure.util.servlet;

import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import launcher.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.applinks.HttpApplicationLinkService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The gadget's responses may be framed by a linked application; an unknown referrer gets no permission. */
class ExternalGadgetSecurityFilterTest {
  @TempDir
  Path home;

  @Test
  void linkedReferrerMayFrameTheGadget() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.services.register(ReadOnlyApplicationLinkService.class, new HttpApplicationLinkService("wiki=http://wiki.example:8090"));
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      HttpResponse<String> linked = get(launcher, "http://wiki.example:8090/display/DOCS/Plan", null);
      // The Referer carries a path, but both headers name only the scheme, host and port.
      assertEquals("frame-ancestors 'self' http://wiki.example:8090", linked.headers().firstValue("Content-Security-Policy").orElse(null));
      assertEquals("Allow-From http://wiki.example:8090", linked.headers().firstValue("X-Frame-Options").orElse(null));
      String cookie = linked.headers().firstValue("Set-Cookie").orElse("");
      // The referrer is kept for 86400 s, one day.
      assertEquals("structure.pages.referrer=http://wiki.example:8090; Path=/; Max-Age=86400", cookie);

      // the kept referrer answers without a Referer header and is not set again
      HttpResponse<String> again = get(launcher, null, cookie.substring(0, cookie.indexOf(';')));
      assertEquals("Allow-From http://wiki.example:8090", again.headers().firstValue("X-Frame-Options").orElse(null));
      assertFalse(again.headers().firstValue("Set-Cookie").isPresent());

      // An unlinked referrer gets neither a frame header nor a cookie.
      HttpResponse<String> unknown = get(launcher, "http://elsewhere.example/page", null);
      assertFalse(unknown.headers().firstValue("X-Frame-Options").isPresent());
      assertFalse(unknown.headers().firstValue("Set-Cookie").isPresent());
    } finally {
      launcher.stop();
    }
  }

  private static HttpResponse<String> get(Launcher launcher, String referrer, String cookie) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0/gadget/status"))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8)));
    if (referrer != null)
      request.header("Referer", referrer);
    if (cookie != null)
      request.header("Cookie", cookie);
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
