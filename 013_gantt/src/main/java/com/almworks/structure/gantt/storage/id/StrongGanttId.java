/*
 * Gantt id that carries one value, serialized under type letter s, and that value is also its
 * structure identity. Equality and hashing use both protocol and value.
 */
package com.almworks.structure.gantt.storage.id;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class StrongGanttId extends GanttId {
    private static final String STRONG = "s";

    private final String myValue;

    public StrongGanttId(String protocol, String value) {
        super(protocol);
        myValue = value;
    }

    @Override
    public String serializeIdPart() {
        // Quotes and escapes the value, so through serialize a value k with protocol a becomes
        // as"k".
        return wrap(myValue);
    }

    @Override
    protected String getType() {
        return STRONG;
    }

    @Override
    public String getStructureIdentity() {
        return myValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StrongGanttId that = (StrongGanttId) o;
        return new EqualsBuilder()
                .append(myProtocol, that.myProtocol)
                .append(myValue, that.myValue)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(myProtocol)
                .append(myValue)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "strong{" + myValue + '}';
    }

    public static StrongGanttId parse(String string) {
        checkFormat(string);
        checkType(string, STRONG);
        // The protocol is read from the input, and checkFormat has already required it to be
        // PROTOCOL.
        final String protocol = string.substring(0, 1);
        // Keeps the text between the quote at index 2 and the final quote and unescapes it, so
        // as"k" yields k.
        final String id = unwrap(string.substring(3, string.length() - 1));
        return new StrongGanttId(protocol, id);
    }
}
