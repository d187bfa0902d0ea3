/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package net.java.ao.schema;

public interface NameConverters {
    TableNameConverter getTableNameConverter();
    FieldNameConverter getFieldNameConverter();
}
