package com.almworks.structure.pages;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.row.DummyRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.pages.settings.IntegrationSettingsManagerImpl;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import standin.applinks.HttpApplicationLinkService;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The add-on against the wiki host stand-in running the wiki helper plug-in (012), over an application link
 * to localhost. The wiki's seed: space DEV (anyone may view and edit) with Home (21) over Plans (22), Notes (23)
 * and Secrets (24, alice only).
 */
class WikiPagesTest {
  /**
   * One wiki for the whole class: pages created or moved by one test are still there for the
   * others.
   */
  private static TestWiki ourWiki;
  private static PageManagerImpl ourPages;
  private static IntegrationSettingsManagerImpl ourSettings;
  private static int ourConfluenceId;
  /** The tracker's current user, whom the link's requests go as. */
  private static volatile String ourUser;

  @BeforeAll
  static void startWiki() throws Exception {
    ourWiki = new TestWiki();
    // Tests switch the user by setting ourUser, and reset it to null in a finally block so later
    // tests run without one.
    ourWiki.links.setUserSource(() -> ourUser);
    ourSettings = new IntegrationSettingsManagerImpl(properties());
    // The settings live in the map behind properties(); this integration's id is part of every
    // page id below.
    ourConfluenceId = ourSettings.add("wiki").getId();
    // The connector goes through the tracker's "wiki" link that TestWiki added.
    ourPages = new PageManagerImpl(ourSettings, new ConfluenceConnector(new ApplicationLinksHelper(ourWiki.links)));
  }

  @AfterAll
  static void stopWiki() throws Exception {
    ourWiki.close();
  }

  private static ConfluencePageId page(long id) {
    return new ConfluencePageId(ourConfluenceId, id);
  }

  @Test
  void pageItemsAreCreatedResolvedCheckedAndRenamed() throws Exception {
    ConfluencePageItemType type = new ConfluencePageItemType(helper(), ourPages);
    SimpleErrorCollection errors = new SimpleErrorCollection();
    // Created under Home (21), so its only ancestor is 21.
    ItemIdentity created = type.createItem(Map.of("spaceKey", "DEV", "confluenceId", String.valueOf(ourConfluenceId),
      "summary", "Minutes", "parentId", "21"), errors);
    assertFalse(errors.hasAnyErrors(), errors.getErrors().toString());
    ConfluencePageId page = type.accessItem(created);
    assertNotNull(page);
    assertTrue(type.isVisible(page, null));
    ConfluencePageInfo info = ourPages.getPageInfo(page);
    assertEquals("Minutes", info.getTitle());
    assertEquals("DEV", info.getSpaceKey());
    assertEquals(LongArray.create(21), info.getAncestors());

    // The same collection is reused; it was checked empty just before.
    type.updateItem(created, Map.of("summary", "Minutes of Monday"), errors);
    assertFalse(errors.hasAnyErrors(), errors.getErrors().toString());
    assertEquals("Minutes of Monday", ourPages.getPageInfo(page).getTitle());

    // a title the space already has is refused, with the wiki's reason
    type.updateItem(created, Map.of("summary", "Plans"), errors);
    assertEquals("s.ext.it.page.error.title.update.arg", errors.getErrors().get("summary"));
    assertEquals("Minutes of Monday", ourPages.getPageInfo(page).getTitle());

    // from a template of the space (through the wiki's helper); an unknown template is refused
    ItemIdentity fromTemplate = type.createItem(Map.of("spaceKey", "DEV", "confluenceId", String.valueOf(ourConfluenceId),
      "summary", "Retro", "parentId", "21", "contentId", "5", "contentType", "TEMPLATE"), new SimpleErrorCollection());
    assertEquals("Retro", ourPages.getPageInfo(type.accessItem(fromTemplate)).getTitle());
    SimpleErrorCollection refused = new SimpleErrorCollection();
    assertNull(type.createItem(Map.of("spaceKey", "DEV", "confluenceId", String.valueOf(ourConfluenceId),
      "summary", "Retro 2", "parentId", "21", "contentId", "77", "contentType", "TEMPLATE"), refused));
    assertEquals("s.ext.it.page.error.create", refused.getErrors().get("summary"));

    // a page the link may not see, and a page the wiki does not have, are inaccessible
    ItemIdentitySet inaccessible = new ItemIdentitySet();
    // Checked without a user: 22 is open to anyone, 24 is alice's only and 999 does not exist, so
    // both of those are inaccessible.
    type.filterInaccessible(ItemIdentitySet.of(page(22).getItemIdentity(), page(24).getItemIdentity(), page(999).getItemIdentity()),
      null, false, inaccessible);
    assertEquals(ItemIdentitySet.of(page(24).getItemIdentity(), page(999).getItemIdentity()), inaccessible);
    assertNull(ourPages.getPageInfo(page(999)));
  }

  // child pages of a page row; a page moved by drag and drop, only while licensed
  @Test
  void childPagesAreExtendedAndMovedWhileLicensed() throws Exception {
    // An array, so the lambda sees the value when it is flipped later.
    boolean[] licensed = {false};
    // Any other method answers null, which proxy() turns into false for booleans.
    StructureLicenseManager licence = proxy(StructureLicenseManager.class, (name, args) -> name.equals("isLicensed") ? licensed[0] : null);
    ChildPageExtender extender = new ChildPageExtender(ourPages, ourSettings, helper(), licence);
    assertTrue(extender.isAvailable());

    StructureGenerator.Extender.ExtenderFunction function = extender.getExtenderFunction(new HashMap<>(),
      proxy(StructureGenerator.GenerationContext.class, (name, args) -> null));
    List<ItemIdentity> children = new ArrayList<>();
    // A one-element array, so the lambda can return the builder itself for chained calls.
    ItemForestBuilder[] builder = new ItemForestBuilder[1];
    builder[0] = proxy(ItemForestBuilder.class, (name, args) -> {
      if (name.equals("nextRow")) children.add((ItemIdentity) args[0]);
      return builder[0];
    });
    // containsAll, not equals: pages that other tests created under Home may also be listed.
    function.extend(row(21), builder[0]);
    assertTrue(children.containsAll(List.of(page(22).getItemIdentity(), page(23).getItemIdentity())), children.toString());

    // Notes (23) dragged under Plans (22)
    List<ActionEffect> effects = new ArrayList<>();
    ActionHandler.ExtenderActionHandler handler = extender.createActionHandler(new HashMap<>());
    // From under Home to under Plans; none() stands for an empty after or before.
    handler.moveExtension(row(23), position(row(21), none(), none()), position(row(22), none(), none()),
      proxy(StructureGenerator.HandlingContext.class, (name, args) -> {
        if (name.equals("effect")) effects.add((ActionEffect) args[0]);
        // Blocking or yielding would mean the move was refused, so either fails the test with its
        // argument.
        if (name.equals("block") || name.equals("yield")) fail(name + ": " + args[0]);
        return null;
      }));
    assertEquals(1, effects.size());
    List<RunnableE<? extends StructureException>> runnables = new ArrayList<>();
    effects.get(0).apply(proxy(StructureGenerator.EffectContext.class, (name, args) -> {
      // The runnable is the second argument of the context's effect call.
      if (name.equals("effect")) runnables.add((RunnableE<? extends StructureException>) args[1]);
      return null;
    }));

    // The licence is checked when the effect runs, not when it was made: unlicensed, it throws and
    // the page stays under Home.
    StructureException unlicensed = assertThrows(StructureException.class, () -> runnables.get(0).run());
    assertEquals(StructureErrors.LICENSE_PROBLEM, unlicensed.getError());
    assertEquals(LongArray.create(21), ourPages.getPageInfo(page(23)).getAncestors());

    licensed[0] = true;
    // Running the same runnable again once licensed performs the move.
    runnables.get(0).run();
    assertEquals(LongArray.create(21, 22), ourPages.getPageInfo(page(23)).getAncestors());
    assertTrue(ourPages.getPageInfo(page(22)).getChildren().contains(23));

    // a page cannot go under itself: the wiki's refusal comes back as the move's error
    ConfluenceConnectionException e = assertThrows(ConfluenceConnectionException.class,
      () -> ourPages.movePage(page(22), page(22), null, null, page(21), null));
    // The message is the wiki's refusal, so only its presence is checked.
    assertFalse(e.getDisplayMessage().isEmpty());
  }

  // the user channel goes as the tracker's user, signed by the link; a request not signed so is refused
  @Test
  void wikiCallsGoAsTheUser() throws Exception {
    ConfluencePageItemType type = new ConfluencePageItemType(helper(), ourPages);
    ItemIdentitySet items = ItemIdentitySet.of(page(22).getItemIdentity(), page(24).getItemIdentity());
    // Without a user, only alice's page 24 is hidden.
    assertEquals(ItemIdentitySet.of(page(24).getItemIdentity()), inaccessible(type, items));
    ourUser = "alice";
    try {
      assertEquals(new ItemIdentitySet(), inaccessible(type, items));
      // a user the wiki does not know: the wiki refuses, so nothing is accessible
      ourUser = "bob";
      assertEquals(items, inaccessible(type, items));
    } finally {
      // Reset so the remaining tests run without a user.
      ourUser = null;
    }
    HttpURLConnection forged = (HttpURLConnection) new URL(ourWiki.url() + "/rest/api/content/24").openConnection();
    // The header's parts are user, time in milliseconds and signature; one not made with the
    // shared secret gets 401.
    forged.setRequestProperty(HttpApplicationLinkService.IMPERSONATION_HEADER, "alice;" + System.currentTimeMillis() + ";forged");
    assertEquals(401, forged.getResponseCode());
  }

  // the inserters: pages a CQL query finds and the pages recently viewed, as the user sees them
  @Test
  void insertersFindPagesAsTheUser() throws Exception {
    ConfluencePagesInserter cql = new ConfluencePagesInserter(ourPages, ourSettings, helper());
    // Order by title desc: without a user only Plans matches; alice also sees Secrets, which then
    // comes first.
    String query = "space = DEV and (title = Plans or title ~ secret) order by title desc";
    assertEquals(List.of(page(22).getItemIdentity()), insert(cql, Map.of("cql", query)));
    ourUser = "alice";
    try {
      assertEquals(List.of(page(24).getItemIdentity(), page(22).getItemIdentity()), insert(cql, Map.of("cql", query)));
      // The limit keeps the first rows in query order.
      assertEquals(List.of(page(24).getItemIdentity()), insert(cql, Map.of("cql", query, "limit", 1)));
      // a query the wiki cannot read inserts nothing
      assertEquals(List.of(), insert(cql, Map.of("cql", "title ==")));

      // Views 22, 21, 22, 23 give recent pages 23, 22, 21, newest first with each page once; a
      // limit of 2 keeps 23 and 22.
      for (long id : new long[] {22, 21, 22, 23}) {
        HttpURLConnection view = (HttpURLConnection) new URL(ourWiki.url() + "/pages/viewpage.action?pageId=" + id).openConnection();
        view.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pw".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, view.getResponseCode());
      }
      RecentPagesInserter recent = new RecentPagesInserter(ourPages, ourSettings, helper());
      assertEquals(List.of(page(23).getItemIdentity(), page(22).getItemIdentity()), insert(recent, Map.of("cql", "", "limit", 2)));
    } finally {
      ourUser = null;
    }
    // Without a user and with no parameters, nothing is inserted.
    assertEquals(List.of(), insert(new RecentPagesInserter(ourPages, ourSettings, helper()), Map.of()));
  }

  private static ItemIdentitySet inaccessible(ConfluencePageItemType type, ItemIdentitySet items) {
    ItemIdentitySet inaccessible = new ItemIdentitySet();
    type.filterInaccessible(items, null, false, inaccessible);
    return inaccessible;
  }

  /**
   * Collects the identities handed to nextRow, in order.
   */
  private static List<ItemIdentity> insert(StructureGenerator.Inserter inserter, Map<String, Object> parameters) {
    List<ItemIdentity> rows = new ArrayList<>();
    ItemForestBuilder[] builder = new ItemForestBuilder[1];
    builder[0] = proxy(ItemForestBuilder.class, (name, args) -> {
      if (name.equals("nextRow")) rows.add((ItemIdentity) args[0]);
      return builder[0];
    });
    inserter.createFragment(new HashMap<>(parameters), proxy(StructureGenerator.GenerationContext.class, (name, args) -> null), builder[0]);
    return rows;
  }

  private static StructureRow row(long pageId) {
    // The row id equals the page id.
    return new DummyRow(pageId, page(pageId).getItemIdentity(), 0, null);
  }

  private static StructureRow none() {
    // A folder row with id 0, used where a position has no row after or before.
    return new DummyRow(0, ItemIdentity.longId("com.almworks.jira.structure:type-folder", 1), 0, null);
  }

  private static StructurePosition position(StructureRow under, StructureRow after, StructureRow before) {
    // Any method other than getUnder and getAfter answers the before row.
    return proxy(StructurePosition.class, (name, args) -> name.equals("getUnder") ? under : name.equals("getAfter") ? after : before);
  }

  /** Texts are their keys. */
  static StructurePluginHelper helper() {
    // getText returns its first argument, so messages are their keys.
    I18nHelper i18n = proxy(I18nHelper.class, (name, args) -> name.equals("getText") ? args[0] : null);
    return proxy(StructurePluginHelper.class, (name, args) -> name.equals("getI18n") ? i18n : null);
  }

  static ApplicationProperties properties() {
    Map<String, String> values = new HashMap<>();
    return proxy(ApplicationProperties.class, (name, args) -> {
      // Setters store into the map; getters with arguments read it; anything else answers null.
      if (name.startsWith("set")) return values.put((String) args[0], (String) args[1]);
      return name.startsWith("get") && args != null ? values.get(args[0]) : null;
    });
  }

  @SuppressWarnings("unchecked")
  static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
      Object r = answer.apply(method.getName(), args);
      // A null for a primitive boolean would throw on unboxing, so it becomes false. Other
      // primitive returns need a non-null answer.
      if (r == null && method.getReturnType() == boolean.class) return false;
      // Void methods return null whatever the answer gives.
      return method.getReturnType() == void.class ? null : r;
    });
  }
}
