package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.attribute.process.AttributeProcessException;

/**
 * The caches a load works on were cleared while it ran: the load is given up and started again on
 * the new caches.
 */
public class AttributeLoadingNeedsRestartException extends AttributeProcessException {
}
