/*
 * Stores migration configurations as Active Objects entities and converts them to and from
 * MigrationConfiguration values. Each public method first calls check(), then uses the AOHelper to
 * create, update, delete, fetch or stream MigrationConfigurationAO rows. Structure ids are written
 * as an encoded string, extension keys as JSON, and the status as its enum name.
 * configurationFromAO reverses these encodings on every read.
 */
package com.almworks.jira.structure.jcma

import com.almworks.integers.LongList
import com.almworks.jira.structure.api.i18n.JiraI18n
import com.almworks.jira.structure.api.util.JsonUtil
import com.almworks.jira.structure.db.MigrationConfigurationAO
import com.almworks.jira.structure.structure.Encoder
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent
import java.text.Collator
import net.java.ao.DBParam
import net.java.ao.EntityStreamCallback

class AOBasedMigrationConfigurationManager(private val activeObjects: AOHelper) : LifecycleAwareComponent(), MigrationConfigurationManager {

    override fun createConfiguration(configuration: MigrationConfiguration): Int {
        check()
        // A null encoding of the structure ids is stored as an empty string, while an empty
        // extension key set is stored as null.
        val ao = activeObjects.create(MigrationConfigurationAO::class.java,
            DBParam("C_NAME", configuration.name),
            DBParam("C_STATUS", configuration.status.name),
            DBParam("C_STRUCTURE_IDS", Encoder.encodeLongList(configuration.structureIds) ?: ""),
            DBParam("C_EXTENSION_KEYS", encodeExtensionKeys(configuration.extensionKeys)),
            DBParam("C_RUN_AT", configuration.runAt),
            DBParam("C_EDITED_AT", configuration.editedAt),
            DBParam("C_EDITED_BY", configuration.editedBy)
        )
        return ao.id
    }

    override fun updateConfiguration(id: Int, configuration: MigrationConfiguration) {
        check()
        // An unknown id makes the update a silent no-op; it never creates a new row.
        val ao = activeObjects.get(MigrationConfigurationAO::class.java, id) ?: return
        ao.name = configuration.name
        ao.status = configuration.status.name
        // This uses the same empty-string fallback as createConfiguration, so both paths write the
        // same column values for the same input.
        ao.structureIds = Encoder.encodeLongList(configuration.structureIds) ?: ""
        ao.extensionKeys = encodeExtensionKeys(configuration.extensionKeys)
        ao.runAt = configuration.runAt
        ao.editedAt = configuration.editedAt
        ao.editedBy = configuration.editedBy
        ao.save()
    }

    override fun deleteConfiguration(id: Int) {
        check()
        activeObjects.delete(MigrationConfigurationAO::class.java, id)
    }

    override fun getConfiguration(id: Int): MigrationConfiguration? {
        check()
        val ao = activeObjects.get(MigrationConfigurationAO::class.java, id)
        return ao?.let { configurationFromAO(it) }
    }

    override fun getConfiguration(name: String, status: MigrationStatus?): MigrationConfiguration? {
        check()
        // With a null status only the name is filtered on, so a row with any status can match.
        val wheres = mutableListOf(AOHelper.whereEq("C_NAME", name))
        if (status != null) {
            wheres += AOHelper.whereEq("C_STATUS", status.name)
        }
        // If several rows match, only the first one returned by find is used. If none match, the
        // result is null.
        return activeObjects.find(MigrationConfigurationAO::class.java, *wheres.toTypedArray())
            .firstOrNull()?.let { configurationFromAO(it) }
    }

    override fun getAllConfigurations(): List<MigrationConfiguration> {
        check()
        val configurations = mutableListOf<MigrationConfiguration>()
        // Every row is converted while it is streamed, and the whole list is then sorted in
        // memory.
        activeObjects.stream(MigrationConfigurationAO::class.java, EntityStreamCallback { ao ->
            configurations += configurationFromAO(ao)
        })
        // Sorted by name using the current user's locale
        val comparator: Comparator<MigrationConfiguration> =
            Comparator.comparing({ it.name }, Collator.getInstance(JiraI18n.forCurrentUser().locale))
        return configurations.sortedWith(comparator)
    }

    private fun configurationFromAO(ao: MigrationConfigurationAO): MigrationConfiguration {
        // valueOf throws if the stored status text is not a current MigrationStatus constant. A
        // null result from decodeLongList falls back to LongList.EMPTY.
        return MigrationConfiguration(ao.id, ao.name, MigrationStatus.valueOf(ao.status),
            Encoder.decodeLongList(ao.structureIds) ?: LongList.EMPTY, decodeExtensionKeys(ao.extensionKeys), ao.runAt,
            ao.editedAt, ao.editedBy)
    }

    // Empty key sets are stored as null
    private fun encodeExtensionKeys(keys: Set<String>): String? {
        return if (keys.isNotEmpty()) JsonUtil.toJson(keys) else null
    }

    @Suppress("UNCHECKED_CAST")
    private fun decodeExtensionKeys(keys: String?) : Set<String> {
        // A null result from fromJson becomes an empty set, which matches encodeExtensionKeys
        // writing null for an empty set.
        return JsonUtil.fromJson(keys, Set::class.java) as Set<String>? ?: emptySet()
    }

}
