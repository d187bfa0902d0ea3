/*
 * Serves a read-only JSON endpoint, callable without login, that returns a memo item's field
 * values, the full list of structure field definitions and the memo type. getInfo resolves the
 * memo item type, loads the item by its numeric id and checks that the current user can see it
 * before building a RestMemoInfo. getMemoValues turns each stored serialized field value into its
 * editor form and adds rendered HTML for wiki-rendered fields. A missing memo and a memo the user
 * cannot see both produce the same not-found-or-inaccessible error.
 */
package com.almworks.jira.structure.rest.v2

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.error.StructureErrors
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.generic.GenericItem
import com.almworks.jira.structure.api.item.generic.GenericItemType
import com.almworks.jira.structure.lifecycle.ExtensionService
import com.almworks.jira.structure.generic.GenericItemFieldConfigService
import com.almworks.jira.structure.memo.MemoUtil
import com.almworks.jira.structure.optionsource.OptionSourceService
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource
import com.almworks.jira.structure.rest.v2.data.RestMemoInfo
import com.almworks.jira.structure.rest.v2.data.RestStructureField
import com.almworks.jira.structure.structurefield.internalapi.StructureField
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager
import com.almworks.jira.structure.util.Util
import com.almworks.structure.commons.rest.ErrorResponseException
import com.atlassian.jira.issue.RendererManager
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin
import com.atlassian.plugins.rest.common.security.AnonymousAllowed

import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Path("/memo") @Produces(MediaType.APPLICATION_JSON) @Consumes(MediaType.APPLICATION_JSON)
class MemoResource(
  helper: StructurePluginHelper,
  private val myExtensionService: ExtensionService,
  rendererManager: RendererManager,
  private val myStructureFieldManager: StructureFieldManager,
  private val myFieldConfigService: GenericItemFieldConfigService,
  private val myOptionSourceService: OptionSourceService
):
  AbstractStructurePluginResource(helper)
{
  /**
   * Resolved once when the resource is built, and null when no wiki renderer is registered;
   * getMemoValues then escapes the text instead of rendering it.
   */
  private val myRendererPlugin: JiraRendererPlugin? =
    rendererManager.getRendererForType("atlassian-wiki-renderer")

  @GET
  @Path("/info/{id}")
  @AnonymousAllowed
  @Throws(ErrorResponseException::class, StructureException::class)
  fun getInfo(@PathParam("id") id: Long): Response {
    // The memo type must be a GenericItemType, since its accessItem and isVisible drive the lookup
    // and the check below; any other type makes this cast throw.
    val memoType = myExtensionService.structureItemTypes.getItemType("com.almworks.jira.structure:type-memo") as GenericItemType
    val itemId = ItemIdentity.longId("com.almworks.jira.structure:type-memo", id)
    val memo = memoType.accessItem(itemId)

    if (memo != null && memoType.isVisible(memo, StructureAuth.getUser())) {
      val config = myFieldConfigService.getConfig(memoType.itemType, memo)
      val memoInfo = RestMemoInfo()
      memoInfo.values = getMemoValues(memo)
      // Every structure field is described, not only the fields this memo has values for, and each
      // gets the option source resolved from this memo's field config for the current user.
      memoInfo.fields = myStructureFieldManager.structureFields.map { field -> RestStructureField.from(field, myOptionSourceService.getOptionSource(config.getOptionSourceSpec(field), StructureAuth.getUser(), false, false), config) }
      memoInfo.type = MemoUtil.extractMemoType(memo.parameters)
      return ok(memoInfo)
    } else {
      throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId).withMessage("$itemId is not found or not accessible")
    }
  }

  private fun getMemoValues(genericItem: GenericItem): Map<String, Any?> {
    val restMemoParams = mutableMapOf<String, Any?>()
    val extendedValueMap = MemoUtil.getExtendedFieldMap(genericItem)
    for ((key, value) in extendedValueMap) {
      // Stored values are serialized strings that the field type below restores, so a value that
      // is not a String fails here with a ClassCastException.
      val serializedValue = value as String
      val fieldId = key
      val field = myStructureFieldManager.getStructureField(fieldId) as StructureField<Any>
      val valueType = field.type
      val deserializedValue = valueType.deserializeValue(serializedValue)
      val externalEditorValue = valueType.getDetailsEditorValue(deserializedValue)
      restMemoParams[fieldId] = externalEditorValue
      // Only wiki-rendered fields get an extra entry, keyed by the field id plus "Html"; for
      // example, a field "notes" also yields "notesHtml" holding the rendered markup.
      if ("atlassian-wiki-renderer" == field.properties.rendererType) {
        val renderedKey = "${fieldId}Html"
        val textValue = externalEditorValue?.toString()
        // Without a wiki renderer the plain text is HTML-escaped instead
        restMemoParams[renderedKey] =
          if (myRendererPlugin != null) myRendererPlugin.render(textValue, null) else Util.htmlEncode(textValue)
      }
    }
    // Both keys are always written and hold null when the item has no such parameter.
    restMemoParams["color"] = genericItem.parameters.get("color")
    restMemoParams["iconClass"] = genericItem.parameters.get("iconClass")
    return restMemoParams
  }
}
