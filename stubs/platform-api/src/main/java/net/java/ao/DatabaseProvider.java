/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package net.java.ao;

public abstract class DatabaseProvider {
    public abstract java.sql.Connection getConnection() throws java.sql.SQLException;
    public abstract String withSchema(String tableName);
    public abstract void putNull(java.sql.PreparedStatement stmt, int index) throws java.sql.SQLException;
    public abstract String processID(String id);
    public abstract java.sql.PreparedStatement preparedStatement(java.sql.Connection connection, CharSequence sql) throws java.sql.SQLException;
    public abstract Object getTypeManager();
    public abstract String renderQuery(Query query, net.java.ao.schema.TableNameConverter converter, boolean count);
    public abstract String getSchema();
}
