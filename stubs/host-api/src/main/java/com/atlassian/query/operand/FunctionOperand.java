/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.operand;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A function call in a query, e.g. structure(1, "x"). */
public class FunctionOperand implements Operand {
    private final String myName;
    private final List<String> myArgs;

    public FunctionOperand(String name) {
        this(name, Collections.emptyList());
    }

    public FunctionOperand(String name, String... args) {
        this(name, java.util.Arrays.asList(args));
    }

    public FunctionOperand(String name, List<String> args) {
        myName = name;
        myArgs = Collections.unmodifiableList(args);
    }

    public String getName() { return myName; }
    public List<String> getArgs() { return myArgs; }
    public <R> R accept(OperandVisitor<R> visitor) { return visitor.visit(this); }

    public String getDisplayString() {
        StringBuilder sb = new StringBuilder(myName).append('(');
        for (int i = 0; i < myArgs.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(myArgs.get(i));
        }
        return sb.append(')').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FunctionOperand && myName.equalsIgnoreCase(((FunctionOperand) o).myName) && myArgs.equals(((FunctionOperand) o).myArgs);
    }

    @Override
    public int hashCode() { return Objects.hash(myName.toLowerCase(), myArgs); }
}
