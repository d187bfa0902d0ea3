package com.almworks.jira.structure.anonymize;

import com.almworks.jira.structure.rest.v2.StructureResourceTest;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.anonymize.AffectedEntity;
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
import java.util.List;

import launcher.Launcher;
import launcher.jira.HostUserAnonymization;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The host anonymises a user; the plug-in lists and removes the user's favourite structures. */
class UserAnonymizationTest {
  @TempDir
  Path home;

  private Launcher launcher;

  /**
   * Sends the request as alice and returns only the body. The status code is never checked, so
   * failures show up in the comparisons of bodies.
   */
  private String send(String method, String path, String json) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port() + "/rest/structure/2.0" + path))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/json")
      .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
  }

  @Test
  void anonymisedUserLosesFavourites() throws Exception {
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    licences.setLicense(StructureResourceTest.licence());
    Launcher.Config config = new Launcher.Config();
    config.services.register(PluginLicenseManager.class, licences);
    // Port 0 lets the launcher pick the port. Requests read it back from launcher.port().
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    launcher = Launcher.start(config);
    try {
      // Keeps the digits after a leading {"id": in the body. A body of any other shape comes back
      // unchanged, and the paths built from it then fail.
      String id = send("POST", "/structure", "{\"name\":\"Mine\"}").replaceAll("(?s)^\\{\"id\":(\\d+).*", "$1");
      assertEquals("{\"favorite\":true}", send("PUT", "/structure/" + id + "/favorite", "{\"favorite\":true}"));

      HostUserAnonymization anonymization = launcher.host().get(HostUserAnonymization.class);
      // A user with no favourites yields no entry at all, not an entry with zero occurrences.
      assertTrue(anonymization.affectedByRemoval("nobody").isEmpty());
      List<AffectedEntity> affected = anonymization.affectedByRemoval("alice");
      assertEquals(1, affected.size());
      assertEquals("s.anonymize.favorite-structures.description", affected.get(0).getDescriptionKey());
      // Exactly the one structure marked as a favourite above.
      assertEquals(1L, affected.get(0).getNumberOfOccurrences());

      for (ServiceResult result : anonymization.removeData("alice"))
        assertTrue(result.isValid());
      // After removal the favourite reads false. The empty second listing shows that nothing is
      // left to remove.
      assertEquals("{\"favorite\":false}", send("GET", "/structure/" + id + "/favorite", null));
      assertTrue(anonymization.affectedByRemoval("alice").isEmpty());
    } finally {
      // Runs whether or not an assertion failed, so the launcher never outlives the test.
      launcher.stop();
    }
  }
}
