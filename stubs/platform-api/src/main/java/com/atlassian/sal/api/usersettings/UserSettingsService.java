/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.usersettings;

import com.atlassian.sal.api.user.UserKey;
import com.google.common.base.Function;

/** Settings kept per user. */
public interface UserSettingsService {
    UserSettings getUserSettings(UserKey userKey);
    void updateUserSettings(UserKey userKey, Function<UserSettingsBuilder, UserSettings> updateFunction);
}
