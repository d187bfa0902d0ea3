/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package net.java.ao.schema;

public class SchemaGenerator {
    /** The columns of an entity's table as the database provider would create them: one field per getter of the entity interface. */
    public static Object[] parseFields(net.java.ao.DatabaseProvider provider, FieldNameConverter converter, Class<? extends net.java.ao.RawEntity<?>> clazz) {
        java.util.List<Object> fields = new java.util.ArrayList<>();
        for (java.lang.reflect.Method m : clazz.getMethods()) {
            // Only getter names, and the provider goes unused; ActiveObjects' own parseFields also
            // gives each column's type, from the provider.
            if (m.getParameterCount() == 0 && m.getDeclaringClass() != net.java.ao.RawEntity.class && (m.getName().startsWith("get") || m.getName().startsWith("is"))) fields.add(new DDLField(converter.getName(m)));
        }
        return fields.toArray();
    }
    public static class DDLField {
        private final String myName;
        DDLField(String name) { myName = name; }
        public String getName() { return myName; }
    }
}
