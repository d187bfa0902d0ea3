package com.almworks.jira.structure.extension;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.issuelink.IssueLinksBulkSource;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Issues linked to other issues by links of given types, in one direction, as issue extenders and the issue cloner
 * read them: the linked issues that the current user may see, in the project scope, and not ignorable.
 */
public class IssueLinksUtil {
  private IssueLinksUtil() {}

  /** {@link #collectMatchingLinkedIssues(LongSizedIterable, List, LinkDirection, boolean, IssueLinksBulkSource, ForestAccessCache, ProjectScopeCache, Function, BiConsumer)} for one link type. */
  @NotNull
  public static LongIterable collectMatchingLinkedIssues(@NotNull LongSizedIterable issueIds, long linkTypeId,
    @NotNull LinkDirection direction, boolean orderBySequence, @NotNull IssueLinksBulkSource linkSource,
    @Nullable ForestAccessCache accessCache, @Nullable ProjectScopeCache scopeCache,
    @Nullable Function<LongSizedIterable, LongSizedIterable> findIgnorable, @Nullable BiConsumer<Long, LongList> consumer)
  {
    return collectMatchingLinkedIssues(issueIds, Collections.singletonList(linkTypeId), direction, orderBySequence,
      linkSource, accessCache, scopeCache, findIgnorable, consumer);
  }

  /**
   * Reads the links of the issues in bulk and gives each issue's matching linked issues (in link sequence order when
   * asked, else as found) to the consumer, an issue without any as an empty list; answers all matching linked issues.
   * The access cache (when given) drops the issues the current user may not see, the scope cache those outside the
   * project scope, and {@code findIgnorable} those that it names.
   */
  @NotNull
  public static LongIterable collectMatchingLinkedIssues(@NotNull LongSizedIterable issueIds, @NotNull List<Long> linkTypeIds,
    @NotNull LinkDirection direction, boolean orderBySequence, @NotNull IssueLinksBulkSource linkSource,
    @Nullable ForestAccessCache accessCache, @Nullable ProjectScopeCache scopeCache,
    @Nullable Function<LongSizedIterable, LongSizedIterable> findIgnorable, @Nullable BiConsumer<Long, LongList> consumer)
  {
    // Linked issue ids per source issue, across all link types. A type's links are appended after
    // the previous type's, so with several types the sequence order holds only within each type.
    LongObjHppcOpenHashMap<LongArray> linked = new LongObjHppcOpenHashMap<>();
    IssueLinksBulkSource.LinkOrdering ordering = orderBySequence ? IssueLinksBulkSource.LinkOrdering.SEQUENCE : IssueLinksBulkSource.LinkOrdering.UNORDERED;
    for (Long linkTypeId : linkTypeIds) {
      linkSource.findLinks(issueIds, linkTypeId, direction, ordering, false, false, (issueId, linkedIssueId, type, linkId) -> {
        LongArray list = linked.get(issueId);
        if (list == null) {
          list = new LongArray();
          linked.put(issueId, list);
        }
        list.add(linkedIssueId);
      });
    }
    LongOpenHashSet result = new LongOpenHashSet();
    // Walks the requested issues rather than the map, so every issue reaches the consumer, even
    // one without links.
    for (com.almworks.integers.LongIterator it : issueIds) {
      long issueId = it.value();
      LongArray list = linked.get(issueId);
      // Issues without links get the shared LongList.EMPTY. Others get their list from the map,
      // which filter may change in place.
      LongList matching = list == null ? LongList.EMPTY : filter(list, accessCache, scopeCache, findIgnorable);
      // The result is a set, so an issue linked from several issues is answered once, in no set
      // order.
      result.addAll(matching);
      if (consumer != null) {
        consumer.accept(issueId, matching);
      }
    }
    return result;
  }

  /**
   * The matching issues linked to one issue, read through the host's link manager: in link sequence order when
   * asked, else by link id.
   */
  @NotNull
  public static LongList collectMatchingLinkedIssues(long issueId, long linkTypeId, @NotNull LinkDirection direction,
    @Nullable Function<LongSizedIterable, LongSizedIterable> findIgnorable, boolean orderBySequence,
    @NotNull IssueLinkManager linkManager, @Nullable ForestAccessCache accessCache, @Nullable ProjectScopeCache scopeCache,
    @NotNull StructurePluginHelper helper)
  {
    // Copied so that the removal and sort below do not touch the host's list.
    List<IssueLink> links = new ArrayList<>(direction == LinkDirection.OUTWARD ? linkManager.getOutwardLinks(issueId) : linkManager.getInwardLinks(issueId));
    // The null check must come first: comparing the Long with a long unboxes it. Links without a
    // type id are dropped.
    links.removeIf(link -> link.getLinkTypeId() == null || link.getLinkTypeId() != linkTypeId);
    // Links without a sequence or without an id sort last.
    links.sort(orderBySequence ? Comparator.comparing(IssueLink::getSequence, Comparator.nullsLast(Comparator.naturalOrder()))
      : Comparator.comparing(IssueLink::getId, Comparator.nullsLast(Comparator.naturalOrder())));
    LongArray list = new LongArray();
    for (IssueLink link : links) {
      Long other = direction == LinkDirection.OUTWARD ? link.getDestinationId() : link.getSourceId();
      // Null, zero and negative ids are skipped.
      if (other != null && other > 0) {
        list.add(other);
      }
    }
    return filter(list, accessCache, scopeCache, findIgnorable);
  }

  /**
   * Keeps the list's order. Visibility is checked for the current user, with the security override
   * as StructureAuth reports it; then scope is checked; findIgnorable sees only what is left. The
   * given list may be changed in place. It is returned, unless a scope cache replaces it with a
   * new list.
   */
  @NotNull
  private static LongArray filter(@NotNull LongArray issues, @Nullable ForestAccessCache accessCache,
    @Nullable ProjectScopeCache scopeCache, @Nullable Function<LongSizedIterable, LongSizedIterable> findIgnorable)
  {
    // An empty list skips the access cache call.
    if (accessCache != null && !issues.isEmpty()) {
      LongArray invisible = new LongArray();
      accessCache.collectInvisibleIssues(issues, StructureAuth.getUser(), StructureAuth.isSecurityOverridden(), Util.asLongCollector(invisible::add));
      issues.removeAll(invisible);
    }
    if (scopeCache != null) {
      LongArray inScope = new LongArray(issues.size());
      for (com.almworks.integers.LongIterator it : issues) {
        if (scopeCache.isIssueInScope(it.value())) {
          inScope.add(it.value());
        }
      }
      issues = inScope;
    }
    // An empty list is not passed to findIgnorable.
    if (findIgnorable != null && !issues.isEmpty()) {
      issues.removeAll(findIgnorable.apply(issues));
    }
    return issues;
  }
}
