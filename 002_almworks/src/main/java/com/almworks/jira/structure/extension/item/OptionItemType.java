/*
 * Exposes custom field options as items keyed by the option's long id, loaded through
 * OptionsManager. Options are visible to everyone, dead checks look each id up and report those
 * that no longer resolve, and expression fields map to the option's value, disabled flag, sequence
 * and parent, with display text built by OptionsUtil.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.util.OptionsUtil;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OptionItemType implements StructureItemType<Option>, BulkAccessCheckingItemType, DeadItemsCheckingItemType,
        ExprEnabledStructureItemType<Option>
{
  private final OptionsManager myOptionsManager;

  public OptionItemType(OptionsManager optionsManager) {
    myOptionsManager = optionsManager;
  }

  @Nullable
  @Override
  public Option accessItem(@NotNull ItemIdentity itemId) {
    // Identities of another type or with a string id return null without touching OptionsManager.
    if ("com.almworks.jira.structure:type-cf-option".equals(itemId.getItemType()) && itemId.isLongId()) {
      return myOptionsManager.findByOptionId(itemId.getLongId());
    }
    return null;
  }

  @Override
  public boolean isVisible(@NotNull Option item, @Nullable ApplicationUser user) {
    return true;
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
    // same as isVisible
  }

  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    // Only long ids of the option type are iterated, so other identities in the set are ignored.
    for (LongIterator it : items.longIds("com.almworks.jira.structure:type-cf-option")) {
      long id = it.value();
      // One lookup per id; an id for which findByOptionId gives null is reported dead, rebuilt as
      // an option-type identity from the id.
      if (myOptionsManager.findByOptionId(id) == null) {
        deadCollector.add(ItemIdentity.longId("com.almworks.jira.structure:type-cf-option", id));
      }
    }
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Option item, @NotNull String field, ExprFieldContext context) {
    switch (field) {
      case "value":
        return ExprValue.of(item.getValue());
      case "isdisabled":
        return ExprValue.of(item.getDisabled());
      case "sequence":
        return ExprValue.of(item.getSequence());
      // A top-level option has no parent and gives undefined; a child option returns the parent's
      // item identity, not its text.
      case "parent": {
        Option option = item.getParentOption();
        if (option == null)
          return SpecialExprValue.UNDEFINED;
        ItemIdentity parentId = CoreIdentities.option(option);
        return ExprValue.of(parentId);
      }
    }
    // Any other field name, including a differently cased one such as "Value", is undefined, since
    // the string switch is case-sensitive.
    return SpecialExprValue.UNDEFINED;
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Option item) {
    return OptionsUtil.buildCascadingText(item);
  }
}
