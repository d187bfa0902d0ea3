/*
 * Turns a JSON resources query into a two-row skeleton of transient generators: a resources
 * inserter, followed by a sorter that orders its rows. The query's fields are read into
 * Parameters, whose JSON names are the same keys that ResourcesInserter reads from its parameter
 * map. When no forest spec can be derived, nothing is added.
 */
package com.almworks.structure.gantt.resources;

import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.SQuerySkeletonFactory;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ResourcesSkeletonFactory implements SQuerySkeletonFactory {
    /**
     * Module key of the generator that ResourcesInserter implements.
     */
    private static final String RESOURCES_INSERTER = "com.almworks.structure.gantt:inserter-resources";
    /**
     * Sorts by the summary attribute in its ORDER value format.
     */
    private static final Map<String, Object> SORTER_SPEC_PARAMS = ImmutableMap.of(
            "attribute", ImmutableMap.of(
                    "id", "summary",
                    "format", ValueFormat.ORDER.getFormatId()
            )
    );
    private final GeneratorManager myGeneratorManager;

    public ResourcesSkeletonFactory(GeneratorManager generatorManager) {
        myGeneratorManager = generatorManager;
    }

    @Override
    public void createSkeleton(String query, ItemForestBuilder itemForestBuilder) throws StructureException {
        Parameters params = JsonUtil.fromJson(query, Parameters.class);
        // A null spec arises only when the JSON gives no Parameters, and then no rows are added.
        RestForestSpec forestSpec = createForestSpec(params);
        if (forestSpec == null) {
            return;
        }
        long genId = createResourcesInserter(forestSpec, params.insecure, params.ganttId);
        long sorterId = createResourcesSorter();
        // The inserter row comes before the sorter row, in that order.
        itemForestBuilder.nextRow(CoreIdentities.generator(genId));
        itemForestBuilder.nextRow(CoreIdentities.generator(sorterId));
    }

    private long createResourcesInserter(RestForestSpec forestSpec, boolean insecure, Long ganttId) throws StructureException {
        // Each call creates a new transient generator, so every skeleton gets its own inserter
        // with its own parameter map.
        return myGeneratorManager.createTransientGenerator(RESOURCES_INSERTER, ImmutableMap.of(
                ResourcesInserter.FOREST_SPEC, forestSpec,
                ResourcesInserter.INSECURE, insecure,
                ResourcesInserter.GANTT_ID, GanttUtils.longToString(ganttId)));
    }

    private long createResourcesSorter() throws StructureException {
        return myGeneratorManager.createTransientGenerator("com.almworks.jira.structure:sorter-attribute", SORTER_SPEC_PARAMS);
    }

    @Nullable
    private RestForestSpec createForestSpec(@Nullable Parameters params) {
        if (params == null) {
            return null;
        }
        if (params.forestSpec != null) {
            return params.forestSpec;
        }
        RestForestSpec spec = new RestForestSpec();
        spec.structureId = params.structureId;
        return spec;
    }

    /**
     * Target of JSON binding for the query; ganttId is a boxed Long so an absent id stays null.
     */
    private static class Parameters {
        @JsonProperty(ResourcesInserter.FOREST_SPEC)
        RestForestSpec forestSpec;
        @JsonProperty(ResourcesInserter.STRUCTURE_ID)
        long structureId;
        @JsonProperty(ResourcesInserter.INSECURE)
        boolean insecure;
        @JsonProperty(ResourcesInserter.GANTT_ID)
        Long ganttId;
    }
}
