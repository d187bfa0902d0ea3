/*
 * Tallies the estimated memory footprint of cached attribute values, keeping a count and a byte
 * total both per attribute spec and per value generation. Each call to count sizes one value once
 * and adds that same size to its attribute bucket and its generation bucket. It also records every
 * class the estimator could not size against the spec whose value contained it. Buckets are
 * created on first sight in plain HashMaps, and the counter has no locking of its own.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.attribute.size.ObjectSizeEstimator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Stream;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;

public class ValueCacheSizeCounter {

    private final Map<AttributeSpec<?>, AttributeInfo> mySizeByAttribute = new HashMap<>();
    private final Map<Integer, GenerationInfo> mySizeByGeneration = new HashMap<>();
    /**
     * Maps each class name the estimator reported as unknown to the specs whose values contained
     * it; adding the same spec twice leaves one entry.
     */
    private final Map<String, Set<AttributeSpec<?>>> myUnknownValueClasses = new HashMap<>();

    /**
     * Returns the live map rather than a copy, so later calls to count show through.
     */
    public Map<String, Set<AttributeSpec<?>>> getUnknownValueClasses() {
        return myUnknownValueClasses;
    }

    /**
     * Summing over generations alone is enough, because each counted value lands in exactly one
     * generation bucket.
     */
    public long getTotalSize() {
        return mySizeByGeneration.values().stream()
            .mapToLong(CacheSizeInfo::getSize)
            .sum();
    }

    public Stream<AttributeInfo> attributes() {
        return mySizeByAttribute.values().stream();
    }

    public Stream<GenerationInfo> generations() {
        return mySizeByGeneration.values().stream();
    }

    public void count(@NotNull AttributeSpec<?> spec, @NotNull CachedValue<?> newValue) {
        AttributeInfo attributeInfo = mySizeByAttribute.computeIfAbsent(spec, AttributeInfo::new);
        GenerationInfo generationInfo = mySizeByGeneration.computeIfAbsent(newValue.getGeneration(), GenerationInfo::new);

        // A fresh set per value, so the loop below ties only this value's unknown classes to spec.
        Set<String> unknownClasses = new HashSet<>();
        long size = ObjectSizeEstimator.estimate(newValue, unknownClasses);

        // Both buckets get the same size: a value estimated at 120 bytes in generation 3 adds 1 to
        // the count and 120 to the size of its attribute entry and of generation 3's entry.
        attributeInfo.countNextObject(size);
        generationInfo.countNextObject(size);

        for (String unknownClass : unknownClasses) {
            myUnknownValueClasses
                .computeIfAbsent(unknownClass, cl -> new CopyOnWriteArraySet<>())
                .add(spec);
        }
    }

    /**
     * Shared running tally: how many values were counted and the sum of their estimated sizes.
     */
    private static abstract class CacheSizeInfo {
        protected int myCount;
        protected long mySize;

        void countNextObject(long size) {
            myCount++;
            mySize += size;
        }

        public int getCount() {
            return myCount;
        }

        public long getSize() {
            return mySize;
        }
    }

    public static class AttributeInfo extends CacheSizeInfo {
        private final AttributeSpec<?> myAttributeSpec;

        public AttributeInfo(AttributeSpec<?> attributeSpec) {
            myAttributeSpec = attributeSpec;
        }

        public AttributeSpec<?> getAttributeSpec() {
            return myAttributeSpec;
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                .append("attributeSpec", myAttributeSpec)
                .append("count", myCount)
                .append("size", mySize)
                .toString();
        }
    }

    public static class GenerationInfo extends CacheSizeInfo {
        private final int myGeneration;

        public GenerationInfo(int generation) {
            myGeneration = generation;
        }

        public int getGeneration() {
            return myGeneration;
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                .append("generation", myGeneration)
                .append("count", myCount)
                .append("size", mySize)
                .toString();
        }
    }
}
