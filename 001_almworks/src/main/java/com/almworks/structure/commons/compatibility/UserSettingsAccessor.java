/*
 * Reads a string user setting by calling UserSettings.getString(String) reflectively and
 * unwrapping the returned Fugue Option. When the Option is empty the caller's default comes back
 * instead; for example, getString("k", "x") returns "x" in that case.
 */
package com.almworks.structure.commons.compatibility;

import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.sal.api.usersettings.UserSettings;

import java.lang.reflect.Method;

public class UserSettingsAccessor extends OptionSafeInvoker {
  private static StrongLazyReference<Method> GET_STRING_METHOD = StrongLazyReference.create(() -> getMethod(UserSettings.class, "getString", String.class));
  private final UserSettings myUserSettings;

  public UserSettingsAccessor(UserSettings userSettings) {
    myUserSettings = userSettings;
  }

  public String getString(String key, String defaultValue) {
    OptionBridge.Option option = optionSafeInvoke(myUserSettings, GET_STRING_METHOD.get(), key);
    return (String )option.getOrElse(defaultValue);
  }
}
