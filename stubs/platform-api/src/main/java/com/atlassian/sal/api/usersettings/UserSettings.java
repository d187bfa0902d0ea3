/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.usersettings;

import com.atlassian.fugue.Option;

/** A user's stored settings (read reflectively by the project's accessors). */
public interface UserSettings {
    Option<String> getString(String key);
}
