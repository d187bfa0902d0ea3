package com.almworks.structure.gantt.services;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.structure.gantt.ServedGantt;
import com.almworks.structure.gantt.calendar.AOWorkCalendarManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import launcher.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;
import static com.almworks.structure.gantt.ServedGantt.licence;

/**
 * A structure and its gantt made through the wizard with the Gantt template (scope, hierarchy, dependencies,
 * scheduling, resources, the general step); a scope with no project and no board refused.
 */
class GanttTemplateServedTest {
  private static final String TEMPLATE = "com.almworks.structure.gantt:template-gantt";

  @TempDir
  Path home;

  @Test
  void wizardMakesAStructureWithAGanttAndRefusesAnEmptyScope() throws Exception {
    // The licence manager is registered before start, but the licence is set only afterwards.
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    // Port 0 lets the launcher pick a free port, so URLs are built from launcher.port().
    config.port = 0;
    config.home = home;
    config.seed = Paths.get("src/test/resources/gantt-chart-seed.json");
    config.services.register(PluginLicenseManager.class, licences);
    config.plugins.add(Paths.get("../002_almworks/target/classes"));
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      licences.setLicense(licence());
      // Cleared after the licence is set, so the main plug-in reads the new licence instead of a
      // state it cached at start.
      launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLicenseManagerImpl.class).clearCaches();
      String base = "http://localhost:" + launcher.port();
      String wizard = base + "/secure/CreateStructure!apply.jspa";
      HttpResponse<String> choose = send(base + "/secure/CreateStructure.jspa", null);
      // The chooser page must offer the Gantt template before its key is posted back.
      assertTrue(choose.body().contains("data-template-key=\"" + TEMPLATE + "\""), choose.body());
      // The wizard keeps its state in hidden fields, so each step posts the previous page's hidden
      // fields plus that step's own inputs.
      Map<String, String> form = hidden(choose.body());
      form.put("__templateKey", TEMPLATE);
      String page = send(wizard, encode(form)).body();
      assertTrue(page.contains("data-step=\"scope\""), page);

      // no project and no board: the scope step again, with its error
      String refused = send(wizard, encode(hidden(page)) + "&card=items").body();
      assertTrue(refused.contains("data-step=\"scope\"") && refused.contains("data-field=\"boards\""), refused);

      page = send(wizard, encode(hidden(page)) + "&card=items&projects=DES").body();
      // The steps must come in this order, and each one is passed by posting its hidden fields
      // back unchanged.
      for (String step : new String[] {"hierarchy", "dependencies", "scheduling", "resources"}) {
        assertTrue(page.contains("data-step=\"" + step + "\""), page);
        page = send(wizard, encode(hidden(page))).body();
      }
      assertTrue(page.contains("data-step=\"__end\""), page);
      HttpResponse<String> created = send(wizard, encode(hidden(page)) + "&name=Plan");
      assertEquals(302, created.statusCode(), created.body());
      String location = created.headers().firstValue("Location").orElse("");
      // The structure id is everything after the last "s=" of the redirect, so it must be the
      // final query parameter.
      String structure = location.substring(location.lastIndexOf("s=") + 2);
      String gantt = send(base + "/rest/structure-gantt/1.0/gantt/main/" + structure, null).body();
      String spec = URLEncoder.encode("{\"structureId\":" + structure + "}", StandardCharsets.UTF_8);
      String forest = send(base + "/rest/structure/2.0/forest/latest?s=" + spec, null).body();
      // the scope's project under its folder, filled by generators
      assertTrue(forest.contains("type-folder") && forest.contains("type-generator"), forest);
      // the structure's main gantt on a configuration whose finish-to-start dependency is the guessed link type
      assertTrue(gantt.contains("\"structureId\":" + structure + ",\"type\":\"MAIN\""), gantt);
      // This keeps the first configId's digits; with no configId the body comes back unchanged and
      // the config request below fails.
      String configId = gantt.replaceFirst("(?s).*?\"configId\":(\\d+).*", "$1");
      String ganttConfig = send(base + "/rest/structure-gantt/1.0/config/" + configId, null).body();
      assertTrue(ganttConfig.contains("\"fsLinkTypeId\":\"10100\"") && ganttConfig.contains("\"useDependencies\":true"), ganttConfig);
    } finally {
      launcher.stop();
    }
  }

  /** The agile template makes a structure of a board's issues with its gantt (the database type asked of the host). */
  @Test
  void agileTemplateMakesAStructureWithAGantt() throws Exception {
    Launcher launcher = ServedGantt.startLicensed(home, "../002_almworks/src/test/resources/agile-seed.json");
    try {
      String base = "http://localhost:" + launcher.port();
      Map<String, String> form = hidden(send(base + "/secure/CreateStructure.jspa", null).body());
      form.put("__templateKey", "com.almworks.structure.gantt:template-agile-gantt");
      AOWorkCalendarManager calendars = launcher.plugins().getPlugin("com.almworks.structure.gantt").component(AOWorkCalendarManager.class);
      // Waits up to 200 × 50 ms = 10 s for the standard calendar; if it never appears, get()
      // throws NoSuchElementException.
      for (int i = 0; i < 200 && !calendars.getStandardCalendarId().isPresent(); i++) Thread.sleep(50);
      // A calendar other than the standard one, so the check below can tell the form's choice from
      // the default.
      long chosen = calendars.createCalendar("Holidays", null, "{\"exceptions\":[]}", calendars.getStandardCalendarId().get());
      String page = send(base + "/secure/CreateStructure!apply.jspa", encode(form)).body();
      assertTrue(page.contains("<option value=\"1\">Design board</option>"), page);
      HttpResponse<String> created = send(base + "/secure/CreateStructure!apply.jspa", encode(hidden(page)) + "&name=Agile&boards=1&level=stories&work-calendar=" + chosen);
      assertEquals(302, created.statusCode(), created.body());
      String location = created.headers().firstValue("Location").orElse("");
      String gantt = send(base + "/rest/structure-gantt/1.0/gantt/main/" + location.substring(location.lastIndexOf("s=") + 2), null).body();
      assertTrue(gantt.contains("\"type\":\"MAIN\""), gantt);
      // the gantt works by the chosen calendar, not the standard one
      String configId = gantt.replaceFirst("(?s).*?\"configId\":(\\d+).*", "$1");
      String ganttConfig = send(base + "/rest/structure-gantt/1.0/config/" + configId, null).body();
      assertTrue(ganttConfig.contains("\"viewCalendarId\":\"" + chosen + "\""), ganttConfig);
    } finally {
      launcher.stop();
    }
  }

  /**
   * Every request is made as admin with basic auth; a null form sends a GET, and a non-null one a
   * URL-encoded POST.
   */
  private static HttpResponse<String> send(String url, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The pattern only matches attributes in the order type, name, value, and only names starting
   * with "__", "params" or "atl_token".
   */
  private static Map<String, String> hidden(String page) {
    Map<String, String> fields = new LinkedHashMap<>();
    Matcher m = Pattern.compile("type=\"hidden\" name=\"(__[^\"]+|params|atl_token)\" value=\"([^\"]*)\"").matcher(page);
    while (m.find()) {
      // "&amp;" is unescaped last, so "&amp;lt;" becomes "&lt;" rather than "<".
      fields.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&#39;", "'").replace("&amp;", "&"));
    }
    return fields;
  }

  /**
   * Fields go out in the map's order (a LinkedHashMap from hidden()), with keys and values
   * URL-encoded as UTF-8.
   */
  private static String encode(Map<String, String> form) {
    return form.entrySet().stream()
      .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
      .collect(Collectors.joining("&"));
  }
}
