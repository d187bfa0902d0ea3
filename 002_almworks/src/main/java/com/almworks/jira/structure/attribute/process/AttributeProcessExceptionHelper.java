/*
 * Lets code that throws the checked AttributeProcessException run inside Map.computeIfAbsent and
 * ForestChange visitors, whose callbacks cannot throw checked exceptions. Each callback wraps that
 * exception in a RuntimeException, and the outer catch unwraps it again. Callers therefore see the
 * original AttributeProcessException, while other runtime exceptions pass through unchanged.
 */
package com.almworks.jira.structure.attribute.process;

import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.util.functions.FunctionE;

import java.util.Map;

public class AttributeProcessExceptionHelper {
    public static <K, V> V computeIfAbsent(
        Map<K, V> map,
        K key,
        FunctionE<K, V, AttributeProcessException> mappingFunction
    ) throws AttributeProcessException {
        try {
            // If the mapping function throws, the Map contract stores nothing for key, so a later
            // call will run the function again.
            return map.computeIfAbsent(key, k -> {
                try {
                    return mappingFunction.apply(k);
                } catch (AttributeProcessException e1) {
                    throw new RuntimeException(e1);
                }
            });
        } catch (RuntimeException e) {
            // Unwrapping looks only at the direct cause, so any RuntimeException whose cause is an
            // AttributeProcessException is turned back into that exception.
            if (e.getCause() instanceof AttributeProcessException)
                throw (AttributeProcessException) e.getCause();
            else
                throw e;
        }
    }

    public static void accept(ForestChange change, ProcessForestChangeVisitor visitor) throws AttributeProcessException {
        try {
            // The adapter forwards each of the four change kinds to the matching method of
            // visitor, wrapping the checked exception on the way out.
            change.accept(new ForestChange.Visitor() {
                @Override
                public void visit(ForestChange.Add add) {
                    try {
                        visitor.visit(add);
                    } catch (AttributeProcessException e1) {
                        throw new RuntimeException(e1);
                    }
                }

                @Override
                public void visit(ForestChange.Move move) {
                    try {
                        visitor.visit(move);
                    } catch (AttributeProcessException e1) {
                        throw new RuntimeException(e1);
                    }
                }

                @Override
                public void visit(ForestChange.Remove remove) {
                    try {
                        visitor.visit(remove);
                    } catch (AttributeProcessException e1) {
                        throw new RuntimeException(e1);
                    }
                }

                @Override
                public void visit(ForestChange.Reorder reorder) {
                    try {
                        visitor.visit(reorder);
                    } catch (AttributeProcessException e1) {
                        throw new RuntimeException(e1);
                    }
                }
            });
        } catch (RuntimeException e) {
            if (e.getCause() instanceof AttributeProcessException)
                throw (AttributeProcessException) e.getCause();
            else
                throw e;
        }
    }

    /**
     * Counterpart of ForestChange.Visitor whose methods may throw AttributeProcessException; pass
     * an implementation to accept.
     */
    public interface ProcessForestChangeVisitor {
        void visit(ForestChange.Add add) throws AttributeProcessException;
        void visit(ForestChange.Move move) throws AttributeProcessException;
        void visit(ForestChange.Remove remove) throws AttributeProcessException;
        void visit(ForestChange.Reorder reorder) throws AttributeProcessException;
    }
}
