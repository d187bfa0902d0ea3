/*
 * Removes data tied to a structure when a StructureDeletedEvent is published. The listener is
 * registered with the publisher on start and unregistered on stop. For each event it uninstalls
 * the structure's synchronizers, deletes its manual adjustments, removes its structure properties
 * and deletes its item properties, in that order. All four steps share one try block.
 */
package com.almworks.jira.structure.event;

import com.almworks.jira.structure.api.event.StructureDeletedEvent;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureDeletedEventListener extends LifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(StructureDeletedEventListener.class);

  private final EventPublisher myEventPublisher;
  private final StructureSyncManager mySyncManager;
  private final ManualAdjustmentService myAdjustmentService;
  private final StructurePropertyService myPropertyService;
  private final StructureItemPropertyManager myItemPropertyManager;

  public StructureDeletedEventListener(EventPublisher eventPublisher, StructureSyncManager syncManager, ManualAdjustmentService adjustmentService, StructurePropertyService propertyService, StructureItemPropertyManager itemPropertyManager) {
    myEventPublisher = eventPublisher;
    mySyncManager = syncManager;
    myAdjustmentService = adjustmentService;
    myPropertyService = propertyService;
    myItemPropertyManager = itemPropertyManager;
  }

  @Override
  protected void startComponent() {
    myEventPublisher.register(this);
  }

  @Override
  protected void stopComponent() {
    myEventPublisher.unregister(this);
  }

  @EventListener
  public void onStructureDelete(StructureDeletedEvent event) {
    long structureId = event.getStructureId();
    // If a step fails, the remaining steps are skipped for that event. For example, a failure in
    // deleteAdjustments leaves both property removals undone, and nothing here retries them.
    try {
      mySyncManager.uninstallSynchronizersForStructure(structureId);
      myAdjustmentService.deleteAdjustments(structureId);
      myPropertyService.removeAllProperties(structureId);
      myItemPropertyManager.deleteAllProperties(structureId);
    } catch (Exception | LinkageError e) {
      logger.warn("Failed to delete data related to structure #{}", structureId, e);
    }
  }
}
