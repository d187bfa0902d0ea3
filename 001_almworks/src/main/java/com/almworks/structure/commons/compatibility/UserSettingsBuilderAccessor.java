/*
 * Fetches a value by key from a UserSettingsBuilder through its get(String) method, called
 * reflectively so that either Fugue Option return type is accepted. An empty Option is returned to
 * the caller as null.
 */
package com.almworks.structure.commons.compatibility;

import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.sal.api.usersettings.UserSettingsBuilder;

import java.lang.reflect.Method;

public class UserSettingsBuilderAccessor extends OptionSafeInvoker {
  private static StrongLazyReference<Method> GET_METHOD = StrongLazyReference.create(() -> getMethod(UserSettingsBuilder.class, "get", String.class));
  private final UserSettingsBuilder myUserSettingsBuilder;

  public UserSettingsBuilderAccessor(UserSettingsBuilder userSettingsBuilder) {
    myUserSettingsBuilder = userSettingsBuilder;
  }

  public Object get(String key) {
    OptionBridge.Option option = optionSafeInvoke(myUserSettingsBuilder, GET_METHOD.get(), key);
    return option.getOrNull();
  }
}
