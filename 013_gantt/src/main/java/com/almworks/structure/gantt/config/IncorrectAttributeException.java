/*
 * Unchecked exception for an attribute spec judged incorrect. It carries a message key for
 * localized text alongside the spec, and both its message and getFieldSpec render the spec through
 * toString.
 */
package com.almworks.structure.gantt.config;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

public class IncorrectAttributeException extends RuntimeException {
    private final String myMesageKey;
    private final AttributeSpec<?> myFieldSpec;

    public IncorrectAttributeException(String mesageKey, AttributeSpec<?> fieldSpec) {
        super(String.format("Incorrect attribute: %s", fieldSpec));
        myMesageKey = mesageKey;
        myFieldSpec = fieldSpec;
    }

    public String getMessageKey() {
        return myMesageKey;
    }

    public String getFieldSpec() {
        return myFieldSpec.toString();
    }
}
