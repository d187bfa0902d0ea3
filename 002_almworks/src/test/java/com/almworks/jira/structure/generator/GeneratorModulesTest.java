package com.almworks.jira.structure.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.row.ShallowRow;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;
import com.almworks.jira.structure.rest.v2.data.RestStructureGenerator;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bundled generators, found through the plug-in's generator module types, resolved by module key; a
 * generator module that the administrator turns off is unavailable until turned on again.
 */
class GeneratorModulesTest {
  private static final String ITEM_FILTER = "com.almworks.jira.structure:filter-item";
  // the launcher numbers the seed's issues from 10100 in seed order: DES-1, DES-2
  private static final long DES_1 = 10100L;
  private static final long DES_2 = 10101L;

  @TempDir
  Path home;

  /**
   * Turns a module of the plug-in on or off through the host's plug-in manager REST resource,
   * acting as the administrator. Only the HTTP status is returned and the body is discarded. The
   * plug-in and module keys in the path carry a "-key" suffix.
   */
  private static int setModuleEnabled(Launcher launcher, String moduleKey, boolean enabled) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + launcher.port()
        + "/rest/plugins/1.0/com.almworks.jira.structure-key/modules/" + moduleKey + "-key"))
      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
      .header("Content-Type", "application/json")
      .PUT(HttpRequest.BodyPublishers.ofString("{\"enabled\": " + enabled + "}"))
      .build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
  }

  @Test
  void itemFilterKeepsOnlyItsItemAndUnknownKeyIsUnavailable() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) {
        Thread.sleep(50);
      }
      ExtensionService.StructureGenerators generators = plugin.component(ExtensionService.class).getStructureGenerators();

      // The descriptors map is keyed by the full module key, with the plug-in key included.
      GeneratorDescriptor descriptor = generators.getDescriptorsMap().get(ITEM_FILTER);
      assertEquals("Item", descriptor.getLabel());
      assertEquals("structure-filter", descriptor.getModuleTypeKey());
      assertEquals(Integer.valueOf(10), descriptor.getGroup());
      // as the generator list of the REST resources shows it
      RestStructureGenerator listed = RestStructureGenerator.fromDescriptor(descriptor);
      assertEquals(ITEM_FILTER, listed.module);
      assertEquals(RestStructureGenerator.GENERATOR_TYPE_FILTER, listed.type);

      // The item parameter is the identity's string form. The same map is given to resolve and to
      // the filter function.
      Map<String, Object> params = Collections.singletonMap("item", CoreIdentities.issue(DES_2).toString());
      StructureGenerator generator = generators.resolve(ITEM_FILTER, params, null).getGenerator();
      // the item filter reads only its parameters, no generation context
      StructureGenerator.Filter.FilterFunction filter =
        assertInstanceOf(StructureGenerator.Filter.class, generator).getFilterFunction(params, null);
      // The filter keeps a row only when its item is the one named in the parameters, so DES-1 is
      // dropped and DES-2 is kept.
      assertFalse(filter.matches(new ShallowRow(1, CoreIdentities.issue(DES_1), 0)));
      assertTrue(filter.matches(new ShallowRow(2, CoreIdentities.issue(DES_2), 0)));

      // An unknown module key fails with the same UNAVAILABLE_MODULE error as a module turned off
      // below.
      StructureException unknown = assertThrows(StructureException.class,
        () -> generators.resolve("com.almworks.jira.structure:filter-nothing", params, null));
      assertEquals(StructureErrors.UNAVAILABLE_MODULE, unknown.getError());

      // the administrator turns the module off in the host's plug-in manager: the generator is no longer available
      assertEquals(200, setModuleEnabled(launcher, "filter-item", false));
      // The generators are asked for afresh after each toggle instead of reusing the earlier
      // lookup.
      ExtensionService extensions = plugin.component(ExtensionService.class);
      StructureException off = assertThrows(StructureException.class,
        () -> extensions.getStructureGenerators().resolve(ITEM_FILTER, params, null));
      assertEquals(StructureErrors.UNAVAILABLE_MODULE, off.getError());
      // Once turned back on, the same key resolves again, so turning a module off is not
      // permanent.
      assertEquals(200, setModuleEnabled(launcher, "filter-item", true));
      assertInstanceOf(StructureGenerator.Filter.class, extensions.getStructureGenerators().resolve(ITEM_FILTER, params, null).getGenerator());
    } finally {
      launcher.stop();
    }
  }
}
