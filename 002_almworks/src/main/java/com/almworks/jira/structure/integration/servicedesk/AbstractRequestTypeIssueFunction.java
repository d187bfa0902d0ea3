/*
 * Shared base for issue grouping functions that group by service desk request type. It holds the
 * request types keyed by numeric id and the locale used for ordering, and sorts the groups a
 * subclass produces by request type name. Subclasses supply how an issue's value is read and
 * mapped to group identities.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.TotalOrder;
import com.almworks.jira.structure.extension.generator.grouper.AbstractIssueSingleFunction;
import com.almworks.structure.commons.lucene.reader.IssueIndexReader;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRequestTypeIssueFunction<V> extends AbstractIssueSingleFunction<V> {
  /**
   * Request types by their id.
   */
  @NotNull protected final Map<Integer, RequestType> myIdIndex;
  /**
   * Decides the collation used when ordering groups by request type name.
   */
  @NotNull private final Locale myLocale;

  public AbstractRequestTypeIssueFunction(@Nullable ItemResolver itemResolver, @NotNull ItemIdentity empty,
      @NotNull Map<Integer, RequestType> idIndex, @Nullable IssueIndexReader<V> reader, @NotNull Locale locale)
  {
    super(itemResolver, empty, reader);
    myIdIndex = idIndex;
    myLocale = locale;
  }

  /**
   * Group identities are turned back into request types, sorted, then rebuilt as identities, so
   * the returned list has the same members in name order.
   */
  @Override
  protected List<ItemIdentity> sortRegularGroups(@NotNull Set<ItemIdentity> groups) {
    return toSortedRequestTypeStream(groups)
      .map(RequestTypeIdentity::fromRequestType)
      .collect(Collectors.toList());
  }

  // sorts request types by name using the locale's collator
  private Stream<RequestType> toSortedRequestTypeStream(Set<ItemIdentity> identities) {
    // Collator comparison follows the locale's alphabet rules rather than raw character codes.
    TotalOrder order = TotalOrder.withCollatorStringComparison(myLocale, 0);
    // Each identity's long id is narrowed to an int and looked up in myIdIndex, so every group id
    // is expected to be a key there.
    return identities.stream()
      .map(ItemIdentity::getLongId)
      .map(CommonUtil::toInt)
      .map(myIdIndex::get)
      .sorted((a, b) -> order.compare(a.getName(), b.getName()));
  }
}
