/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.text.MessageFormat;

public interface I18nResolver {
    String getText(String key);

    default String getText(String key, Serializable... arguments) {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }
}
