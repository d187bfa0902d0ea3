package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A structure made with the backlog template through the wizard's pages; an unknown template refused. */
class CreateStructureTest {
  private static final String BACKLOG = "com.almworks.jira.structure:template-backlog";

  @TempDir
  Path home;

  @Test
  void makesAStructureFromTheBacklogTemplateAndRefusesAnUnknownTemplate() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    // The licence is set before start, so the wizard is available from the first request.
    licences.setLicense(StructureSyncActionsTest.licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      String wizard = "http://localhost:" + launcher.port() + "/secure/CreateStructure!apply.jspa";
      HttpResponse<String> choose = StructureSyncActionsTest.send("http://localhost:" + launcher.port() + "/secure/CreateStructure.jspa", null);
      assertTrue(choose.body().contains("data-template-key=\"" + BACKLOG + "\""), choose.body());
      // The wizard keeps its state in hidden fields. Each step reposts every hidden field of the
      // previous page together with that step's choice.
      Map<String, String> form = hidden(choose.body());

      // An unknown template key shows the page again with the error and does not move to the next
      // step.
      form.put("__templateKey", BACKLOG + "-nope");
      HttpResponse<String> unknown = StructureSyncActionsTest.send(wizard, encode(form));
      assertTrue(unknown.body().contains("Unable to find template for the key: " + BACKLOG + "-nope"), unknown.body());

      form.put("__templateKey", BACKLOG);
      HttpResponse<String> page = StructureSyncActionsTest.send(wizard, encode(form));
      assertTrue(page.body().contains("data-step=\"project\""), page.body());
      // Each page's hidden fields replace the whole form, so a field a step drops does not carry
      // over.
      form = hidden(page.body());
      form.put("backlog-project", "10000");
      page = StructureSyncActionsTest.send(wizard, encode(form));
      assertTrue(page.body().contains("data-step=\"group-by\""), page.body());
      form = hidden(page.body());
      form.put("backlog-field", "assignee");
      page = StructureSyncActionsTest.send(wizard, encode(form));
      assertTrue(page.body().contains("data-step=\"__end\""), page.body());
      form = hidden(page.body());
      form.put("name", "Design backlog");
      form.put("roles", "private.nobody");
      HttpResponse<String> created = StructureSyncActionsTest.send(wizard, encode(form));
      // A finished wizard redirects to the new structure's board, which is checked below.
      assertEquals(302, created.statusCode(), created.body());

      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      // Read as admin, since the new structure was made by admin and is owned by admin.
      StructureAuth.sudo(launcher.host().find(UserManager.class).getUserByName("admin"), false, () -> {
        Structure structure = plugin.component(StructureManager.class).getAllStructures(null).stream()
          .filter(s -> "Design backlog".equals(s.getName())).findFirst().orElseThrow();
        assertTrue(created.headers().firstValue("Location").orElse("").endsWith("/secure/StructureBoard.jspa?s=" + structure.getId()));
        // the template's JQL inserter and its grouper, as the skeleton's two rows
        assertEquals(2, plugin.component(ForestService.class).getForestSource(ForestSpec.skeleton(structure.getId()))
          .getLatest().getForest().size());
        return null;
      });
    } finally {
      launcher.stop();
    }
  }

  /**
   * Needs the attribute order type, name, value. &amp; is decoded last so that "&amp;lt;" becomes
   * "&lt;" and not "<".
   */
  private static Map<String, String> hidden(String page) {
    Map<String, String> fields = new LinkedHashMap<>();
    Matcher m = Pattern.compile("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
    while (m.find()) {
      fields.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&#39;", "'").replace("&amp;", "&"));
    }
    return fields;
  }

  /**
   * Encodes keys and values as UTF-8 in map order, so the fields keep the order the page listed
   * them in.
   */
  private static String encode(Map<String, String> form) {
    return form.entrySet().stream()
      .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
      .collect(Collectors.joining("&"));
  }
}
