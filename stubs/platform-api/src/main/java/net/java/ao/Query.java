/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package net.java.ao;

public class Query {
    private String myWhere;
    private Object[] myWhereParams = new Object[0];
    private String myOrder;
    private String myFields = "*";
    private int myOffset = -1;
    private int myLimit = -1;
    private Class<? extends RawEntity<?>> myTableType;
    private boolean myDistinct;
    private final java.util.Map<Class<?>, String> myAliases = new java.util.HashMap<>();
    private final java.util.Map<Class<? extends RawEntity<?>>, String> myJoins = new java.util.LinkedHashMap<>();
    public static Query select() { return new Query(); }
    public static Query select(String fields) { Query q = new Query(); q.myFields = fields; return q; }
    public Query where(String clause, Object... params) { myWhere = clause; myWhereParams = params; return this; }
    public Query order(String clause) { myOrder = clause; return this; }
    public Query offset(int offset) { myOffset = offset; return this; }
    public Query limit(int limit) { myLimit = limit; return this; }
    public Query from(Class<? extends RawEntity<?>> tableType) { myTableType = tableType; return this; }
    public Class<? extends RawEntity<?>> getTableType() { return myTableType; }
    public Query distinct() { myDistinct = true; return this; }
    public boolean isDistinct() { return myDistinct; }
    public Query alias(Class<? extends RawEntity<?>> table, String alias) { myAliases.put(table, alias); return this; }
    public String getAlias(Class<?> table) { return myAliases.get(table); }
    /** Joins a table on the given condition (SQL). */
    public Query join(Class<? extends RawEntity<?>> table, String on) { myJoins.put(table, on); return this; }
    public java.util.Map<Class<? extends RawEntity<?>>, String> getJoins() { return myJoins; }
    public String getWhereClause() { return myWhere; }
    public Object[] getWhereParams() { return myWhereParams; }
    public String getOrderClause() { return myOrder; }
    public String getOrderByClause() { return myOrder; }
    public String getFields() { return myFields; }
    public int getOffset() { return myOffset; }
    public int getLimit() { return myLimit; }
    public void setWhereParams(Object[] params) { myWhereParams = params; }
    public void setOffset(int offset) { myOffset = offset; }
    public void setLimit(int limit) { myLimit = limit; }
    public void setOrderClause(String clause) { myOrder = clause; }
}
