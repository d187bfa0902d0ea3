/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package net.java.ao;

public class DBParam {
    private final String myField;
    private final Object myValue;
    public DBParam(String field, Object value) { myField = field; myValue = value; }
    public String getField() { return myField; }
    public Object getValue() { return myValue; }
}
