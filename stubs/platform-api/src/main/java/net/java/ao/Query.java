/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package net.java.ao;

public class Query {
    private String myWhere;
    private Object[] myWhereParams = new Object[0];
    private String myOrder;
    private String myFields = "*";
    private int myOffset = -1;
    private int myLimit = -1;
    public static Query select() { return new Query(); }
    public static Query select(String fields) { Query q = new Query(); q.myFields = fields; return q; }
    public Query where(String clause, Object... params) { myWhere = clause; myWhereParams = params; return this; }
    public Query order(String clause) { myOrder = clause; return this; }
    public Query offset(int offset) { myOffset = offset; return this; }
    public Query limit(int limit) { myLimit = limit; return this; }
    public String getWhereClause() { return myWhere; }
    public Object[] getWhereParams() { return myWhereParams; }
    public String getOrderClause() { return myOrder; }
    public String getOrderByClause() { return myOrder; }
    public String getFields() { return myFields; }
    public int getOffset() { return myOffset; }
    public int getLimit() { return myLimit; }
}
