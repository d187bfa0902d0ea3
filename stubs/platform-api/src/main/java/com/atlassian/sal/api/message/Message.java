/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.message;

import java.io.Serializable;

/** A text of an i18n key with arguments. */
public interface Message {
    String getKey();
    Serializable[] getArguments();
}
