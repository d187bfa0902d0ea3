/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.activeobjects.spi;

/** The kinds of database that the data lives in. */
public enum DatabaseType {
    H2, HSQL, MYSQL, ORACLE, POSTGRESQL, MS_SQL, UNKNOWN
}
