/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.user;

public interface User {
    String getName();
}
