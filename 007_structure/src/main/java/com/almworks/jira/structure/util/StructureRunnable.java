/*
 * RunnableE whose run can throw only StructureException as its checked exception.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.StructureException;
import com.atlassian.annotations.PublicSpi;

@PublicSpi
public interface StructureRunnable extends RunnableE<StructureException> {
}
