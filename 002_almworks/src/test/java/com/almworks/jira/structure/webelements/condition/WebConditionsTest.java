package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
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

import com.almworks.structure.compat.util.AttachmentConfigBridge;
import launcher.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Structure menu's and the issue page's web items on the host's location pages, as their conditions decide;
 * the host-version twins of the module types and bridges, as the host's version picks them.
 */
class WebConditionsTest {
  @TempDir
  Path home;

  private Launcher launcher;

  /**
   * Sends with Basic auth whose password equals the user name. A null user sends no Authorization
   * header, so the request is anonymous. Only the body comes back, and the status is not checked.
   */
  private String send(String user, String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + path))
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
    if (user != null)
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
  }

  @Test
  void menuFollowsLicenceUserAndFavourites() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    // Port 0 leaves the choice of port to the launcher, and every request reads it back through
    // launcher.port().
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      // no licence: no menu
      assertFalse(send("alice", "GET", "/launcher/location/system.top.navigation.bar", null).contains("structure-top-link"));

      licences.setLicense(StructureResourceTest.licence());
      // The licence is set first and the caches cleared after, so that the next request does not
      // reuse the no-licence answer from the first check.
      launcher.plugins().getPlugin("com.almworks.jira.structure").component(StructureLicenseManagerImpl.class).clearCaches();
      assertTrue(send("alice", "GET", "/launcher/location/system.top.navigation.bar", null).contains("id=\"structure-top-link\""));
      // Even with a licence, an anonymous request gets no menu.
      assertFalse(send(null, "GET", "/launcher/location/system.top.navigation.bar", null).contains("structure-top-link"));

      String menu = "/launcher/location/structure-top-link/structure-menu-section";
      String items = send("alice", "GET", menu, null);
      assertTrue(items.contains("id=\"structure-menu-create\""), items);
      // The favourites item shows only once the user has a favourite structure, and alice has none
      // yet.
      assertFalse(items.contains("structure-menu-favorites"), items);

      // the issue page's operation: only with a structure to add to, and only on an issue's page
      String operations = "/launcher/location/operations-top-level";
      assertFalse(send("alice", "GET", operations + "?issueKey=DES-1", null).contains("structure-issue-add"));
      // Creating a structure is what makes the issue operation appear on the next request.
      String created = send("alice", "POST", "/rest/structure/2.0/structure", "{\"name\":\"Mine\"}");
      assertTrue(send("alice", "GET", operations + "?issueKey=DES-1", null).contains("id=\"structure-issue-add\""));
      assertFalse(send("alice", "GET", operations, null).contains("structure-issue-add"));

      // Keeps only the digits after a leading {"id":, so {"id":42,"name":"Mine"} gives 42. A body
      // of any other shape is left whole and the PUT path below goes wrong.
      String id = created.replaceAll("(?s)^\\{\"id\":(\\d+).*", "$1");
      assertEquals("{\"favorite\":true}", send("alice", "PUT", "/rest/structure/2.0/structure/" + id + "/favorite", "{\"favorite\":true}"));
      assertTrue(send("alice", "GET", menu, null).contains("id=\"structure-menu-favorites\""));
      // Favourites are per user, so bob still sees no favourites item.
      assertFalse(send("bob", "GET", menu, null).contains("structure-menu-favorites"));
    } finally {
      launcher.stop();
    }
  }

  // a 9.x host (the seed's default) runs 011's J9 twins, a 10.x seed (jira.version) 010's J10 ones, each as its
  // <restrict> keeps it; the generators listed over HTTP have the labels their descriptors read either way
  @Test
  void twinsOfTheHostVersion() throws Exception {
    // Each pair is a seed file and the suffix that the twin classes' simple names must end with.
    for (String[] host : new String[][] {{"seed.json", "J9"}, {"seed-host10.json", "J10"}}) {
      Launcher.Config config = new Launcher.Config();
      config.port = 0;
      config.seed = Paths.get("src/test/resources", host[0]);
      // Each host version gets its own home under the temp directory, so the second start shares
      // no data with the first.
      config.home = home.resolve(host[1]);
      config.plugins.add(Paths.get("target/classes"));
      launcher = Launcher.start(config);
      try {
        assertEquals("FilterDescriptor" + host[1], launcher.plugins().getPluginModule("com.almworks.jira.structure:filter-item").getClass().getSimpleName());
        assertEquals("AttachmentConfigBridge" + host[1],
          launcher.plugins().getPlugin("com.almworks.jira.structure").component(AttachmentConfigBridge.class).getClass().getSimpleName());
        String generators = send("alice", "GET", "/rest/structure/2.0/generator", null);
        assertTrue(generators.contains("\"module\":\"com.almworks.jira.structure:filter-item\",\"label\":\"Item\""), generators);
      } finally {
        launcher.stop();
      }
    }
  }
}
