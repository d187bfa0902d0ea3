package com.almworks.jira.structure.webwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.row.RowManager;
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

/**
 * A personal backlog made through the wizard on a host with statuses (its memos head the sections, its view shows
 * progress by status); one with no section refused.
 */
class PersonalBacklogTemplateTest {
  /**
   * The wizard offers this template key as data-template-key, and the test posts it back as
   * __templateKey.
   */
  private static final String TEMPLATE = "com.almworks.jira.structure:template-personal-backlog";
  /**
   * This is the item type of the memos the template puts at the head of each section.
   */
  private static final String MEMO = "com.almworks.jira.structure:type-memo";

  @TempDir
  Path home;

  @Test
  void makesAPersonalBacklogAndRefusesOneWithoutSections() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(StructureSyncActionsTest.licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    // This seed is the host with statuses that the backlog's progress view needs.
    config.seed = Paths.get("src/test/resources/generator-seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      String wizard = "http://localhost:" + launcher.port() + "/secure/CreateStructure!apply.jspa";
      HttpResponse<String> choose = StructureSyncActionsTest.send("http://localhost:" + launcher.port() + "/secure/CreateStructure.jspa", null);
      assertTrue(choose.body().contains("data-template-key=\"" + TEMPLATE + "\""), choose.body());
      // The hidden fields carry the wizard's state, so they are posted back with only the template
      // key added.
      Map<String, String> form = hidden(choose.body());
      form.put("__templateKey", TEMPLATE);
      HttpResponse<String> page = StructureSyncActionsTest.send(wizard, encode(form));
      // The end step comes prefilled with a name taken from the admin's full name.
      assertTrue(page.body().contains("data-step=\"__end\"") && page.body().contains("value=\"Backlog of Ada Admin\""), page.body());
      form = hidden(page.body());
      // The personal-backlog fields are dropped from the hidden ones so each post below sets them
      // once and explicitly.
      form.keySet().removeIf(key -> key.startsWith("personal-backlog-"));

      // With all three sections off, nothing may be made. The wizard stays on its end step instead
      // of redirecting.
      String none = encode(form) + "&personal-backlog-name=Mine&personal-backlog-assigned=false&personal-backlog-reporter=false&personal-backlog-watching=false";
      HttpResponse<String> refused = StructureSyncActionsTest.send(wizard, none);
      assertTrue(refused.body().contains("data-step=\"__end\""), refused.body());

      String mine = encode(form) + "&personal-backlog-name=Mine&personal-backlog-assigned=true&personal-backlog-reporter=true&personal-backlog-watching=false";
      HttpResponse<String> created = StructureSyncActionsTest.send(wizard, mine);
      assertEquals(302, created.statusCode(), created.body());

      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureAuth.sudo(launcher.host().find(UserManager.class).getUserByName("admin"), false, () -> {
        Structure structure = plugin.component(StructureManager.class).getAllStructures(null).stream()
          .filter(s -> "Mine".equals(s.getName())).findFirst().orElseThrow();
        // At least two rows are expected: a section's memo and what hangs under it.
        assertTrue(plugin.component(ForestService.class).getForestSource(ForestSpec.skeleton(structure.getId()))
          .getLatest().getForest().size() >= 2);
        // two sections (assigned, reported), each under a memo
        GenericItemManager memos = plugin.component(GenericItemManager.class);
        // Memos 1 and 2 exist and memo 3 does not, so exactly two memos were made, one for each
        // section chosen.
        assertTrue(memos.getItem(ItemIdentity.longId(MEMO, 1)) != null && memos.getItem(ItemIdentity.longId(MEMO, 2)) != null);
        assertEquals(null, memos.getItem(ItemIdentity.longId(MEMO, 3)));
        return null;
      });

      // watching without the reporter section: watched issues the user reported stay in
      String watched = encode(form) + "&personal-backlog-name=Watched&personal-backlog-assigned=false&personal-backlog-reporter=false&personal-backlog-watching=true";
      // Only the watching section is on this time.
      assertEquals(302, StructureSyncActionsTest.send(wizard, watched).statusCode());
      StructureAuth.sudo(launcher.host().find(UserManager.class).getUserByName("admin"), false, () -> {
        Structure structure = plugin.component(StructureManager.class).getAllStructures(null).stream()
          .filter(s -> "Watched".equals(s.getName())).findFirst().orElseThrow();
        // the section's memo, then its inserter and grouper
        Forest forest = plugin.component(ForestService.class).getForestSource(ForestSpec.skeleton(structure.getId())).getLatest().getForest();
        // Row 0 is the section's memo, so row 1 is the inserter whose generator parameters hold
        // the query.
        long inserter = plugin.component(RowManager.class).getRow(forest.getRow(1)).getItemId().getLongId();
        // With the reporter section off, the watcher query does not leave out issues the user
        // reported.
        assertEquals("watcher = currentUser() and resolution is EMPTY",
          plugin.component(GeneratorManager.class).getGenerator(inserter).getParameters().get("jql"));
        return null;
      });
    } finally {
      launcher.stop();
    }
  }

  /**
   * Later duplicates of a name overwrite earlier values, while the map keeps first-seen order.
   * "&amp;" is unescaped last, so "&amp;lt;" becomes "&lt;" and not "<".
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
   * Keys and values are both URL-encoded as UTF-8 and joined with "&" in map order.
   */
  private static String encode(Map<String, String> form) {
    return form.entrySet().stream()
      .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
      .collect(Collectors.joining("&"));
  }
}
