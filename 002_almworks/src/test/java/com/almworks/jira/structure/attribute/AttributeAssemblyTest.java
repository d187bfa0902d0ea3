package com.almworks.jira.structure.attribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.settings.ImmutableAttributeSensitivitySettingsBean;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTrackerImpl;
import com.almworks.jira.structure.extension.attribute.PrimitivesProvider;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Assembly: the attribute loaders that the plug-in's providers (modules of its type "attribute-provider")
 * make for a sum over the hierarchy, assembled with their dependencies in calculation order; an unknown attribute
 * is reported as failed without spoiling the others.
 */
class AttributeAssemblyTest {
  @TempDir
  Path home;

  @Test
  void assemblesSumsOverTheHierarchyAndReportsUnknownAttributes() throws Exception {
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
      // Only the sensitivity settings are answered, with the default bean.
      StructureConfiguration configuration = proxy(StructureConfiguration.class, "getAttributeSensitivitySettings",
        ImmutableAttributeSensitivitySettingsBean.DEFAULT);
      AttributeLoaderAssembler assembler = new AttributeLoaderAssembler(plugin.component(ExtensionService.class),
        new AttributePerformanceTrackerImpl(plugin.component(Pinger.class), null),
        new AttributeFormatConversion(null, null, null), new AttributeLoaderCache(), new AttributeSensitivityManager(configuration));

      Map<String, Object> depth = new LinkedHashMap<>();
      depth.put("id", PrimitivesProvider.DEPTH.getId());
      depth.put("format", "number");
      AttributeSpec<Number> sum = new AttributeSpec<>("sum", ValueFormat.NUMBER).withParam("attribute", depth);
      AttributeSpec<Number> distinctSum = sum.withParam("distinct", true);
      AttributeSpec<String> unknown = new AttributeSpec<>("no-such-attribute", ValueFormat.TEXT);

      // The unknown spec sits between the two sums, so a failure in the middle of the list must
      // not keep the later distinct sum from being assembled.
      AttributeLoaderAssembly assembly = assembler.loadAttributes(Arrays.asList(sum, unknown, distinctSum),
        proxy(AttributeLoaderAssemblyContext.class, "getImpliedProviderDependencies", Collections.emptySet()));

      // Only the unknown spec fails. Both sums still get loaders.
      assertEquals(Collections.singleton(unknown), assembly.getFailedAttributeSpecs());
      // Depth and the sums are all forest attributes, so no loader works per item.
      assertFalse(assembly.hasItemAttributes());
      // each attribute comes after the attributes it depends on: depth before the sums, the non-unique items of the
      // hierarchy before the distinct sum
      List<String> order = assembly.getForestAttributes().stream().map(i -> i.getSpec().toString()).collect(Collectors.toList());
      // Depth must be calculated before the sum that reads it.
      assertTrue(order.indexOf(PrimitivesProvider.DEPTH.toString()) < order.indexOf(sum.toString()), order.toString());
      AttributeLoaderInfo<Number> distinct = assembly.getLoaderInfo(distinctSum);
      // The distinct sum depends on the "-non-unique-items" attribute, which the plain sum does
      // not need.
      assertTrue(distinct.getDependencies().stream().anyMatch(d -> d.getSpec().getId().equals("-non-unique-items")));
      for (AttributeLoaderInfo<?> dependency : distinct.getDependencies()) {
        assertTrue(order.indexOf(dependency.getSpec().toString()) < order.indexOf(distinctSum.toString()), order.toString());
      }
      // The plain sum depends on the forest as an aggregate over each row's subtree.
      assertTrue(assembly.getLoaderInfo(sum).getForestDependencies().contains(ForestDependency.AGGREGATE));
      // The distinct sum counts as requested because it was asked for directly, not only reached
      // as a dependency.
      assertTrue(assembly.isAttributeRequested(distinct));
    } finally {
      launcher.stop();
    }
  }

  /** An interface answering the one method with the value, and every other method with false, null or nothing. */
  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, String method, Object value) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
      if (m.getName().equals(method)) return value;
      // Whichever proxied interface asks isLoaderCacheable gets true. Every other boolean method
      // gets false.
      if (m.getName().equals("isLoaderCacheable")) return true;
      // Other results are null. A method returning int or long, hashCode among them, cannot be
      // answered through this proxy, because null cannot be unboxed.
      return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
    });
  }
}
