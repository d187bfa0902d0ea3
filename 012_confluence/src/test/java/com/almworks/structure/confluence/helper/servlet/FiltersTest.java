package com.almworks.structure.confluence.helper.servlet;

import com.almworks.structure.confluence.WikiHostRunner;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Framing and cookie filters, javax generation and jakarta twins. */
class FiltersTest {
  /**
   * This address appears only in the link setting and in the headers compared below.
   */
  private static final String TRACKER = "http://localhost:2990";

  @ParameterizedTest
  @ValueSource(strings = {"atlassian-plugin.xml", "atlassian-plugin-jakarta.xml"})
  void framingAndCookies(String descriptor) throws Exception {
    // The link carries the /jira path, but the frame headers and the cookie expected below hold
    // only scheme, host and port.
    try (WikiHostRunner wiki = new WikiHostRunner(descriptor, "tracker=" + TRACKER + "/jira")) {
      // a page framed by the linked tracker may be framed by it, and the referrer is remembered
      HttpResponse<String> framed = wiki.send(wiki.request("/pages/viewpage.action?pageId=11", "bob").header("Referer", TRACKER + "/jira/browse/A-1"));
      assertEquals(200, framed.statusCode());
      assertEquals("Allow-From " + TRACKER, framed.headers().firstValue("X-Frame-Options").orElse(null));
      assertEquals("frame-ancestors 'self' " + TRACKER, framed.headers().firstValue("Content-Security-Policy").orElse(null));
      String referrerCookie = framed.headers().firstValue("Set-Cookie").orElse("");
      assertTrue(referrerCookie.startsWith("structure.pages.referrer=" + TRACKER + ";"), referrerCookie);

      // others keep the wiki's own X-Frame-Options; the macro browser's frame is ruled by its policy alone
      HttpResponse<String> other = wiki.send(wiki.request("/pages/viewpage.action?pageId=11", "bob").header("Referer", "http://localhost:1/x"));
      assertEquals("SAMEORIGIN", other.headers().firstValue("X-Frame-Options").orElse(null));
      HttpResponse<String> blank = wiki.get("/includes/blank.html", null);
      assertEquals("frame-ancestors 'self' " + TRACKER, blank.headers().firstValue("Content-Security-Policy").orElse(null));
      // The header is absent, so only the frame-ancestors policy governs framing of this page.
      assertTrue(blank.headers().firstValue("X-Frame-Options").isEmpty());

      // a log-in redirect over TLS, from a frame of the tracker: the session cookie may cross sites
      HttpRequest.Builder login = wiki.request("/dologin.action?os_username=bob&os_password=bob-pw&os_destination=/pages/viewpage.action?pageId%3D11", null)
          .header("X-Forwarded-Proto", "https").header("Cookie", "structure.pages.referrer=" + TRACKER)
          .POST(HttpRequest.BodyPublishers.noBody());
      HttpResponse<String> redirect = wiki.send(login);
      assertEquals(302, redirect.statusCode());
      List<String> cookies = redirect.headers().allValues("Set-Cookie");
      // Exactly one Set-Cookie is expected: the session cookie, rewritten rather than sent a
      // second time.
      assertEquals(1, cookies.size(), cookies.toString());
      // Browsers accept SameSite=None only together with Secure, so both attributes are required.
      assertTrue(cookies.get(0).matches("JSESSIONID=[-0-9a-f]+; Path=/; HttpOnly; SameSite=None; Secure"), cookies.get(0));
    }
  }
}
