/*
 * Exposes stored generic item history records as a Structure item type for memo change history
 * groups, so they can be loaded one by one or in bulk, read from expressions and shown as text.
 * Single loads go through the history manager by identity, while bulk loads rebuild each identity
 * from the loaded record's id. Expression fields map onto record properties, and the change list
 * is built through GenericItemHistoryChangesFormatter into an array of struct values. The display
 * text is the record's timestamp formatted in the Jira default locale.
 */
package com.almworks.jira.structure.extension.item.history;

import com.almworks.jira.structure.api.i18n.JiraI18n;
import com.almworks.jira.structure.api.item.BulkAccessibleItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.ExtendedValueExprVisitor;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StructExprValue;
import com.almworks.jira.structure.extension.item.ExprEnabledStructureItemType;
import com.almworks.jira.structure.generic.GenericItemHistoryManager;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.memo.GenericItemHistoryChangesFormatter;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldValueContext;
import com.almworks.jira.structure.util.JiraConfigurationCache;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoChangeHistoryGroupItemType implements StructureItemType<GenericItemHistoryRecord>, ExprEnabledStructureItemType<GenericItemHistoryRecord>,
  BulkAccessibleItemType<GenericItemHistoryRecord>
{
  private final GenericItemHistoryManager myGenericItemHistoryManager;
  private final StructureFieldManager myStructureFieldManager;
  private final DateTimeFormatter myDateTimeFormatter;

  public MemoChangeHistoryGroupItemType(GenericItemHistoryManager genericItemHistoryManager, StructureFieldManager structureFieldManager, DateTimeFormatter dateTimeFormatter) {
    myGenericItemHistoryManager = genericItemHistoryManager;
    myStructureFieldManager = structureFieldManager;
    myDateTimeFormatter = dateTimeFormatter;
  }

  /**
   * Returns null without touching the history manager when the identity is not a memo change
   * history group, so identities of other types are rejected here.
   */
  @Nullable @Override
  public GenericItemHistoryRecord accessItem(@NotNull ItemIdentity itemId) {
    if (!CoreIdentities.isMemoChangeHistoryGroup(itemId))
      return null;
    return myGenericItemHistoryManager.getRecord(itemId);
  }

  /**
   * Results are keyed by an identity rebuilt from each record's own id, not by the identity that
   * was passed in; a record with a null id makes requireNonNull throw a NullPointerException from
   * inside the callback.
   */
  @Override
  public void accessItems(Collection<ItemIdentity> itemIdentities, BiConsumer<ItemIdentity, GenericItemHistoryRecord> consumer) {
    myGenericItemHistoryManager.loadRecords(itemIdentities, record ->
      consumer.accept(CoreIdentities.memoChangeHistoryGroup(Objects.requireNonNull(record.getId())), record));
  }

  /**
   * Every record is visible to every user, including a null (anonymous) user.
   */
  @Override
  public boolean isVisible(@NotNull GenericItemHistoryRecord item, @Nullable ApplicationUser user) {
    return true;
  }

  /**
   * Field names are matched exactly and case-sensitively, with several aliases per property; any
   * other name yields SpecialExprValue.UNDEFINED instead of an error.
   */
  @NotNull @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull GenericItemHistoryRecord item, @NotNull String field, @NotNull ExprFieldContext context) {
    switch (field) {
      case "author":
        return ExprValue.of(CoreIdentities.user(item.getAuthorKey()));
      case "time":
      case "timeperformed":
      case "timestamp":
        return ExprValue.of(item.getTimestamp());
      case "item":
      case "changeditem":
        return ExprValue.of(item.getItemId());
      // The memo aliases return the same changed item id as the item aliases above.
      case "memo":
      case "changedmemo":
        return ExprValue.of(item.getItemId());
      case "changes":
      case "changeitems":
        return formatChanges(item, context);
    }
    return SpecialExprValue.UNDEFINED;
  }

  /**
   * A new formatter is built for each call from the expression context; each change map becomes a
   * struct whose values are converted by ExtendedValueExprVisitor, and the list of these structs
   * is wrapped as an array value.
   */
  private ExprValue formatChanges(@NotNull GenericItemHistoryRecord record, @NotNull ExprFieldContext ctx) {
    GenericItemHistoryChangesFormatter mhcf = new GenericItemHistoryChangesFormatter(myStructureFieldManager, ctx, StructureFieldValueContext.forExprFieldContext(ctx));
    List<ExprValue> changes = mhcf.formatChanges(record, map -> StructExprValue.wrap(Maps.transformValues(map, value -> ExtendedValueExprVisitor.toExprValue(value.get()))));
    return ArrayExprValue.wrap(changes);
  }

  /**
   * Uses the Jira default locale for both the date format and the message text, not the viewing
   * user's locale, and passes the epoch-millisecond timestamp to the formatter as a
   * java.sql.Timestamp.
   */
  @Nullable @Override
  public String getDisplayText(@NotNull GenericItemHistoryRecord item) {
    Locale jiraDefaultLocale = JiraConfigurationCache.getJiraDefaultLocale();
    DateTimeFormatter dailyDateInstance = myDateTimeFormatter.withLocale(jiraDefaultLocale);
    long timestamp = item.getTimestamp();
    return JiraI18n.create(jiraDefaultLocale, null).getText("s.ext.type.change.group.description",
      dailyDateInstance.format(new Timestamp(timestamp)));
  }
}
