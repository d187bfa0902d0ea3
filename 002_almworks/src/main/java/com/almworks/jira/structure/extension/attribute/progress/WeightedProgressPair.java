package com.almworks.jira.structure.extension.attribute.progress;

/**
 * The value of the aggregated (weighted) progress attribute. Its loader is not among the parts; only
 * {@code attribute.size.ObjectSizeEstimator} names this class (to size such values in the value cache).
 */
public class WeightedProgressPair {
}
