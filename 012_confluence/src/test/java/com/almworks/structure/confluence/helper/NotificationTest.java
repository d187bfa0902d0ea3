package com.almworks.structure.confluence.helper;

import com.almworks.structure.confluence.WikiHostRunner;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A tracker subscribes through its application link; a page moved in the wiki is pushed to it. */
class NotificationTest {
  @Test
  void pageMovePushedToSubscribedTracker() throws Exception {
    BlockingQueue<String> received = new LinkedBlockingQueue<>();
    // Port 0 lets the system pick a free port. Backlog 0 asks for the system default. The real
    // port is read back below.
    HttpServer tracker = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    tracker.createContext("/notify", exchange -> {
      received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // A length of -1 sends the 204 with no body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    tracker.start();
    String trackerUrl = "http://localhost:" + tracker.getAddress().getPort();
    try (WikiHostRunner wiki = new WikiHostRunner("atlassian-plugin.xml", "tracker=" + trackerUrl)) {
      // A subscription whose baseUrl is not the address the link was configured with gets 404.
      // Only the linked tracker's own address is accepted.
      assertEquals(404, wiki.post("/rest/structure-helper/1.0/subscription", null,
          "{\"baseUrl\":\"http://localhost:1/other\",\"callbackUrl\":\"/notify\",\"appLinkId\":\"wiki-link\"}").statusCode());
      assertEquals(200, wiki.post("/rest/structure-helper/1.0/subscription", null,
          "{\"baseUrl\":\"" + trackerUrl + "\",\"callbackUrl\":\"/notify\",\"appLinkId\":\"wiki-link\"}").statusCode());
      assertEquals(204, wiki.post("/rest/structure-helper/1.0/page/move", "alice",
          "{\"sourcePageId\":13,\"targetPageId\":12,\"position\":\"append\"}").statusCode());

      // the moved page, its old and its new parent changed; batches may split them
      Set<Long> changed = new TreeSet<>();
      // The TreeSet drops duplicates, so a page reported in two batches counts once. The loop ends
      // at three distinct ids, or fails after ten quiet seconds.
      while (changed.size() < 3) {
        String notification = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(notification, "no notification reached the tracker; changed so far: " + changed);
        assertTrue(notification.startsWith("POST "), notification);
        // The substring drops the "POST " prefix that the handler put before the body.
        JsonNode json = new ObjectMapper().readTree(notification.substring(5));
        // The sender is the link name from the runner's "tracker=" setting. The receiver is the
        // appLinkId the subscription gave.
        assertEquals("tracker", json.path("senderAppLinkId").asText());
        assertEquals("wiki-link", json.path("receiverAppLinkId").asText());
        json.path("pagesChanged").forEach(id -> changed.add(id.asLong()));
      }
      // The set must match exactly, so any extra page id reported fails here.
      assertEquals(Set.of(11L, 12L, 13L), changed);
    } finally {
      tracker.stop(0);
    }
  }

  @Test
  void failedNotificationResentWithNextChanges() throws Exception {
    BlockingQueue<String> received = new LinkedBlockingQueue<>();
    AtomicInteger calls = new AtomicInteger();
    HttpServer tracker = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    tracker.createContext("/notify", exchange -> {
      received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // Only the first call is answered 503. Every later call gets 204.
      exchange.sendResponseHeaders(calls.getAndIncrement() == 0 ? 503 : 204, -1);
      exchange.close();
    });
    tracker.start();
    String trackerUrl = "http://localhost:" + tracker.getAddress().getPort();
    // The property is set before the wiki starts, and cleared in the finally block so later tests
    // in this JVM see the default.
    System.setProperty("structure.notifications.resendPendingNotificationsInterval", "200");
    try (WikiHostRunner wiki = new WikiHostRunner("atlassian-plugin.xml", "tracker=" + trackerUrl)) {
      wiki.post("/rest/structure-helper/1.0/subscription", null, "{\"baseUrl\":\"" + trackerUrl + "\",\"callbackUrl\":\"/notify\",\"appLinkId\":\"l\"}");
      // the first batch (all visibilities changed at start) is refused; it goes again, with nothing new, after the resend interval
      JsonNode first = new ObjectMapper().readTree(received.poll(10, TimeUnit.SECONDS));
      JsonNode second = new ObjectMapper().readTree(received.poll(10, TimeUnit.SECONDS));
      assertTrue(first.path("isAllVisibilitiesChanged").asBoolean());
      assertTrue(second.path("isAllVisibilitiesChanged").asBoolean());
    } finally {
      System.clearProperty("structure.notifications.resendPendingNotificationsInterval");
      tracker.stop(0);
    }
  }
}
