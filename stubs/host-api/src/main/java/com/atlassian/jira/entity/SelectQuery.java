/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.entity;

import java.util.Iterator;
import java.util.List;

/** A query on the host's entity engine. */
public final class SelectQuery {
    private SelectQuery() {
    }

    /** The rows a query found, to be gone through or taken as a list. */
    public static class ExecutionContext<E> implements Iterable<E> {
        private final List<E> myRows;

        ExecutionContext(List<E> rows) {
            myRows = rows;
        }

        public List<E> asList() {
            return myRows;
        }


        public Iterator<E> iterator() {
            return myRows.iterator();
        }
    }
}
