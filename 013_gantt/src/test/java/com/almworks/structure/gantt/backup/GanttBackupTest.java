package com.almworks.structure.gantt.backup;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessInfo;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.licence;
import static com.almworks.structure.gantt.ServedGantt.find;

/**
 * A gantt (its configuration and a baseline) on a structure of DES-1 and DES-2, backed up with the main plug-in's
 * backup (the add-on's section written by its backup provider), the gantt deleted, the structure migrated back from
 * the backup over HTTP (the provider's partial restore) and the gantt read back the same; a missing file refused; then
 * the backup restored in full over the add-on's rows (unconfirmed: the confirmation asked) and all read back as it was.
 */
class GanttBackupTest {
  /**
   * Serves as the launcher's home and holds the import directory the backup is written to.
   */
  @TempDir
  Path home;

  private Launcher launcher;

  @Test
  void ganttBackedUpDeletedAndRestored() throws Exception {
    launcher = start(home);
    try {
      long structure = structureOf("DES-1", "DES-2");
      long ganttId = ganttOf(structure);
      // A snapshot baseline named "Before", looked for again after the migration.
      assertEquals(200, call("POST", "/rest/structure-gantt/1.0/baseline",
        "{\"type\":\"snapshot\",\"ganttId\":" + ganttId + ",\"name\":\"Before\"}", null).statusCode());
      String gantt = call("GET", "/rest/structure-gantt/1.0/gantt/main/" + structure, null, null).body();
      String configPath = "/rest/structure-gantt/1.0/config/" + find("\"configId\":(\\d+)", gantt);
      String config = call("GET", configPath, null, null).body();
      // The baseline list starts "[[id,", so its first number is the id of the first baseline.
      String data = call("GET", "/rest/structure-gantt/1.0/baseline/" + find("^\\[\\[(\\d+),", baselines(ganttId)), null, null).body();

      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      ApplicationUser admin = launcher.host().find(UserManager.class).getUserByName("admin");
      // The migrate and restore forms get only the file name, so the backup is written under the
      // home's import directory, where they find it.
      Files.createDirectories(home.resolve("import"));
      // Runs the backup as admin; getFinalFile gives the file as written, and its name is what the
      // forms below send.
      File backup = StructureAuth.sudo(admin, false, () ->
        plugin.component(StructureBackupManager.class).backup().setFile(home.resolve("import").resolve("gantt").toFile()).setUseZip(true).backup().getFinalFile());
      assertEquals(200, call("DELETE", "/rest/structure-gantt/1.0/gantt/" + ganttId, null, null).statusCode());
      // With the gantt deleted, the main gantt response holds no gantt object.
      assertFalse(call("GET", "/rest/structure-gantt/1.0/gantt/main/" + structure, null, null).body().contains("\"gantt\":{"));

      String migrate = "/secure/admin/StructureMigrate";
      // One atl_token from the migrate page serves both the migrate and the full restore posts.
      String token = find("name=\"atl_token\" value=\"([^\"]+)\"", call("GET", migrate + ".jspa", null, null).body());
      // Migrates only this structure, overwriting it under the same id, plus the add-on's section;
      // restoreFilename is left last so a file name can be appended.
      String request = "atl_token=" + token + "&execute=true&optionsPassed=true&migrate-st-" + structure + "=true&st-" + structure
        + "-overwrite-id=" + structure + "&st-" + structure + "-overwrite=true&migrate-ext-com.almworks.structure.gantt=true&restoreFilename=";
      HttpResponse<String> missing = call("POST", migrate + "!apply.jspa", null, request + "none.zip");
      // A missing file sends the form back with an error on restoreFilename instead of starting a
      // process.
      assertTrue(missing.body().contains("data-field=\"restoreFilename\""), missing.body());

      HttpResponse<String> started = call("POST", migrate + "!apply.jspa", null, request + backup.getName());
      // A started restore redirects; its Location carries the processId.
      assertEquals(302, started.statusCode(), started.body());
      String result = resultUrl(Long.parseLong(find("processId=(\\d+)", started.headers().firstValue("Location").orElseThrow())));
      // The result URL is absolute; it is cut at /secure/ so the request goes to this launcher's
      // port.
      String page = call("GET", result.substring(result.indexOf("/secure/")), null, null).body();
      assertTrue(page.contains("id=\"migrated\"") && !page.contains("class=\"problem\""), page);

      // the gantt made anew (a new id) on the same configuration, with its baseline
      String restored = call("GET", "/rest/structure-gantt/1.0/gantt/main/" + structure, null, null).body();
      String restoredId = find("\"id\":(\\d+)", restored);
      // A migrated gantt gets a new id; removing "id":<id>, from both sides leaves the rest to
      // compare exactly.
      assertEquals(gantt.replace("\"id\":" + ganttId + ",", ""), restored.replace("\"id\":" + restoredId + ",", ""));
      assertEquals(config, call("GET", configPath, null, null).body());
      String restoredBaselines = baselines(Long.parseLong(restoredId));
      assertTrue(restoredBaselines.contains("\"Before\""), restoredBaselines);
      // its data, the stored bars matched to the structure's new rows
      String restoredData = call("GET", "/rest/structure-gantt/1.0/baseline/" + find("^\\[\\[(\\d+),", restoredBaselines), null, null).body();
      assertEquals(2, bars(data).size());
      // Bars are compared without their row ids, since the migrated structure has new rows.
      assertEquals(bars(data), bars(restoredData));
      // The greedy match removes everything from "bars" to the last ,"range", so all remaining
      // fields must match as they were.
      assertEquals(data.replaceFirst("\"bars\":.*,\"range\"", ""), restoredData.replaceFirst("\"bars\":.*,\"range\"", ""));

      // a full restore into this database (which holds the add-on's rows): asked to confirm first, then all back as it was
      String restore = "/secure/admin/StructureRestore!apply.jspa";
      String full = "atl_token=" + token + "&execute=true&restoreFilename=" + backup.getName();
      // Without confirm=true the restore stops and asks, since the database already holds
      // structures.
      assertTrue(call("POST", restore, null, full).body().contains("id=\"structures-present\""));
      started = call("POST", restore, null, full + "&confirm=true");
      assertEquals(302, started.statusCode(), started.body());
      result = resultUrl(Long.parseLong(find("processId=(\\d+)", started.headers().firstValue("Location").orElseThrow())));
      page = call("GET", result.substring(result.indexOf("/secure/")), null, null).body();
      assertTrue(page.contains("id=\"restored\"") && !page.contains("class=\"problem\""), page);
      // A full restore brings back the original ids, so the gantt and the baseline under the old
      // gantt id match exactly.
      assertEquals(gantt, call("GET", "/rest/structure-gantt/1.0/gantt/main/" + structure, null, null).body());
      assertEquals(data, call("GET", "/rest/structure-gantt/1.0/baseline/" + find("^\\[\\[(\\d+),", baselines(ganttId)), null, null).body());
    } finally {
      launcher.stop();
    }
  }

  /** A snapshot baseline's bars without their rows, in order. */
  private static List<String> bars(String data) {
    List<String> bars = new ArrayList<>();
    // Each bar entry "[row,a,b,c" keeps only a,b,c; sorting makes the comparison independent of
    // row order.
    for (Matcher m = Pattern.compile("\\[\\d+,(\\d+,\\d+,\\d+)").matcher(data); m.find(); ) bars.add(m.group(1));
    Collections.sort(bars);
    return bars;
  }

  private String baselines(long gantt) throws Exception {
    return call("GET", "/rest/structure-gantt/1.0/baseline/" + gantt + "/list", null, null).body();
  }

  private static Launcher start(Path home) throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.home = home;
    config.seed = Paths.get("src/test/resources/gantt-chart-seed.json");
    config.services.register(PluginLicenseManager.class, licences);
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    // The licence is set after start here, and the cache is cleared so the main plug-in reads it.
    licences.setLicense(licence());
    launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLicenseManagerImpl.class).clearCaches();
    return launcher;
  }

  /** The URL that the finished restore's button leads to. */
  private String resultUrl(long processId) throws Exception {
    LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
    // Polls every 100 ms, at most 200 times, so about 20 s.
    for (int i = 0; i < 200; i++) {
      Thread.sleep(100);
      ProcessInfo info;
      try {
        info = plugin.component(ProcessHandleManager.class).getInfo(processId);
      } catch (RuntimeException stopped) {   // the storage is locked while a restore runs
        continue;
      }
      ProcessDisplayParameters buttons = info.getParameters();
      // Parameters may be null until the process has finished and offers its buttons.
      if (info.getStatus() == ProcessStatus.FINISHED && buttons != null) {
        for (ProcessDisplayParameters.Button button : buttons.getButtons()) {
          // The button whose URL carries a stateId leads to the result page.
          if (button.getUrl().contains("stateId=")) return button.getUrl();
        }
      }
    }
    throw new AssertionError("the restore did not finish");
  }

  private long structureOf(String... keys) throws Exception {
    String location = call("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}", null).headers().firstValue("Location").orElse("");
    long structure = Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
    String spec = "{\"structureId\":" + structure + "}";
    for (String key : keys) {
      // "DES-n" maps to seed issue id 10100 + n − 1, so DES-2 gives 10101; substring(4) assumes a
      // three-letter project key.
      long issue = 10100 + Integer.parseInt(key.substring(4)) - 1;
      // The latest forest is read anew for each key, as each update changes the version the next
      // one must carry.
      String latest = call("GET", "/rest/structure/2.0/forest/latest?s=" + URLEncoder.encode(spec, StandardCharsets.UTF_8), null, null).body();
      // Each key is added as a top-level row in its own update.
      String action = "{\"action\":\"add\",\"forest\":\"-1:0:" + issue + "\",\"under\":0,\"after\":0,\"before\":0}";
      assertEquals(200, call("POST", "/rest/structure/2.0/forest/update",
        "{\"spec\":" + spec + "," + find("(\"version\":\\{[^}]*\\})", latest) + ",\"actions\":[" + action + "]}", null).statusCode());
    }
    return structure;
  }

  /** A gantt on a configuration with the dialog's defaults. */
  private long ganttOf(long structure) throws Exception {
    String defaults = find("\"defaults\":(\\{.*?\\}),\"issueTypes\"", call("GET", "/rest/structure-gantt/1.0/config/meta", null, null).body());
    HttpResponse<String> config = call("POST", "/rest/structure-gantt/1.0/config", "{\"name\":\"Plan\",\"params\":" + defaults + ",\"overrides\":[]}", null);
    assertEquals(200, config.statusCode(), config.body());
    HttpResponse<String> created = call("POST", "/rest/structure-gantt/1.0/gantt", "{\"structureId\":" + structure
      + ",\"configId\":" + find("\"id\":(\\d+)", config.body()) + ",\"type\":\"MAIN\",\"name\":\"Plan\",\"startDateId\":20260105}", null);
    assertEquals(200, created.statusCode(), created.body());
    // The gantt id is the first "id" in the created response.
    return Long.parseLong(find("\"id\":(\\d+)", created.body()));
  }

  /** A request as the browser sends it: JSON, or a form when given. */
  private HttpResponse<String> call(String method, String path, String json, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Accept", form == null ? "application/json" : "text/html")
      .header("Content-Type", form == null ? "application/json" : "application/x-www-form-urlencoded");
    String body = form != null ? form : json;
    request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
