/*
 * Gantt ids serialize as a protocol letter, then a type letter, then a quoted id part, so protocol
 * a, type s and value k give as"k". parse picks the weak or strong subclass from the type letter,
 * and each subclass validates the text with checkFormat and checkType before unwrapping it.
 */
package com.almworks.structure.gantt.storage.id;

public abstract class GanttId {
    static final String PROTOCOL = "a";
    final String myProtocol;

    protected GanttId(String protocol) {
        myProtocol = protocol;
    }

    public String getProtocol() {
        return myProtocol;
    }

    public abstract String serializeIdPart();

    public abstract String getStructureIdentity();

    protected abstract String getType();

    public String serialize() {
        return getProtocol() + getType() + serializeIdPart();
    }

    static String wrap(String id) {
        // Backslash-escapes every double quote and adds surrounding quotes, so a"b becomes "a\"b";
        // unwrap only removes the escaping, and callers strip the outer quotes.
        return "\"" + id.replaceAll("\"", "\\\\\"") + "\"";
    }

    static String unwrap(String id) {
        return id.replaceAll("\\\\\"", "\"");
    }

    // todo move method to factory
    public static GanttId parse(String string) {
        // Any type letter other than the weak one goes to the strong parser, whose checkType
        // rejects unknown letters.
        return WeakGanttId.WEAK.equals(string.substring(1, 2)) ? WeakGanttId.parse(string) : StrongGanttId.parse(string);
    }

    static void checkFormat(String string) {
        // Input shorter than three characters fails inside substring with
        // StringIndexOutOfBoundsException, not with the IllegalArgumentException below.
        if (!PROTOCOL.equals(string.substring(0, 1))) {
            throw new IllegalArgumentException("Unsupported protocol " + string.substring(0, 1));
        }
        if (!"\"".equals(string.substring(2, 3)) || !"\"".equals(string.substring(string.length() - 1))) {
            throw new IllegalArgumentException("Unsupported format of weak id " + string);
        }
    }

    static void checkType(String string, String expectedType) {
        String type = string.substring(1, 2);
        if (!expectedType.equals(type)) {
            throw new IllegalArgumentException("Incorrect type " + type);
        }
    }
}
