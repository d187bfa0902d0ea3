/*
 * Base for issue grouping functions that use the three-argument constructor, so the inapplicable
 * group stays FieldGrouper.NOT_AN_ISSUE.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract implementation of a grouping function which marks all groups as exclusive.
 */
public abstract class AbstractIssueSingleFunction<V> extends AbstractIssueFunction<V> {
  public AbstractIssueSingleFunction(@Nullable ItemResolver itemResolver, @NotNull ItemIdentity emptyGroup,
      @Nullable IssueIndexReader<V> reader)
  {
    super(itemResolver, emptyGroup, reader);
  }

  /**
   * Marked final so subclasses cannot change the answer, and the group argument is never looked
   * at.
   */
  @Override
  public final boolean isExclusiveGroup(@NotNull ItemIdentity group) {
    return true;
  }
}
