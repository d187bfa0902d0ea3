/*
 * Restores synchronizer parameters from stored bytes. Data that Util.isSerializedSomething
 * recognizes goes to SyncUtil's serialized-parameters reader, and all other data goes to the
 * inherited restoreParameters; subclasses only supply the services and the parameters class.
 */
package com.almworks.jira.structure.ext.sync;

import com.almworks.jira.structure.api.StructureServices;
import com.almworks.jira.structure.api.sync.AbstractIssueListeningSynchronizer;
import com.almworks.jira.structure.util.Util;

import java.io.IOException;

/**
 * @param <T> type of parameters
 */
public abstract class AbstractBackwardsCompatibleIssueListeningSynchronizer<T>
  extends AbstractIssueListeningSynchronizer<T>
{
  protected AbstractBackwardsCompatibleIssueListeningSynchronizer(StructureServices structureServices, Class<T> parametersClass) {
    super(structureServices, parametersClass);
  }

  @SuppressWarnings("unchecked")
  @Override
  public T restoreParameters(byte[] data) throws IOException {
    // Null data yields null parameters before either decoder is tried.
    if (data == null)
      return null;
    if (Util.isSerializedSomething(data))
      return (T) SyncUtil.restoreSerializedParameters(data, getParametersClass());
    else
      return super.restoreParameters(data);
  }
}
