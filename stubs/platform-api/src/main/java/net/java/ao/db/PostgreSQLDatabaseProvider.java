/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package net.java.ao.db;

public abstract class PostgreSQLDatabaseProvider extends net.java.ao.DatabaseProvider {
}
