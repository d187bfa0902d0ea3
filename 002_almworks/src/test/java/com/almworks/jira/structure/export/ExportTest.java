package com.almworks.jira.structure.export;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.jira.structure.rest.v2.StructureResourceTest;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Over HTTP: a structure of two issues (DES-2 under DES-1) exported with a formula column (the issue id) to an
 * Excel file, read back with POI, and as a printable page; an unknown structure sends the user back to the board.
 */
class ExportTest {
  /**
   * One formula column whose value is the issueid variable, shown as a number rounded to 0 places.
   * The cells are therefore the plain issue ids 10100 and 10101 added in startWithTwoIssues.
   */
  private static final String VIEW = "{\"columns\":[{\"key\":\"formula\",\"csid\":\"1\",\"params\":{\"formula\":\"id\","
    + "\"variables\":{\"id\":{\"id\":\"issueid\",\"format\":\"number\"}},\"displayFormat\":{\"type\":\"number\",\"rounding\":0}}}]}";

  @TempDir
  Path home;
  private Launcher launcher;

  @AfterEach
  void stop() throws Exception {
    if (launcher != null) launcher.stop();
  }

  /** The plug-in started with the test's licence; a structure with DES-1 and DES-2 under it; its forest spec. */
  private String startWithTwoIssues() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    // Registered before start so the plug-in gets this licence manager; the licence itself is set
    // later.
    config.services.register(PluginLicenseManager.class, licences);
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
    StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
    // Waits at most 200 × 50 ms = 10 s for the plug-in to run. It does not fail on timeout; later
    // requests would.
    for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
      Thread.sleep(50);
    }
    licences.setLicense(StructureResourceTest.licence());
    // The licence manager's caches are cleared so the licence set just above is read rather than
    // the earlier empty state.
    plugin.component(StructureLicenseManagerImpl.class).clearCaches();
    // The new structure's id is the last path segment of Location: ".../structure/123" gives 123.
    // With no header the spec lacks an id and the update check below fails.
    String location = send("POST", "/rest/structure/2.0/structure", "{\"name\":\"Plan\"}").headers().firstValue("Location").orElse("");
    String spec = "{\"structureId\":" + location.substring(location.lastIndexOf('/') + 1) + "}";
    String latest = send("GET", "/rest/structure/2.0/forest/latest?s=" + encode(spec), null).body();
    // Cuts the "version":{...} object out of the JSON up to the first closing brace. This holds
    // only while that object has no nested object inside.
    String version = latest.substring(latest.indexOf("\"version\":{"), latest.indexOf('}', latest.indexOf("\"version\":{")) + 1);
    // Sends the version just read, so the update applies to the latest forest. The forest text
    // carries the issue ids 10100 and 10101, the second placed under the first.
    HttpResponse<String> added = send("POST", "/rest/structure/2.0/forest/update", "{\"spec\":" + spec + "," + version
      + ",\"actions\":[{\"action\":\"add\",\"forest\":\"-1:0:10100,-2:1:10101\",\"under\":0,\"after\":0,\"before\":0}]}");
    // The body is the assertion message, so a refused update shows why.
    assertEquals(200, added.statusCode(), added.body());
    return spec;
  }

  @Test
  void excelFileReadBack() throws Exception {
    String spec = startWithTwoIssues();
    // Built with request() rather than send() because the workbook must be read as bytes, not as a
    // string.
    HttpResponse<byte[]> file = HttpClient.newHttpClient().send(request("/plugins/servlet/structure/excel?forestSpec=" + encode(spec)
      + "&viewSpec=" + encode(VIEW)).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, file.statusCode());
    assertEquals("application/vnd.ms-excel", file.headers().firstValue("Content-Type").orElse(""));
    assertTrue(file.headers().firstValue("Content-Disposition").orElse("").contains("Plan_"));
    List<Double> ids = new ArrayList<>();
    try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(file.body()))) {
      Sheet sheet = workbook.getSheetAt(0);
      assertEquals("Plan", sheet.getSheetName());
      // Rows whose first cell is missing or not numeric, such as a header, are skipped; only the
      // id cells count.
      for (Row row : sheet) {
        Cell cell = row.getCell(0);
        if (cell != null && cell.getCellType() == CellType.NUMERIC) ids.add(cell.getNumericCellValue());
      }
    }
    assertEquals(List.of(10100.0, 10101.0), ids);

    // a structure that does not exist: back to the board
    HttpResponse<String> unknown = HttpClient.newHttpClient().send(request("/plugins/servlet/structure/excel?s=999&forestSpec="
      + encode("{\"structureId\":999}")).build(), HttpResponse.BodyHandlers.ofString());
    // The default HttpClient does not follow redirects, so the 302 itself is seen here.
    assertEquals(302, unknown.statusCode());
    assertTrue(unknown.headers().firstValue("Location").orElse("").endsWith("/secure/StructureBoard.jspa?s=999"));
  }

  // the key (an issue field column) and the main column of two issues, in Excel and on the printable page; a field the
  // host does not have is left out, a navigable system field of the host (status) is a column; a field's cells are its
  // html as the host renders it for Excel (the seed gives no status)
  @Test
  void keyAndSummaryColumnsExported() throws Exception {
    String spec = startWithTwoIssues();
    String view = "{\"columns\":[{\"key\":\"field\",\"csid\":\"1\",\"params\":{\"field\":\"issuekey\"}},{\"key\":\"main\",\"csid\":\"2\"},"
      + "{\"key\":\"field\",\"csid\":\"3\",\"params\":{\"field\":\"nosuchfield\"}},{\"key\":\"field\",\"csid\":\"4\",\"params\":{\"field\":\"status\"}},"
      + "{\"key\":\"field\",\"csid\":\"5\",\"params\":{\"field\":\"summary\"}}]}";
    HttpResponse<byte[]> file = HttpClient.newHttpClient().send(request("/plugins/servlet/structure/excel?forestSpec=" + encode(spec)
      + "&viewSpec=" + encode(view)).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, file.statusCode());
    List<String> cells = new ArrayList<>();
    try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(file.body()))) {
      for (Row row : workbook.getSheetAt(0)) {
        StringBuilder text = new StringBuilder();
        // Every cell must hold text, or getStringCellValue throws. Cells are joined with "|", so
        // an empty status cell shows as "||".
        for (Cell cell : row) text.append(text.length() == 0 ? "" : "|").append(cell.getStringCellValue());
        cells.add(text.toString());
      }
    }
    // Only the last three rows are compared, so rows above the header are ignored. "nosuchfield"
    // yields no column, and the main column is titled Summary.
    assertEquals(List.of("Key|Summary|Status|Summary", "DES-1|Logo||Logo", "DES-2|Colours||Colours"), cells.subList(cells.size() - 3, cells.size()));
    String page = send("GET", "/secure/StructurePrintable.jspa?forestSpec=" + encode(spec) + "&viewSpec=" + encode(view), null).body();
    // The printable page takes the same view; DES-2's row has class d1 and the key in its first
    // cell.
    assertTrue(page.contains("<tr class=\"d1\"><td><div class=\"nobr\">DES-2</div></td>"), page);
  }

  @Test
  void printablePage() throws Exception {
    String spec = startWithTwoIssues();
    String page = send("GET", "/secure/StructurePrintable.jspa?forestSpec=" + encode(spec) + "&viewSpec=" + encode(VIEW), null).body();
    assertTrue(page.contains("<h1 class=\"printable-title\">Plan</h1>"), page);
    assertTrue(page.contains("<tr class=\"d0\"><td><div class=\"nobr\">10100</div></td></tr>"), page);
    assertTrue(page.contains("<tr class=\"d1\"><td><div class=\"nobr\">10101</div></td></tr>"), page);

    // Unlike the Excel servlet, the printable page answers an unknown structure with an error
    // text, not a redirect.
    String unknown = send("GET", "/secure/StructurePrintable.jspa?forestSpec=" + encode("{\"structureId\":999}"), null).body();
    assertTrue(unknown.contains("The printable page could not be made"), unknown);
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private HttpRequest.Builder request(String path) {
    return HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
  }

  private HttpResponse<String> send(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = request(path).header("Accept", "application/json").header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }
}
