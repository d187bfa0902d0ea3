package com.almworks.jira.structure.extension.attribute.progress;

/**
 * The value of an issue's progress attribute. The progress attribute's loader is not among the parts; only
 * {@code attribute.size.ObjectSizeEstimator} names this class (to size such values in the value cache).
 */
public class IssueProgressData {
}
