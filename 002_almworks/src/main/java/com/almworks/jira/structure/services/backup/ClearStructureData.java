/*
 * Wipes the plugin's stored data in three steps run in order by clear(): synchronizers are
 * uninstalled, all structures are deleted as the user the helper returns, and then each backend
 * property is set to null inside one backend operation. The injected managers are only read after
 * construction, so the steps share no mutable state of their own.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.services.StructureBackend;
import com.almworks.jira.structure.services.StructureBackendManager;
import com.almworks.jira.structure.services.StructureBackendOperation;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.jira.exception.DataAccessException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearStructureData {
  private static final Logger logger = LoggerFactory.getLogger(ClearStructureData.class);

  private final StructureManager myStructureManager;
  private final StructureBackendManager myBackendManager;
  private final StructureSyncManager mySyncManager;
  private final StructurePluginHelper myHelper;

  public ClearStructureData(StructureManager structureManager, StructureBackendManager backendManager, StructureSyncManager syncManager,
    StructurePluginHelper helper) {
    myStructureManager = structureManager;
    myBackendManager = backendManager;
    mySyncManager = syncManager;
    myHelper = helper;
  }

  /**
   * The steps run one after another with no rollback: if deleteAllStructures throws a
   * StructureException, synchronizers are already uninstalled and the properties are left as they
   * were.
   */
  public void clear() throws StructureException {
    clearSynchronizers();
    clearStructures();
    clearProperties();
  }

  private void clearSynchronizers() {
    mySyncManager.uninstallAllSynchronizers();
  }

  private void clearStructures() throws StructureException {
    myStructureManager.deleteAllStructures(myHelper.getUser());
  }

  private void clearProperties() {
    // The operation's result is never used, so it is typed Object and returns null.
    myBackendManager.execute(new StructureBackendOperation<Object>() {
      @Override
      public Object operation(StructureBackend backend) throws DataAccessException {
        Map<String, String> properties = backend.getProperties();
        for (String key : properties.keySet()) {
          // Every key present in the map is given a null value rather than an empty string.
          backend.setProperty(key, null);
        }
        return null;
      }
    });
  }

}
