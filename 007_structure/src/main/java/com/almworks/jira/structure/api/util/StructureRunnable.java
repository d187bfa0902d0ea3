package com.almworks.jira.structure.api.util;

import com.almworks.jira.structure.api.error.StructureException;
import com.atlassian.annotations.PublicSpi;

/**
 * A RunnableE whose run() may throw StructureException as its checked exception.
 */
@PublicSpi
public interface StructureRunnable extends RunnableE<StructureException> {
}
