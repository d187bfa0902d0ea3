package com.almworks.jira.structure.api.forest;

/**
 * A change of a structure's forest that the older {@code StructureManager.updateForest} runs, giving a result
 * of type T. Its members are added as callers come to need them.
 */
public interface ForestTransaction<T> {
}
