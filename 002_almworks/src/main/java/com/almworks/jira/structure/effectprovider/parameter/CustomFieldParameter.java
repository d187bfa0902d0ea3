/*
 * Resolves a stored custom field id to a Jira CustomField and accepts it only if its type passes
 * the predicate given at construction. A missing id and an unknown id both give the same no-field
 * error. A field of the wrong type gives an error naming the field and its id. The description is
 * the field name.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class CustomFieldParameter extends AbstractParameter<CustomField> {
  private final CustomFieldManager myCustomFieldManager;
  private final Predicate<CustomFieldType<?, ?>> myCfTypePredicate;

  public CustomFieldParameter(
    CustomFieldManager customFieldManager,
    String key,
    Predicate<CustomFieldType<?, ?>> cfTypePredicate
  ) {
    super(key);

    myCustomFieldManager = customFieldManager;
    myCfTypePredicate = cfTypePredicate;
  }

  @Override
  public Response<CustomField> resolve(StoredEffect currentEffect) {
    String cfIdStr = getSingleParameter(currentEffect);
    // The null check skips the manager lookup when the key is absent; both cases then reach the
    // no-field error below.
    CustomField cf = cfIdStr == null ? null : myCustomFieldManager.getCustomFieldObject(cfIdStr);
    if (cf == null) {
      return Response.error("s.ext.gen.grouper.issuefield.block.custom.no-field");
    }

    CustomFieldType<?, ?> cfType = cf.getCustomFieldType();
    if (!myCfTypePredicate.test(cfType)) {
      return Response.error("s.ext.gen.grouper.issuefield.block.custom.wrong-cf-type", cf.getName(), cf.getId());
    }

    return Response.value(cf);
  }

  @Override
  public String describeExistingValue(@NotNull CustomField value) {
    return value.getName();
  }
}
