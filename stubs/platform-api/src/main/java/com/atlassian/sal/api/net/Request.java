/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.net;

public interface Request {
    enum MethodType { GET, POST, PUT, DELETE }
}
