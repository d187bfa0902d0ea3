/*
 * Applies a stored effect that sets a cascading-select custom field to a single option. The
 * superclass resolves the option item through the type key and reports the no-option error key.
 * setFieldValue writes parent and child entries into the input parameters. valueEquals compares
 * the target option with the field's stored map. createUndo captures the field's current option.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CascadeCustomFieldEffectProvider extends ItemTypeResolvingEffectProvider<CascadingSelectCFType, Option> {
  public CascadeCustomFieldEffectProvider(ItemResolver itemResolver, IssueService issueService,
    CustomFieldManager customFieldManager)
  {
    super(itemResolver, issueService, customFieldManager, CascadingSelectCFType.class, Option.class, "com.almworks.jira.structure:type-cf-option", "s.ext.effect.error.no-option");
  }

  @Override
  protected void setFieldValue(@NotNull IssueInputParameters iip, @NotNull CustomField customField, @NotNull Option option) {
    // A top-level option is written alone under the field id. For a child option, the parent goes
    // under the field id and the child under the id plus ":1". For example, child 20 under parent
    // 10 gives id=["10"] and id:1=["20"].
    final Option parent = option.getParentOption();
    if (parent == null) {
      iip.addCustomFieldValue(customField.getId(), new String[]{La.stringValue().la(option.getOptionId())});
    } else {
      iip.addCustomFieldValue(customField.getId(), new String[]{La.stringValue().la(parent.getOptionId())});
      iip.addCustomFieldValue(customField.getId() + ":1", new String[]{La.stringValue().la(option.getOptionId())});
    }
  }

  @Override
  protected StoredEffect createUndo(@NotNull Issue issue, @NotNull CustomField customField, ResolvedParameters rp) {
    // The option read before the change becomes the value the undo effect restores.
    final Option oldValue = CustomFieldAccessors.cascadeOptionAccessor(customField).la(issue);
    return CoreEffects.setCascadeCustomField(issue, customField, oldValue);
  }

  @Override
  protected boolean valueEquals(Option value, Object oldValue, ResolvedParameters rp) {
    // A null target and a null stored value count as equal, so nothing is written.
    if (oldValue == null && value == null)
      return true;
    // The stored value is a map holding the parent under PARENT_KEY and the child under "1". It
    // matches when both the child and its parent agree, or when the map's parent entry equals the
    // value itself and the map holds no child, as with a top-level option.
    if (oldValue instanceof Map) {
      final Map<?,?> map = (Map<?, ?>) oldValue;
      return valueEquals(value, map.get("1"), Option::getOptionId) &&
        valueEquals(value.getParentOption(), map.get(CascadingSelectCFType.PARENT_KEY), Option::getOptionId)
        || valueEquals(value, map.get(CascadingSelectCFType.PARENT_KEY), Option::getOptionId) && map.get("1") == null;
    } else {
      // Any stored value that is not a Map counts as different, including a null one when the
      // target is set, so the update goes ahead.
      return false;
    }
  }

  @Override
  @NotNull
  protected String describeItemValue(@NotNull Option option) {
    // Options are described by their display text, not their id.
    return option.getValue();
  }
}
