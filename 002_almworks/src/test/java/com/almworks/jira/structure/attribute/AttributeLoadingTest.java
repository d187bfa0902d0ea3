package com.almworks.jira.structure.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.settings.ImmutableAttributeSensitivitySettingsBean;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.attribute.process.AttributeProcessRegistry;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTrackerImpl;
import com.almworks.jira.structure.extension.attribute.PrimitivesProvider;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.structure.commons.platform.SyncToolsFactory;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cell values: the attribute service loads values of a forest from the registered providers: item
 * attributes per item (item cache), structural attributes, sums over the hierarchy and formulas per row; an item attribute
 * is calculated again once its item changes, an unknown attribute comes back as an error.
 */
class AttributeLoadingTest {
  @TempDir
  Path home;

  @Test
  void loadsItemStructuralAndAggregateValues() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      // Waits at most 200 × 50 ms = 10 s. The loop ends then whether or not the plug-in is
      // running.
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) Thread.sleep(50);
      ItemTracker itemTracker = plugin.component(ItemTracker.class);
      AttributePerformanceTrackerImpl tracker = new AttributePerformanceTrackerImpl(plugin.component(Pinger.class), null);
      // The support and the service share this registry and tracker.
      AttributeProcessRegistry registry = new AttributeProcessRegistry(tracker);
      // the items are not resolved here: the loaders used read only the items' identities
      ItemResolver resolver = proxy(ItemResolver.class, "toString", "no items");
      AttributeServiceSupport support = new AttributeServiceSupport(itemTracker, resolver, null,
        null, tracker, plugin.component(SyncToolsFactory.class), registry);
      StructureConfiguration configuration = proxy(StructureConfiguration.class, "getAttributeSensitivitySettings",
        ImmutableAttributeSensitivitySettingsBean.DEFAULT);
      BulkStructureAttributeService service = new BulkStructureAttributeService(null, plugin.component(ExtensionService.class),
        null, null, resolver, null, new AttributeLoaderCache(), null, null,
        new AttributeSensitivityManager(configuration), support, registry, tracker);

      // A > (B, C > E), D
      ImmutableItemForest forest = new ItemForestBuilderImpl().nextRow(CoreIdentities.issue(10))
        .nextLevel().nextRow(CoreIdentities.issue(11)).nextRow(CoreIdentities.issue(12))
        .nextLevel().nextRow(CoreIdentities.issue(14)).prevLevel().prevLevel()
        .nextRow(CoreIdentities.issue(13)).build();
      LongList rows = forest.getForest().getRows();
      // Rows come depth-first: E, under C, precedes D at the top level, so the indices are A 0, B
      // 1, C 2, E 3, D 4.
      long a = rows.get(0), b = rows.get(1), c = rows.get(2), e = rows.get(3), d = rows.get(4);
      Map<String, Object> depth = new LinkedHashMap<>();
      depth.put("id", PrimitivesProvider.DEPTH.getId());
      depth.put("format", "number");
      AttributeSpec<Number> sum = new AttributeSpec<>("sum", ValueFormat.NUMBER).withParam("attribute", depth);
      AttributeSpec<String> unknown = new AttributeSpec<>("no-such-attribute", ValueFormat.TEXT);
      // a formula over an attribute (the formula provider): a variable bound to the depth
      AttributeSpec<Number> formula = new AttributeSpec<>("expr", ValueFormat.NUMBER)
        .withParam("formula", "IF(level > 1; level * 10; 0)").withParam("variables", Collections.singletonMap("level", depth));

      RowValues values = StructureAuth.sudo(() -> service.getAttributeValues(forest, rows,
        Arrays.asList(PrimitivesProvider.ITEM_ID, PrimitivesProvider.DEPTH, PrimitivesProvider.COUNT_SUBITEMS, sum, unknown,
          formula)));

      // An item's id comes back in text form, as the kind and the number.
      assertEquals("issue/12", values.get(c, PrimitivesProvider.ITEM_ID));
      // depth counts from 1 at the top level
      assertEquals(3, values.get(e, PrimitivesProvider.DEPTH).intValue());
      assertEquals(1, values.get(d, PrimitivesProvider.DEPTH).intValue());
      // A's subitems are B, C and E, which is 3. Its children alone would be 2, so the count takes
      // the whole subtree.
      assertEquals(3, values.get(a, PrimitivesProvider.COUNT_SUBITEMS).intValue());
      // A row with no subitems gives null, not 0.
      assertNull(values.get(b, PrimitivesProvider.COUNT_SUBITEMS));
      // a row with its subtree: C 2 + E 3; A 1 + B 2 + C 2 + E 3
      assertEquals(5, values.get(c, sum).intValue());
      assertEquals(8, values.get(a, sum).intValue());
      // The unknown attribute comes back as an error value in the result. It does not end the
      // load, and the other values above still arrive.
      assertTrue(values.getValue(a, unknown).isError());
      // E is at depth 3, so 3 * 10 = 30. D is at depth 1, which is not over 1, so it gives 0.
      assertEquals(30, values.get(e, formula).intValue());
      assertEquals(0, values.get(d, formula).intValue());

      // the item cache keeps a value until its item changes
      AttributeSpec<Number> issueId = PrimitivesProvider.ISSUE_ID;
      // A value from the item cache comes back as a CachedValue, which carries its validation
      // sequence.
      CachedValue<?> first = (CachedValue<?>) StructureAuth.sudo(() -> service.getAttributeValues(forest, rows,
        Arrays.asList(issueId))).getLoadedValue(c, issueId);
      CachedValue<?> again = (CachedValue<?>) StructureAuth.sudo(() -> service.getAttributeValues(forest, rows,
        Arrays.asList(issueId))).getLoadedValue(c, issueId);
      assertEquals(12L, first.getValue().getValue());
      // The same sequence shows that the second load reused the cached value instead of
      // calculating it again.
      assertEquals(first.getValidationSequence(), again.getValidationSequence());
      // Issue 12 is row C's item. Recording a change to it invalidates its cached value.
      itemTracker.recordChange(CoreIdentities.issue(12));
      CachedValue<?> changed = (CachedValue<?>) StructureAuth.sudo(() -> service.getAttributeValues(forest, rows,
        Arrays.asList(issueId))).getLoadedValue(c, issueId);
      // A new sequence shows the value was calculated again. The value itself stays 12, because
      // the issue's id does not change.
      assertNotEquals(first.getValidationSequence(), changed.getValidationSequence());
      assertEquals(12L, changed.getValue().getValue());
    } finally {
      launcher.stop();
    }
  }

  /** An interface answering the one method with the value, and every other method with false, null or nothing. */
  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, String method, Object value) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
      if (m.getName().equals(method)) return value;
      return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
    });
  }
}
