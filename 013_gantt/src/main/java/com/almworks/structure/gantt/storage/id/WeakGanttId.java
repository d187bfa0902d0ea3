/*
 * Gantt id that holds a chain of string ids. Each element is quoted and escaped, and the elements
 * are joined with |, after protocol and type letter w. The first element is the structure
 * identity. Equality and hashing compare the protocol and the whole chain in order.
 */
package com.almworks.structure.gantt.storage.id;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Format of id is next: [protocol]w"[identifier]"
 * Repeat identifier multiple for chain: [protocol]w"[identifier1]"|"[identifier2]"
 */
public class WeakGanttId extends GanttId {
    static final String WEAK = "w";
    /**
     * Regex matching the quote, pipe, quote run between two wrapped elements; the pipe is escaped
     * because split takes a regular expression.
     */
    private static final String CHAIN_DELIMITER = "\"\\|\"";

    private final List<String> myIdChain;

    public WeakGanttId(String protocol, List<String> idChain) {
        super(protocol);
        // Keeps the caller's list itself, and getChain returns that same list, so editing it
        // changes equals and hashCode.
        myIdChain = idChain;
    }

    @Override
    public String serializeIdPart() {
        return myIdChain.stream()
                .map(GanttId::wrap)
                .collect(Collectors.joining("|"));
    }

    public List<String> getChain() {
        return myIdChain;
    }

    @Override
    public String getStructureIdentity() {
        // With an empty chain, get(0) throws.
        return myIdChain.get(0);
    }

    @Override
    protected String getType() {
        return WEAK;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WeakGanttId that = (WeakGanttId) o;

        return new EqualsBuilder()
                .append(myProtocol, that.myProtocol)
                .append(myIdChain, that.myIdChain)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(myProtocol)
                .append(myIdChain)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "weak" + myIdChain;
    }

    public static WeakGanttId parse(String string) {
        checkFormat(string);
        checkType(string, WEAK);
        // Strips the protocol, type and opening quote, plus the closing quote, so aw"x"|"y" leaves
        // x"|"y, which split turns into x and y.
        final String idPart = string.substring(3, string.length() - 1);
        final List<String> idChain = Arrays.stream(idPart.split(CHAIN_DELIMITER))
                .map(GanttId::unwrap)
                .collect(Collectors.toList());
        // Uses PROTOCOL directly, because checkFormat has already required the input's first
        // character to match it.
        return new WeakGanttId(PROTOCOL, idChain);
    }
}
