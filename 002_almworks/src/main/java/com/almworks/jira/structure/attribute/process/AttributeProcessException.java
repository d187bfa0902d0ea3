/*
 * Checked exception whose fillInStackTrace returns itself, so constructing it records no stack
 * trace.
 */
package com.almworks.jira.structure.attribute.process;

public class AttributeProcessException extends Exception {
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
