/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package net.java.ao;

public interface EntityManager {
    DatabaseProvider getProvider();
    net.java.ao.schema.TableNameConverter getTableNameConverter();
    net.java.ao.schema.FieldNameConverter getFieldNameConverter();
    net.java.ao.schema.NameConverters getNameConverters();
    void migrate(Class<? extends RawEntity<?>>... entities) throws java.sql.SQLException;
    void migrateDestructively(Class<? extends RawEntity<?>>... entities) throws java.sql.SQLException;
}
