/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.activeobjects.external;

import com.atlassian.activeobjects.spi.DatabaseType;

/** Facts about the database of a plug-in's data. */
public interface ActiveObjectsModuleMetaData {
    DatabaseType getDatabaseType();
}
