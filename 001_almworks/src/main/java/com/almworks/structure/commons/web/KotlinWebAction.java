/*
 * Web action base that also acts as a Jira ErrorCollection and adds a setter that replaces the
 * inherited errorMessages field with the given collection.
 */
package com.almworks.structure.commons.web;

import com.atlassian.jira.util.ErrorCollection;

import java.util.Collection;

public abstract class KotlinWebAction extends FunnelledActionSupport implements ErrorCollection {
    public void setErrorMessages(Collection errorMessages) {
        this.errorMessages = errorMessages;
    }
}
