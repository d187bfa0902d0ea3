/*
 * Wipes the plugin's stored data in three steps: it asks the sync manager to uninstall all
 * synchronizers, asks the structure manager to delete all structures, and then clears the backend
 * properties inside a backend operation. clear() runs these steps in that fixed order. The three
 * managers come from the constructor and are kept for the object's lifetime.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.backup.ClearOperation;
import com.almworks.jira.structure.ext.sync.StructureSyncManager;
import com.almworks.jira.structure.services.StructureBackend;
import com.almworks.jira.structure.services.StructureBackendManager;
import com.almworks.jira.structure.services.StructureBackendOperation;
import com.atlassian.jira.exception.DataAccessException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearOperationImpl implements ClearOperation {
  private static final Logger logger = LoggerFactory.getLogger(ClearOperationImpl.class);
  private final StructureManager myStructureManager;
  private final StructureBackendManager myBackendManager;
  private final StructureSyncManager mySyncManager;

  public ClearOperationImpl(StructureManager structureManager, StructureBackendManager backendManager,
    StructureSyncManager syncManager)
  {
    myStructureManager = structureManager;
    myBackendManager = backendManager;
    mySyncManager = syncManager;
  }

  @Override
  public void clear() {
    // An exception from an earlier step propagates out of clear() and skips the steps after it.
    clearSynchronizers();
    clearStructures();
    clearProperties();
  }

  private void clearSynchronizers() {
    mySyncManager.uninstallAllSynchronizers();
  }

  private void clearStructures() {
    myStructureManager.deleteAllStructures();
  }

  private void clearProperties() {
    myBackendManager.execute(new StructureBackendOperation<Object>() {
      @Override
      public Object operation(StructureBackend backend) throws DataAccessException {
        Map<String,String> properties = backend.getProperties();
        // Each key read from the backend is passed to setProperty with a null value. An empty map
        // writes nothing.
        for (String key : properties.keySet())
          backend.setProperty(key, null);
        // The operation produces no result, so it returns null for its Object type parameter.
        return null;
      }
    });
  }
}
