package com.almworks.jira.structure.forest;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.forest.action.ForestAction;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.row.RowManagerInternals;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the skeleton of a query forest: a query type that a plug-in's skeleton factory module serves gets that
 * factory's skeleton; the built-in types (jql, text, cql) get a single transient inserter.
 */
class SQuerySkeletonFactoryFacade {
  private final ExtensionService myExtensionService;
  private final RowManagerInternals myRowManager;
  private final SQuerySkeletonFactory myDefaultFactory;

  SQuerySkeletonFactoryFacade(ExtensionService extensionService, GeneratorManager generatorManager, RowManagerInternals rowManager) {
    myExtensionService = extensionService;
    myRowManager = rowManager;
    myDefaultFactory = new SQuerySkeletonFactory(rowManager, generatorManager);
  }

  @NotNull
  ForestSource parseQuery(@NotNull ForestSpec.SQuery sQuery) throws StructureException {
    // Show-recent queries always take the default factory, even when a plug-in serves their type.
    com.almworks.jira.structure.api.forest.SQuerySkeletonFactory factory =
      sQuery.isShowRecent() ? null : myExtensionService.getSQuerySkeletonFactories().get(sQuery.getType());
    if (factory == null) {
      return myDefaultFactory.parseQuery(sQuery, null);
    }
    ItemForestBuilderImpl builder = new ItemForestBuilderImpl();
    // The plug-in's factory fills the builder; its row ids are replaced when the fragment is added
    // below.
    factory.createSkeleton(sQuery.getQuery(), builder);
    // Transient rows, so rows made for this skeleton are not persisted.
    SimpleForestSource skeleton = new SimpleForestSource(myRowManager, true);
    // Under 0, after 0, before 0: the fragment goes at the top level, at the start.
    skeleton.apply(new ForestAction.Add(builder.build(), 0, 0, 0));
    // Wrapped so that the skeleton takes no further actions once built.
    return new ImmutableForestSource(skeleton);
  }
}
