package com.almworks.structure.confluence.helper;

import com.almworks.structure.confluence.WikiHostRunner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The helper's REST (version, pages, spaces) as the tracker's pages add-on calls it. */
class HelperRestTest {
  /**
   * Base path of the helper's REST resources.
   */
  private static final String REST = "/rest/structure-helper/1.0";
  /**
   * One host is shared by both tests, so pages created or moved in one remain for the other.
   */
  private static WikiHostRunner wiki;

  @BeforeAll
  static void start() throws Exception {
    // Started with no application links.
    wiki = new WikiHostRunner("atlassian-plugin.xml", "");
  }

  @AfterAll
  static void stop() throws Exception {
    wiki.close();
  }

  @Test
  void versionSpacesAndPages() throws Exception {
    // The version is readable without a login.
    assertEquals("{\"version\":\"1.0\"}", wiki.get(REST + "/info/version", null).body());

    // spaces bob may see, and one space by key with its home page
    assertEquals("{\"spaces\":[{\"key\":\"DEV\"}]}", wiki.get(REST + "/space?fields=key", "bob").body());
    // With permission=modify alice gets both DEV and OPS, while bob sees only DEV.
    assertEquals("{\"spaces\":[{\"key\":\"DEV\"},{\"key\":\"OPS\"}]}", wiki.get(REST + "/space?permission=modify&fields=key", "alice").body());
    assertEquals("{\"id\":1,\"key\":\"DEV\",\"name\":\"Development\",\"home\":11}", wiki.get(REST + "/space/DEV", "bob").body());
    // A space that bob may not see answers 404, not 403.
    assertEquals(404, wiki.get(REST + "/space/OPS", "bob").statusCode());

    // a page from a template under Home, then which pages bob may see
    HttpResponse<String> created = wiki.post(REST + "/page/create", "alice",
        "{\"title\":\"Minutes\",\"space\":{\"key\":\"DEV\"},\"ancestors\":[{\"id\":11}],\"contentId\":\"5\",\"contentType\":\"template\"}");
    assertEquals(200, created.statusCode(), created.body());
    // The new page id is taken as the body's digits, so the body must contain no other digits.
    String id = created.body().replaceAll("\\D", "");
    // 13, 14 and 999 are dropped because bob cannot see them or they do not exist; the rest keep
    // request order.
    assertEquals("{\"visiblePageIds\":[12," + id + "]}",
        wiki.post(REST + "/page/validateAccess", "bob", "{\"pageIds\":[12,13,14," + id + ",999]}").body());

    // moves: bob may not edit, alice may
    String move = "{\"sourcePageId\":" + id + ",\"targetPageId\":12,\"position\":\"append\"}";
    // Bob may not edit, so the move is refused with 401.
    assertEquals(401, wiki.post(REST + "/page/move", "bob", move).statusCode());
    assertEquals(204, wiki.post(REST + "/page/move", "alice", move).statusCode());
    assertEquals(204, wiki.post(REST + "/page/moveToSpace", "alice", "{\"pageId\":" + id + ",\"spaceKey\":\"OPS\"}").statusCode());
    // Once the page is in OPS, bob can no longer see it.
    assertEquals("{\"visiblePageIds\":[]}", wiki.post(REST + "/page/validateAccess", "bob", "{\"pageIds\":[" + id + "]}").body());
  }

  @Test
  void refusals() throws Exception {
    // An unknown permission value gives 400.
    assertEquals(400, wiki.get(REST + "/space?permission=own", "alice").statusCode());
    HttpResponse<String> badMove = wiki.post(REST + "/page/move", "alice", "{\"sourcePageId\":12,\"targetPageId\":11,\"position\":\"sideways\"}");
    assertEquals(400, badMove.statusCode());
    assertEquals("{\"message\":\"The position must be above, below or append.\"}", badMove.body());
    HttpResponse<String> noParent = wiki.post(REST + "/page/create", "alice", "{\"title\":\"X\",\"space\":{\"key\":\"DEV\"},\"contentId\":\"5\",\"contentType\":\"TEMPLATE\"}");
    // A page with no ancestors fails with 500, not 400.
    assertEquals(500, noParent.statusCode());
    assertTrue(noParent.body().contains("Parent page cannot be empty."), noParent.body());
    HttpResponse<String> badBlueprint = wiki.post(REST + "/page/create", "alice",
        "{\"title\":\"Y\",\"space\":{\"key\":\"DEV\"},\"ancestors\":[{\"id\":11}],\"contentId\":\"nope\",\"contentType\":\"BLUEPRINT\"}");
    // Only the message is checked here, not the status.
    assertTrue(badBlueprint.body().contains("Invalid blueprint id: nope"), badBlueprint.body());
  }
}
