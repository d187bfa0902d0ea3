/*
 * Wraps Structure attribute loaders so that every value they produce is tied to one Gantt chart.
 * Both decorators forward loading to the wrapped loader and add the Gantt and config-slices
 * identities to the trail of a successful value. If the wrapped loader throws a
 * StructureRuntimeException, they return an undefined value whose trail carries the
 * Gantt-attributes identity instead. Dependencies and caching strategy are passed through
 * unchanged, so the wrapped loader's own settings still apply. The two overloaded factory methods
 * choose the decorator from the loader's static type.
 */
package com.almworks.structure.gantt.attributes;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AbstractAggregateLoader;
import com.almworks.jira.structure.api.attribute.loader.AbstractForestIndependentAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.BulkAttributeLoader;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.structure.gantt.GanttIdentities;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static factory methods; the private constructor prevents instances.
 */
public class GanttAwareLoaderFactory {
    private GanttAwareLoaderFactory() {
    }

    /**
     * Overload chosen for forest-independent loaders; the decorator keeps the loader's attribute
     * spec, so it can stand in for the loader under the same spec.
     */
    public static <T> GanttAwareForestIndependentLoaderDecorator<T> get(long ganttId, AttributeLoader.ForestIndependent<T> loader) {
        return new GanttAwareForestIndependentLoaderDecorator<>(ganttId, loader);
    }

    /**
     * Overload chosen for aggregate loaders.
     */
    public static <T> GanttAwareAggregateLoaderDecorator<T> get(long ganttId, AttributeLoader.Aggregate<T> loader) {
        return new GanttAwareAggregateLoaderDecorator<>(ganttId, loader);
    }

    /**
     * Also implements BulkAttributeLoader, so bulk preloading can reach a wrapped loader that
     * supports it.
     */
    public static class GanttAwareForestIndependentLoaderDecorator<T> extends AbstractForestIndependentAttributeLoader<T> implements BulkAttributeLoader {
        private final AttributeLoader.ForestIndependent<T> myLoader;
        private final ItemIdentity myGanttIdentity;
        private final ItemIdentity myConfigSlicesIdentity;
        private final ItemIdentity myGanttAttributesIdentity;

        GanttAwareForestIndependentLoaderDecorator(long ganttId, AttributeLoader.ForestIndependent<T> loader) {
            super(loader.getAttributeSpec());
            // The three identities are built once per decorator from the same Gantt id and then
            // reused for every row.
            myGanttIdentity = GanttIdentities.gantt(ganttId);
            myConfigSlicesIdentity = GanttIdentities.configSlices(ganttId);
            myGanttAttributesIdentity = GanttIdentities.ganttAttributes(ganttId);
            myLoader = loader;
        }

        @Override
        public AttributeValue<T> loadValue(StructureRow item, Context context) {
            AttributeValue<T> v;
            try {
                v = myLoader.loadValue(item, context);
                // The Gantt identity is added to the trail first and the config-slices identity
                // second; the value itself is returned as the wrapped loader produced it.
                return v.withTrail(myGanttIdentity).withTrail(myConfigSlicesIdentity);
            } catch (StructureRuntimeException e) {
                // Only StructureRuntimeException is caught; any other exception still propagates
                // to the caller. The trail here uses the Gantt-attributes identity rather than the
                // two used on success.
                return AttributeValue.<T>undefined().withTrail(myGanttAttributesIdentity);
            }
        }

        @Override
        public boolean isEveryItemTypeSupported() {
            return myLoader.isEveryItemTypeSupported();
        }

        @Override
        public boolean isItemTypeSupported(String itemType) {
            return myLoader.isItemTypeSupported(itemType);
        }

        @Override
        @NotNull
        public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
            return myLoader.getAttributeDependencies();
        }

        @Override
        public AttributeCachingStrategy getCachingStrategy() {
            return myLoader.getCachingStrategy();
        }

        @Override
        public void preload(
            @NotNull LongSet rowIds, @NotNull ItemForest forest, @NotNull AttributeContext context)
            {
            // When the wrapped loader does not support bulk loading, preload does nothing and each
            // row is loaded on its own through loadValue.
            if (myLoader instanceof BulkAttributeLoader) {
                ((BulkAttributeLoader) myLoader).preload(rowIds, forest, context);
            }
        }
    }

    /**
     * Unlike the forest-independent decorator, this one does not override the item-type checks, so
     * the base class behaviour applies.
     */
    public static class GanttAwareAggregateLoaderDecorator<T> extends AbstractAggregateLoader<T> {
        private final AttributeLoader.Aggregate<T> myLoader;
        private final ItemIdentity myGanttIdentity;
        private final ItemIdentity myConfigSlicesIdentity;

        public GanttAwareAggregateLoaderDecorator(long ganttId, AttributeLoader.Aggregate<T> loader) {
            super(loader.getAttributeSpec());
            myGanttIdentity = GanttIdentities.gantt(ganttId);
            myConfigSlicesIdentity = GanttIdentities.configSlices(ganttId);
            myLoader = loader;
        }

        @Override
        public AttributeValue<T> loadValue(List<AttributeValue<T>> list, AggregateContext<T> aggregateContext) {
            AttributeValue<T> v;
            try {
                v = myLoader.loadValue(list, aggregateContext);
                // Same trail order as the forest-independent decorator: the Gantt identity first,
                // then config slices.
                return v.withTrail(myGanttIdentity).withTrail(myConfigSlicesIdentity);
            } catch (StructureRuntimeException e) {
                // The Gantt-attributes identity is not stored in a field here; it is rebuilt on
                // each failure from the long id of the stored Gantt identity.
                return AttributeValue.<T>undefined().withTrail(GanttIdentities.ganttAttributes(myGanttIdentity.getLongId()));
            }
        }

        @Override
        @NotNull
        public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
            return myLoader.getAttributeDependencies();
        }

        @Override
        public AttributeCachingStrategy getCachingStrategy() {
            return myLoader.getCachingStrategy();
        }
    }
}
