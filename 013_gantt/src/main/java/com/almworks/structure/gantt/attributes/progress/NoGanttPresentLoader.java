/*
 * Supplies attribute loaders that return either a forwarded value or a fixed undefined value. The
 * outer generic loader reads another attribute (the request spec) on the same row and re-types it
 * to its own spec. It declares that attribute as its only dependency, so the framework supplies it
 * through the context. The two nested loaders declare no dependencies and return one prebuilt
 * undefined value tagged with a trail identity: one works per row, the other as an aggregate over
 * children. The static factories pair these nested loaders with the three specs declared here.
 */
package com.almworks.structure.gantt.attributes.progress;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AbstractAggregateLoader;
import com.almworks.jira.structure.api.attribute.loader.AbstractForestIndependentAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class NoGanttPresentLoader<T> extends AbstractForestIndependentAttributeLoader<T> {
    public static final AttributeSpec<Object> NO_GANTT_INDEPENDENT_SPEC
            = new AttributeSpec<>("noGantt.independent", ValueFormat.ANY);
    public static final AttributeSpec<Object> NO_GANTT_AGGREGATE_SPEC
            = new AttributeSpec<>("noGantt.aggregate", ValueFormat.ANY);

    public static final AttributeSpec<Object> MISCONFIGURED_PROGRESS_FALLBACK_SPEC
            = new AttributeSpec<>("progress.fallback", ValueFormat.ANY);

    /**
     * Attribute whose value on the same row loadValue returns; it is also the sole declared
     * dependency, which is what makes it available from the context.
     */
    private final AttributeSpec<?> myRequestSpec;

    public NoGanttPresentLoader(AttributeSpec<?> requestSpec, AttributeSpec<T> spec) {
        super(spec);
        myRequestSpec = requestSpec;
    }

    @Override
    public AttributeValue<T> loadValue(StructureRow row, AttributeLoader.Context context) {
        // passes through the value of the requested attribute
        return context.getAttributeValue(myRequestSpec).cast(mySpec);
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
        // SHOULD here, while both nested loaders below use MAY.
        return AttributeCachingStrategy.SHOULD;
    }

    @NotNull
    @Override
    public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
        return Collections.singleton(myRequestSpec);
    }

    /**
     * Each call builds a new loader; its undefined value is created once in the constructor and
     * returned for every row.
     */
    public static NoGanttPresentIndependentLoader noGanttIndependentLoader(ItemIdentity trailIdentity) {
        return new NoGanttPresentIndependentLoader(trailIdentity, NO_GANTT_INDEPENDENT_SPEC);
    }

    public static NoGanttPresentAggregateLoader noGanttAggregateLoader(ItemIdentity trailIdentity) {
        return new NoGanttPresentAggregateLoader(trailIdentity, NO_GANTT_AGGREGATE_SPEC);
    }

    /**
     * Same aggregate loader type as noGanttAggregateLoader, differing only in the spec it is
     * registered under.
     */
    public static NoGanttPresentAggregateLoader misconfiguredProgressAggregateLoader(ItemIdentity trailIdentity) {
        return new NoGanttPresentAggregateLoader(trailIdentity, MISCONFIGURED_PROGRESS_FALLBACK_SPEC);
    }

    public static class NoGanttPresentIndependentLoader extends AbstractForestIndependentAttributeLoader<Object> {
        private final AttributeValue<Object> myUndefinedValue;

        private NoGanttPresentIndependentLoader(ItemIdentity trailIdentity, AttributeSpec<Object> spec) {
            super(spec);
            // Built once and shared, so every loadValue call returns this same undefined instance,
            // tagged with the trail identity.
            myUndefinedValue = AttributeValue.<Object>undefined().withTrail(trailIdentity);
        }

        @NotNull
        @Override
        public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
            // No dependencies, so nothing else has to load first; loadValue ignores both the row
            // and the context.
            return Collections.emptySet();
        }

        @Override
        public AttributeValue<Object> loadValue(StructureRow row, AttributeLoader.Context context) {
            return myUndefinedValue;
        }

        @Override
        public AttributeCachingStrategy getCachingStrategy() {
            return AttributeCachingStrategy.MAY;
        }
    }

    public static class NoGanttPresentAggregateLoader extends AbstractAggregateLoader<Object> {
        private final AttributeValue<Object> myUndefinedValue;

        private NoGanttPresentAggregateLoader(ItemIdentity trailIdentity, AttributeSpec<Object> spec) {
            super(spec);
            myUndefinedValue = AttributeValue.<Object>undefined().withTrail(trailIdentity);
        }

        @NotNull
        @Override
        public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
            return Collections.emptySet();
        }

        /**
         * Children's values are ignored, so any subtree, including one with no children,
         * aggregates to the same undefined value.
         */
        @Override
        public AttributeValue<Object> loadValue(List<AttributeValue<Object>> childrenValues,
                AttributeLoader.AggregateContext<Object> context)
        {
            return myUndefinedValue;
        }

        @Override
        public AttributeCachingStrategy getCachingStrategy() {
            return AttributeCachingStrategy.MAY;
        }
    }
}
