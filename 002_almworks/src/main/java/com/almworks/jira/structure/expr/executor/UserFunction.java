package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.EntityExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A property of a user (name, display name, e-mail...). The value is a user item, or the text of a user key or name;
 * on an array, each element. Anything else, or an unknown user, gives undefined.
 */
class UserFunction extends SingleParameterMonadicFunction {
  private final UserManager myUserManager;
  private final Function<ApplicationUser, ExprValue> myFunction;
  @Nullable
  private final ExprNuance.Dependency myDependency;

  UserFunction(UserManager userManager, Function<ApplicationUser, ExprValue> function) {
    this(userManager, function, null);
  }

  UserFunction(UserManager userManager, Function<ApplicationUser, ExprValue> function,
    @Nullable ExprNuance.Dependency dependency)
  {
    myUserManager = userManager;
    myFunction = function;
    myDependency = dependency;
  }

  @Override
  public ExprValue applyToSingleValue(ExprValue value, Void parameter, ExprFunctionSupport functionSupport) {
    ApplicationUser user = null;
    if (value instanceof EntityExprValue) {
      ItemIdentity id = ((EntityExprValue) value).getItemIdentity();
      if (CoreIdentities.isUser(id)) user = myUserManager.getUserByKey(id.getStringId());
    } else if (!value.isUndefined()) {
      String text = functionSupport.getStringValueInternal(value);
      if (text != null) {
        user = myUserManager.getUserByKey(text);
        if (user == null) user = myUserManager.getUserByName(text);
      }
    }
    return user == null ? SpecialExprValue.UNDEFINED : myFunction.apply(user);
  }

  @Override
  public void collectNuance(@NotNull ExprNuanceCollector nuance) {
    if (myDependency != null) nuance.dependsOn(myDependency);
  }
}
