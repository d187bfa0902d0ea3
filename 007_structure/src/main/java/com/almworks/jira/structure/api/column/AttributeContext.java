package com.almworks.jira.structure.api.column;

/**
 * What an attribute loader of the older column API is given when it is created and run. Its members are added as
 * callers come to need them.
 */
public interface AttributeContext {
}
