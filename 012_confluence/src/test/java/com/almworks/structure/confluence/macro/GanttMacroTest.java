package com.almworks.structure.confluence.macro;

import com.almworks.structure.confluence.WikiHostRunner;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Gantt macro's settings and the macro in a page ask the linked tracker's Gantt add-on over the application link
 * (a local tracker endpoint that answers only requests signed for a wiki user); the error answers the loader maps.
 */
class GanttMacroTest {
  private static final String REST = "/rest/structure-macro/1.0/ganttmacro";

  @Test
  void settingsAndPageAskTheTracker() throws Exception {
    HttpServer tracker = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    tracker.createContext("/rest/structure-gantt/1.0/ganttmacro/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The ping path gets the install answer. Every other path gets the structures list.
      byte[] body = (path.endsWith("/ping") ? "{\"ganttInstalled\":true,\"ganttVersion\":\"4.0\"}"
        : "{\"structures\":[{\"key\":\"1\",\"value\":\"Plan\"},{\"key\":\"2\",\"value\":\"Roadmap\"}]}").getBytes(StandardCharsets.UTF_8);
      // Requests without the impersonation header get 401. This is what produces the log-in error
      // below.
      if (exchange.getRequestHeaders().getFirst("X-Applinks-Impersonation") == null) {
        exchange.sendResponseHeaders(401, -1);
      } else {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    tracker.start();
    String trackerUrl = "http://localhost:" + tracker.getAddress().getPort();
    // The secret is set before the wiki starts and is cleared in the finally block.
    System.setProperty("applinks.secret", "w2-secret");
    // Two links are configured. Nothing listens on port 1, so "down" always refuses the
    // connection.
    try (WikiHostRunner wiki = new WikiHostRunner("atlassian-plugin.xml", "tracker=" + trackerUrl + ",down=http://localhost:1")) {
      // With alice logged in, the request carries the impersonation header and gets the list.
      JsonNode settings = json(wiki.get(REST + "/settings?link=tracker", "alice").body());
      assertEquals("1 Plan, 2 Roadmap", settings.path("structures").path(0).path("key").asText() + " " + settings.path("structures").path(0).path("value").asText()
        + ", " + settings.path("structures").path(1).path("key").asText() + " " + settings.path("structures").path(1).path("value").asText());

      // nobody logged in: the tracker asks for a log-in; a link the wiki does not have; a tracker that does not answer
      assertEquals("The issue tracker asks to log in, but the application link gives no address to do so.",
        json(wiki.get(REST + "/settings?link=tracker", null).body()).path("error").asText());
      assertEquals("The application link nosuch has been deleted.",
        json(wiki.get(REST + "/additionalsettings?link=nosuch&structureId=1", "alice").body()).path("error").asText());
      // Only a substring is checked, because the rest of the text comes from the JVM's connection
      // exception.
      assertTrue(json(wiki.get(REST + "/settings?link=down", "alice").body()).path("error").asText().contains("Connection refused"));

      // the macro in a page: a frame of the tracker's Gantt gadget
      String page = wiki.get("/pages/viewpage.action?pageId=15", "bob").body();
      // The frame's src is built from the link's address, so it must start with the stub's URL.
      assertTrue(page.contains("src=\"" + trackerUrl + "/secure/GanttExternalGadget.jspa?structureId=1"), page);
    } finally {
      System.clearProperty("applinks.secret");
      tracker.stop(0);
    }
  }

  private static JsonNode json(String body) throws Exception {
    return new ObjectMapper().readTree(body);
  }
}
