package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.lifecycle.StructureLifecycle;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Over HTTP: the gadget's configuration check parses an S-JQL filter with the S-JQL parser (package query); a
 * query that does not parse gives the parser's error on the filter field. The gadget's meta lists the issue operations
 * of the host's operations bar (the plug-in's "Add to structure" among them).
 */
class GadgetResourceTest {
  @TempDir
  Path home;

  private Launcher launcher;

  /**
   * URLEncoder writes spaces as '+'. They are sent as %20 instead, which reads as a space in any
   * query decoding.
   */
  private HttpResponse<String> validateSjql(String sjql) throws Exception {
    return get("/rest/structure/1.0/gadget/validate?viewId=1&numRows=10&filterType=sjql&filterQuery="
      + URLEncoder.encode(sjql, StandardCharsets.UTF_8).replace("+", "%20"));
  }

  private HttpResponse<String> get(String path) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path)).header("Accept", "application/json")
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .GET().build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void sjqlFilterIsParsed() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      StructureLifecycle lifecycle = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      // no structure is given, so the answer is 400 for that field; the filter itself passes
      HttpResponse<String> valid = validateSjql("child of DES-1 or descendants of root");
      assertEquals(400, valid.statusCode(), valid.body());
      // filterQuery is absent from the errors, so the filter itself was accepted.
      assertFalse(valid.body().contains("filterQuery"), valid.body());

      HttpResponse<String> unclosed = validateSjql("child of (DES-1");
      // An unclosed parenthesis gives the parser's error on the filterQuery field, quoting the
      // query up to where it stopped.
      assertTrue(unclosed.body().contains("{\"field\":\"filterQuery\",\"error\":\"The query ends too early at 'child of (DES-1'"), unclosed.body());

      HttpResponse<String> meta = get("/rest/structure/1.0/gadget/meta");
      assertEquals(200, meta.statusCode(), meta.body());
      // The plug-in's own operation must be among the host's issue operations, with its board URL.
      assertTrue(meta.body().contains("\"id\":\"structure-issue-add\"") && meta.body().contains("\"url\":\"/secure/StructureBoard.jspa\""), meta.body());
    } finally {
      launcher.stop();
    }
  }
}
