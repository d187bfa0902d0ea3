package com.almworks.jira.structure.event.interceptor;

import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.atlassian.jira.component.ComponentAccessor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import launcher.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Over HTTP: the host's link form and link REST requests become link events of the issue event bridge. */
class IssueLinksInterceptorTest {
  @TempDir
  Path home;
  private Launcher launcher;

  @AfterEach
  void stop() throws Exception {
    if (launcher != null) launcher.stop();
  }

  @Test
  void linkRequestsReported() throws Exception {
    Launcher.Config config = new Launcher.Config();
    // Port 0 lets the launcher take a free port; the real one is read back from launcher.port()
    // below.
    config.port = 0;
    config.seed = Paths.get("src/test/resources/host-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    // Events may be added on another thread while the loop below polls the size, so the list must
    // be safe to read during writes.
    List<JiraChangeEvent> events = new CopyOnWriteArrayList<>();
    // The listener goes on before any request is sent, so no event can be missed.
    launcher.plugins().getPlugin("com.almworks.jira.structure").component(IssueEventBridge.class).addListener(events::add);
    long des1 = ComponentAccessor.getIssueManager().getIssueObject("DES-1").getId();
    long des2 = ComponentAccessor.getIssueManager().getIssueObject("DES-2").getId();
    long ops1 = ComponentAccessor.getIssueManager().getIssueObject("OPS-1").getId();
    String base = "http://localhost:" + launcher.port();

    // One form request links DES-2 to two issues. It must report two LINK_CREATED events, in the
    // order the issueKeys are given.
    send("POST", base + "/secure/LinkJiraIssue.jspa", "id=" + des2 + "&linkDesc=blocks&issueKeys=DES-1&issueKeys=OPS-1");
    // A link id that is not a number must report nothing. Otherwise a fourth event would appear or
    // the order would shift.
    send("DELETE", base + "/rest/api/2/issueLink/x", null);
    // The only deletion the test expects. It is reported as a link from DES-1 to OPS-1.
    send("DELETE", base + "/rest/api/2/issueLink/500", null);
    // Waits at most 100 × 50 ms = 5 s for three events. A timeout is not a failure here; the size
    // check below reports whatever arrived.
    for (int i = 0; i < 100 && events.size() < 3; i++) Thread.sleep(50);

    assertEquals(3, events.size(), events.toString());
    assertLink(events.get(0), JiraChangeType.LINK_CREATED, des2, des1);
    assertLink(events.get(1), JiraChangeType.LINK_CREATED, des2, ops1);
    assertLink(events.get(2), JiraChangeType.LINK_DELETED, des1, ops1);
  }

  /**
   * Every event must be a LinkChangeEvent with link type 200; only type and ends differ between
   * the three.
   */
  private static void assertLink(JiraChangeEvent event, JiraChangeType type, long source, long destination) {
    assertTrue(event instanceof LinkChangeEvent, event.toString());
    LinkChangeEvent link = (LinkChangeEvent) event;
    assertEquals(type, link.getChangeType());
    assertEquals(200, link.getLinkTypeId());
    assertEquals(source, link.getSourceId());
    assertEquals(destination, link.getDestinationId());
  }

  /**
   * Always uses admin:admin Basic auth and a form content type, even when there is no body. The
   * response and its status are not checked; only the events count.
   */
  private static void send(String method, String url, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
    HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
