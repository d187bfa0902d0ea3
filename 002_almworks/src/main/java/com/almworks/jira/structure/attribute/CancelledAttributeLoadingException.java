package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.attribute.process.AttributeProcessException;

/** The receiver of the values no longer wants them: the load stops and delivers nothing more. */
public class CancelledAttributeLoadingException extends AttributeProcessException {
}
