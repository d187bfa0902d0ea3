package com.almworks.jira.structure.structure;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.permissions.BasicPermissionsValidator;

/**
 * Checks a structure's permission rules: besides the subjects, an "apply permissions of" rule must name a structure
 * that the current user can view and that does not apply, directly or through others, the structure being edited.
 */
class StructurePermissionsValidator extends BasicPermissionsValidator {
  private final AOBasedStructureManager myStructureManager;

  StructurePermissionsValidator(StructurePluginHelper helper, AOBasedStructureManager structureManager) {
    super(helper);
    myStructureManager = structureManager;
  }

  @Override
  protected StructureException.Builder error(StructureError error, Long entityId) {
    // Every error from the base checks is reported against the structure being edited.
    return error.forStructure(entityId);
  }

  @Override
  protected void checkApplicationRule(Long entityId, PermissionRule.ApplyStructure rule) throws StructureException {
    Long appliedId = rule.getStructureId();
    // A null id and a structure the user cannot view give the same error, so a missing structure
    // and a hidden one look alike.
    if (appliedId == null || !myStructureManager.isAccessible(appliedId, PermissionLevel.VIEW)) {
      throw error(StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE, entityId)
        .withLocalizedMessage("s.manage.perm.error.nostructure", String.valueOf(appliedId));
    }
    // A new structure (null id) cannot be in a cycle, because no stored rule can name it yet.
    if (entityId != null && applies(appliedId, entityId, new LongArray())) {
      throw error(InternalErrors.APPLY_RULE_NOT_APPLICABLE, entityId)
        .withLocalizedMessage("s.manage.perm.error.cycle", String.valueOf(appliedId));
    }
  }

  /** Whether the rules of the structure apply, directly or through other structures, the target's permissions. */
  private boolean applies(long structureId, long targetId, LongArray visited) {
    // Reaching the target means the new rule would make the target apply its own permissions.
    if (structureId == targetId) return true;
    // Each structure is followed once, so a loop among other structures (A applies B, B applies A)
    // ends without reaching the target.
    if (visited.contains(structureId)) return false;
    visited.add(structureId);
    ImmutableStructureBean bean = myStructureManager.getStructureBeanOrNull(structureId);
    // A structure that no longer exists ends that path.
    if (bean == null) return false;
    for (PermissionRule rule : bean.getPermissions()) {
      if (rule instanceof PermissionRule.ApplyStructure) {
        Long next = ((PermissionRule.ApplyStructure) rule).getStructureId();
        if (next != null && applies(next, targetId, visited)) return true;
      }
    }
    return false;
  }
}
