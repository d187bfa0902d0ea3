/*
 * Resolves a group name stored under its key to a Crowd Group by asking the ItemResolver for the
 * group's core item identity. A missing or blank name resolves to null. A name that matches no
 * group gives an error naming it. The description is the group name.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Response;
import com.atlassian.crowd.embedded.api.Group;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class GroupParameter extends AbstractParameter<Group> {
  private final ItemResolver myItemResolver;

  public GroupParameter(ItemResolver itemResolver, String key) {
    super(key);

    myItemResolver = itemResolver;
  }

  @Override
  public Response<Group> resolve(StoredEffect currentEffect) {
    String value = StructureUtil.getSingleParameter(currentEffect.getParameters(), myKey);
    // isBlank also treats whitespace-only names such as " " as absent, so they never reach the
    // resolver.
    if (value == null || StringUtils.isBlank(value)) {
      return Response.value(null);
    }
    Group group = myItemResolver.resolveItem(CoreIdentities.group(value), Group.class);
    if (group == null) {
      return Response.error("s.ext.effect.error.no-group", value);
    }

    return Response.value(group);
  }

  @Override
  public String describeExistingValue(@NotNull Group value) {
    return value.getName();
  }
}
