/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException(Throwable cause) {
        super(cause);
    }

    public PluginParseException(String message) {
        super(message);
    }
    public PluginParseException() {}
    public PluginParseException(String message, Throwable cause) { super(message, cause); }
}
