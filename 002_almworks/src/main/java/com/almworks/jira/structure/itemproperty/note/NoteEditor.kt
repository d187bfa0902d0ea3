/*
 * Writes a note value for one item in one structure through the item property store, and reports
 * problems as localized messages in the caller's ErrorCollection instead of throwing.
 * updateProperty runs its checks in a fixed order: archived note, resolvable item, real structure
 * id, then edit permission. It stops at the first check that fails, so one call adds at most one
 * message. Only when every check passes does it build a property key from the structure id, the
 * item and noteKey and hand the value to StructureItemPropertyManager.
 */
package com.almworks.jira.structure.itemproperty.note

import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.ItemResolver
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.jira.structure.itemproperty.ItemPropertyEditor
import com.almworks.jira.structure.itemproperty.StructureItemPropertyManager
import com.almworks.structure.commons.db.StorageSubsystemException
import com.atlassian.jira.util.ErrorCollection
import com.atlassian.jira.util.I18nHelper
import org.slf4j.LoggerFactory

/**
 * noteKey becomes the property name, so values are stored per structure, item and note.
 * noteIsArchived is fixed at construction and, when true, refuses every update.
 */
class NoteEditor(
    private val structureManager: StructureManager,
    private val itemPropertyManager: StructureItemPropertyManager,
    private val i18nHelper: I18nHelper,
    private val itemResolver: ItemResolver,
    private val noteKey: String,
    private val noteIsArchived : Boolean
) : ItemPropertyEditor {

    override fun updateProperty(forestSpec: ForestSpec, itemId: ItemIdentity, value: String, errors: ErrorCollection) {
        if (noteIsArchived) {
            errors.addErrorMessage(i18nHelper.getText("s.itemproperty.notes.edit.archived.unavailable"))
            return
        }
        // An item that resolves to no object of any type is refused before any structure check is
        // made.
        if (itemResolver.resolveItem(itemId, Any::class.java) == null) {
            errors.addErrorMessage(
                i18nHelper.getText(
                    "s.itemproperty.notes.edit.unavailable",
                    StructureUtil.getItemDescription(itemId)
                )
            )
            return
        }
        val structureId = forestSpec.structureId
        // Both a missing id and 0 are refused, because the property key needs a real structure id
        // to attach the value to.
        if (structureId == null || structureId == 0L) {
            errors.addErrorMessage(i18nHelper.getText("s.itemproperty.notes.edit.no.structure"))
            return
        }
        if (!structureManager.isAccessible(structureId, PermissionLevel.EDIT)) {
            errors.addErrorMessage(i18nHelper.getText("s.item.edit.error.no-edit-perm", structureId))
            return
        }
        // Only these two exception types become the generic failure message. Any other exception
        // propagates to the caller.
        try {
            val propertyKey = StructureItemPropertyManager.PropertyKey.create(structureId, itemId, noteKey)
            itemPropertyManager.updateProperty(
                propertyKey,
                value
            )
        } catch (e: IllegalArgumentException) {
            errors.addErrorMessage(i18nHelper.getText("s.itemproperty.notes.edit.failed"))
            StructureUtil.warnExceptionIfDebug(logger, "Failed to update property for forestSpec: $forestSpec, item: $itemId", e)
        } catch (e: StorageSubsystemException) {
            errors.addErrorMessage(i18nHelper.getText("s.itemproperty.notes.edit.failed"))
            StructureUtil.warnExceptionIfDebug(logger, "Failed to update property for forestSpec: $forestSpec, item: $itemId", e)
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(NoteEditor::class.java)
    }
}
