package com.almworks.jira.structure.rest.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.jira.structure.rest.v2.StructureResourceTest;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP: the field editors of a memo and of an issue from /config/fields, the memo's field then edited with
 * /item/update; an unknown field answers the item's error.
 */
class FieldsConfigResourceTest {
  /**
   * Sent as both the forest and the items version with every create and update.
   */
  private static final String VERSION = "{\"signature\":0,\"version\":0}";

  @TempDir
  Path home;

  private Launcher launcher;

  /**
   * A null body sends no content, though the JSON Content-Type header is still set.
   */
  private HttpResponse<String> call(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The licence is set and the caches cleared only after start, so the structure is created while
   * licensed. The returned spec takes the id from the last segment of the Location header, e.g.
   * ".../structure/7" gives {"structureId":7}.
   */
  private String startWithStructure() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
    StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    licences.setLicense(StructureResourceTest.licence());
    plugin.component(StructureLicenseManagerImpl.class).clearCaches();
    String location = call("POST", "/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    return "{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "}";
  }

  private String createMemo(String spec, String summary) throws Exception {
    // Returns the digits after "type-memo/" in the created item's id.
    HttpResponse<String> created = call("POST", "/2.0/item/create", "{\"forest\":{\"spec\":" + spec + ",\"version\":" + VERSION + "},"
      + "\"items\":{\"version\":" + VERSION + "},\"rowId\":-100,\"under\":0,\"after\":0,\"before\":0,\"parameters\":{\"0:CreateAnyway\":true},"
      + "\"item\":{\"type\":\"com.almworks.jira.structure:type-memo\",\"values\":{\"summary\":\"" + summary + "\"}}}");
    Matcher id = Pattern.compile("\"itemId\":\"com.almworks.jira.structure:type-memo/(\\d+)\"").matcher(created.body());
    assertTrue(id.find(), created.body());
    return id.group(1);
  }

  @Test
  void fieldEditorsServedAndFieldEdited() throws Exception {
    try {
      String spec = startWithStructure();
      String first = createMemo(spec, "Call Ann");
      // A second memo, so the editor has to pick the first by its id.
      createMemo(spec, "Book a room");
      String editor = "/1.0/config/fields/forGenericItemUpdate?type=memo&id=" + first + "&field=summary";
      // The editor's HTML is a JSON string, so its quotes arrive escaped as \".
      assertTrue(call("GET", editor, null).body().contains("value=\\\"Call Ann\\\""), editor);

      HttpResponse<String> edited = call("POST", "/2.0/item/update", "{\"forest\":{\"spec\":" + spec + ",\"version\":" + VERSION + "},"
        + "\"items\":{\"version\":" + VERSION + "},\"item\":{\"itemId\":\"com.almworks.jira.structure:type-memo/" + first
        + "\",\"values\":{\"summary\":\"Call Ann and Bob\"}}}");
      assertTrue(edited.body().contains("\"success\":true"), edited.body());
      HttpResponse<String> after = call("GET", editor, null);
      assertTrue(after.body().contains("value=\\\"Call Ann and Bob\\\""), after.body());

      HttpResponse<String> unknown = call("GET", "/1.0/config/fields/forGenericItemUpdate?type=memo&id=" + first + "&field=no-such-field", null);
      // An unknown field is still answered with 200; the error comes in the body, with fields
      // null.
      assertEquals(200, unknown.statusCode());
      assertTrue(unknown.body().contains("\"fields\":null,\"error\":\"Field no-such-field is not supported.\""), unknown.body());

      HttpResponse<String> issue = call("GET", "/1.0/config/fields/forUpdate?issue=10100&field=summary", null);
      // Issue 10100 of the seed, whose summary is "Logo".
      assertTrue(issue.body().contains("name=\\\"summary\\\" type=\\\"text\\\" value=\\\"Logo\\\""), issue.body());
    } finally {
      launcher.stop();
    }
  }
}
