package com.almworks.jira.structure.rest.v2;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The group picker over HTTP: a user's own groups that match the query, under the searcher's texts; anonymous refused. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GroupPickerResourceTest extends ServedForestSupport {
  @Test
  void matchingGroupsOfTheUser() throws Exception {
    startLicensed("src/test/resources/group-seed.json", "group-picker");
    String url = "http://localhost:" + launcher.port() + "/rest/structure/2.0/group-picker?query=dev";
    HttpRequest alice = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json")
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8))).build();
    HttpResponse<String> found = HttpClient.newHttpClient().send(alice, HttpResponse.BodyHandlers.ofString());
    assertEquals(200, found.statusCode(), found.body());
    // The footer counts the groups shown against the user's total. The matched part of a name is
    // wrapped in <b>, and a group not matching "dev" must be absent.
    assertTrue(found.body().contains("\"label\":\"Groups\"") && found.body().contains("\"footer\":\"Showing 1 of 2 groups\"")
      && found.body().contains("<b>dev</b>s") && !found.body().contains("testers"), found.body());
    // No Authorization header, so the call is anonymous and must be refused with 403.
    HttpResponse<String> anonymous = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(403, anonymous.statusCode(), anonymous.body());
  }
}
