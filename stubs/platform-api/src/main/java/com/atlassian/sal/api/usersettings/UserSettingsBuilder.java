/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.usersettings;

import com.atlassian.fugue.Option;

import java.util.Set;

/** A user's settings being changed: the present keys, a value (read reflectively), a new string value, the result. */
public interface UserSettingsBuilder {
    Set<String> getKeys();
    Option<Object> get(String key);
    UserSettingsBuilder put(String key, String value);
    UserSettings build();
}
