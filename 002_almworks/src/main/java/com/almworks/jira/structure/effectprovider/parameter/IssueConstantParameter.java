/*
 * Generic parameter for Jira issue constants. The string-id lookup and the error key are supplied
 * at construction, so one class can serve any constant type. Resolution goes through the base
 * getSingleParameterObject, and the description uses the translated constant name.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.IssueConstant;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class IssueConstantParameter<T extends IssueConstant> extends AbstractParameter<T> {
  private final String myErrorKey;
  private final Function<String, T> myResolve;

  public IssueConstantParameter(
    String key,
    String errorKey,
    Function<String, T> resolve
  )
  {
    super(key);
    myErrorKey = errorKey;
    myResolve = resolve;
  }

  @Override
  public String describeExistingValue(@NotNull T value) {
    return value.getNameTranslation();
  }

  @Override
  public Response<T> resolve(StoredEffect currentEffect) {
    return getSingleParameterObject(currentEffect, myErrorKey, myResolve);
  }
}
