/*
 * Treats Jira labels as structure items identified only by their name string, with no stored
 * record to look up. accessItem builds a Label from the identity's string id after checking it,
 * every label is visible and none is filtered out as inaccessible, no expression field is defined,
 * and the display text is the name itself.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelParser;
import com.atlassian.jira.user.ApplicationUser;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LabelItemType implements StructureItemType<Label>, BulkAccessCheckingItemType, ExprEnabledStructureItemType<Label> {
  @Override
  public Label accessItem(@NotNull ItemIdentity itemId) {
    // Only string identities of the label type are accepted; a long id or another item type yields
    // null.
    if ("com.almworks.jira.structure:type-label".equals(itemId.getItemType()) && itemId.isStringId()) {
      String name = itemId.getStringId();
      // An empty name, a name LabelParser rejects, or a name of 256 characters each makes
      // accessItem return null.
      if (StringUtils.isNotEmpty(name) && LabelParser.isValidLabelName(name) && name.length() <= 255) {
        // only the label name is known here, so id and issue are left empty
        return new Label(null, null, name);
      }
    }
    return null;
  }

  @Override
  public boolean isVisible(@NotNull Label item, @Nullable ApplicationUser user) {
    return true;
  }

  @Override
  public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Label label, @NotNull String field, ExprFieldContext context) {
    return ExprValue.undefined();
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Label item) {
    return item.getLabel();
  }
}
