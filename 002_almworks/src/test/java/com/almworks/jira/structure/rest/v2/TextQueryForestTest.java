package com.almworks.jira.structure.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Over HTTP: a text query's forest is its transient text inserter and the issues the text search finds (seed:
 * DES-1 "Logo", DES-2 "Logo sketch", DES-3 "Fonts", browsable by anyone); the inserter's dialog refuses an empty text.
 */
class TextQueryForestTest {
  @TempDir
  Path home;

  @Test
  void textQueryForestHasTheMatchingIssuesAndTheDialogRefusesAnEmptyText() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/text-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      StructureLifecycle lifecycle = launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      // The spec goes in the query string, so it is URL-encoded.
      String spec = URLEncoder.encode("{\"sQuery\":{\"type\":\"text\",\"query\":\"logo\"}}", StandardCharsets.UTF_8);
      String forest = send(launcher, "/rest/structure/2.0/forest/latest?s=" + spec, null).body();
      // Three rows: the inserter, then two issues whose ids are captured; "Fonts" does not match
      // "logo" and must not add a row.
      Matcher formula = Pattern.compile("\"formula\":\"\\d+:0:\\d+/\\d+,\\d+:0:(\\d+):\\d+,\\d+:0:(\\d+):\\d+\"").matcher(forest);
      assertTrue(formula.find(), forest);
      // The two found issues, in this order.
      assertEquals("10100 10101", formula.group(1) + " " + formula.group(2));

      String moduleKey = "com.almworks.jira.structure:inserter-text";
      String dialog = send(launcher, "/secure/StructureGeneratorEdit.jspa?moduleKey=" + moduleKey, null).body();
      // The dialog's atl_token must be posted back with the apply, or the form is not accepted.
      Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(dialog);
      assertTrue(token.find(), dialog);
      String form = "atl_token=" + token.group(1) + "&moduleKey=" + moduleKey + "&execute=true&inline=true&text=";
      // "+" is a form-encoded space: text of only whitespace counts as empty.
      String refused = send(launcher, "/secure/StructureGeneratorEdit!apply.jspa", form + "+").body();
      assertTrue(refused.contains("<p class=\"error\">text: Enter the text to search for.</p>"), refused);
      // An accepted apply answers with the inserter's parameters as JSON; a limit that is not
      // given is null.
      assertEquals("{\"limit\":null,\"text\":\"logo\"}", send(launcher, "/secure/StructureGeneratorEdit!apply.jspa", form + "logo").body());
    } finally {
      launcher.stop();
    }
  }

  /**
   * A null form sends a GET; otherwise the form is POSTed url-encoded.
   */
  private static HttpResponse<String> send(Launcher launcher, String path, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
