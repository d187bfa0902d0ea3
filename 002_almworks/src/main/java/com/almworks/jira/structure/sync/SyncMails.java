package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The parameters of the mails about a synchronizer instance.
 */
class SyncMails {
  /**
   * Puts the instance, its synchronizer's label, its parameters as the synchronizer describes them, its owner and
   * its structure into the mail parameters under the given names.
   * @return false if there is nothing to write about: the synchronizer or the owner is gone
   */
  static boolean addInstanceParams(SyncInstance instance, @Nullable Structure structure, String instanceName,
    String descriptionName, String detailsName, String ownerName, String structureName, Map<String, Object> params)
  {
    StructureSynchronizer synchronizer = instance.getSynchronizer();
    ApplicationUser owner = StructureUtil.getUserByKey(instance.getUserKey());
    // A missing structure also gives false, and in all three cases nothing is put into params.
    if (synchronizer == null || owner == null || structure == null) return false;
    params.put(instanceName, instance);
    params.put(descriptionName, synchronizer.getDescriptor().getLabel());
    // String.valueOf turns absent parameters into the text "null" rather than leaving the entry
    // out.
    params.put(detailsName, String.valueOf(instance.getParameters()));
    params.put(ownerName, owner);
    params.put(structureName, structure);
    return true;
  }
}
