/* Stand-in for the plug-in platform API (no registry serves it): the H2 database's provider, as callers that tell
   the databases apart by the provider's class name see it; its work is the given provider's. */
package net.java.ao.db;

import net.java.ao.DatabaseProvider;
import net.java.ao.Query;
import net.java.ao.schema.TableNameConverter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class H2DatabaseProvider extends DatabaseProvider {
    private final DatabaseProvider myDelegate;

    public H2DatabaseProvider(DatabaseProvider delegate) {
        myDelegate = delegate;
    }

    public Connection getConnection() throws SQLException { return myDelegate.getConnection(); }
    public String withSchema(String tableName) { return myDelegate.withSchema(tableName); }
    public void putNull(PreparedStatement stmt, int index) throws SQLException { myDelegate.putNull(stmt, index); }
    public String processID(String id) { return myDelegate.processID(id); }
    public PreparedStatement preparedStatement(Connection connection, CharSequence sql) throws SQLException {
        return myDelegate.preparedStatement(connection, sql);
    }
    public Object getTypeManager() { return myDelegate.getTypeManager(); }
    public String renderQuery(Query query, TableNameConverter converter, boolean count) { return myDelegate.renderQuery(query, converter, count); }
    public String getSchema() { return myDelegate.getSchema(); }
}
