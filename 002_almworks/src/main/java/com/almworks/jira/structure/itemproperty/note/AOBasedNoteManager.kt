/*
 * Stores named notes as Active Objects rows and serves single-note lookups through a slowly
 * expiring cache keyed by numeric row id. Public ids carry the "dc_note_" prefix, and each entry
 * point strips it to get the row id. Every write invalidates that id's cache entry afterwards, so
 * the next lookup reloads from the database. Rename and archive are gated by the note's stored
 * permission scheme through PermissionSchemeManager, and names pass through checkName before they
 * are stored. The streaming methods skip the cache and read rows directly.
 */
package com.almworks.jira.structure.itemproperty.note

import com.almworks.jira.structure.api.error.StructureErrors
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.jira.structure.api.util.TypeUtils
import com.almworks.jira.structure.db.NoteAO
import com.almworks.jira.structure.permissionscheme.PermissionSchemeManager
import com.almworks.jira.structure.permissionscheme.StructureBasedPermissionScheme
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.atlassian.jira.user.ApplicationUser
import net.java.ao.DBParam
import java.util.Optional
import java.util.function.Consumer

class AOBasedNoteManager(
  private val aoHelper: AOHelper,
  private val permissionSchemeManager: PermissionSchemeManager,
  syncToolsFactory: SyncToolsFactory
) : LifecycleAwareComponent(), StoredNoteManagerInternals, CachingComponent {

  /**
   * Keys are numeric row ids, not the prefixed strings; NoteLoader yields Optional.empty for a
   * missing row, which getNote turns into null.
   */
  private val cache = syncToolsFactory.getCache("note", CommonCacheSettings.slowlyExpiring("structure.note.cache.timeout"), NoteLoader())

  /**
   * Maps a row to the public Note, adding the "dc_note_" prefix to the row id.
   */
  private fun NoteAO.toNote() = Note(addIdPrefix(id), name, permissionScheme, created, archived)

  override fun getNote(noteId: String): Note? {
    check()
    // A malformed id throws INVALID_PARAMETER from omitIdPrefix instead of returning null.
    return cache[noteId.omitIdPrefix()].orElse(null)
  }

  override fun createNote(name: String, structureId: Long): Note {
    check()
    // Notes created this way take their permissions from the structure, so the caller needs edit
    // permission on that structure; the note always starts unarchived.
    val scheme = StructureBasedPermissionScheme.encodeScheme(structureId)
    if (!permissionSchemeManager.hasEditPermission(scheme))
      throw StructureErrors.STRUCTURE_EDIT_DENIED.withLocalizedMessage("s.w.notes.note.create-denied.no-structure-permissions", structureId)

    return createNote(name, scheme, false)
  }

  override fun createNote(name: String, permissionScheme: String, isArchived: Boolean): Note {
    check()
    val sanitizedName = name.checkName()
    // The creation time is taken once and reused in the returned Note, so the result matches the
    // stored row without reading it back.
    val created = System.currentTimeMillis()
    val id = aoHelper.create(NoteAO::class.java, DBParam("C_NAME", sanitizedName), DBParam("C_PERMISSION_SCHEME", permissionScheme), DBParam("C_ARCHIVED", isArchived), DBParam("C_CREATED", created)).id

    // Drops whatever the cache may hold for the new id, so the next getNote loads the stored row.
    cache.invalidate(id)

    return Note(addIdPrefix(id), sanitizedName, permissionScheme, created, isArchived)
  }

  override fun renameNote(noteId: String, name: String) {
    check()
    val id = noteId.omitIdPrefix()
    val ao = aoHelper.get(NoteAO::class.java, id) ?: throw notFound(noteId)
    // The archived check comes before the permission check, so an archived note is reported as
    // archived even to users without edit rights.
    if (ao.archived)
      throw StructureErrors.INVALID_PARAMETER.withLocalizedMessage("s.w.notes.note.edit-denied.archived")
    if (!permissionSchemeManager.hasEditPermission(ao.permissionScheme))
      throw editDenied(noteId)

    // Zero updated rows means the row disappeared after the lookup above, and this is reported as
    // not found.
    val updated = aoHelper.updateWithSQL(renameSql.get(), name.checkName(), id)
    if (updated == 0)
      throw notFound(noteId)

    cache.invalidate(id)
  }

  override fun archiveNote(noteId: String) {
    check()
    val id = noteId.omitIdPrefix()
    val ao = aoHelper.get(NoteAO::class.java, id) ?: throw notFound(noteId)
    // Unlike rename, there is no archived check here, so archiving an already archived note
    // succeeds and rewrites the flag.
    if (!permissionSchemeManager.hasEditPermission(ao.permissionScheme))
      throw archiveDenied(noteId)

    val updated = aoHelper.updateWithSQL(archiveSql.get(), true, id)
    if (updated == 0)
      throw notFound(noteId)

    cache.invalidate(id)
  }

  override fun streamNotes(consumer: Consumer<Note>) {
    check()
    aoHelper.stream(NoteAO::class.java, aoHelper.selectAllFields(NoteAO::class.java)) { consumer.accept(it.toNote()) }
  }

  override fun streamUnarchivedNotes(consumer: Consumer<Note>) {
    check()
    aoHelper.stream(NoteAO::class.java, aoHelper.selectWhere(NoteAO::class.java, true, unarchivedNotesCondition())) { consumer.accept(it.toNote()) }
  }

  /**
   * Rows whose C_ARCHIVED is null count as unarchived, so rows stored without the flag are
   * included.
   */
  private fun unarchivedNotesCondition() = AOHelper.whereOr(AOHelper.whereEq("C_ARCHIVED", false), AOHelper.whereNull("C_ARCHIVED"))

  override fun restoreNote(note: Note) {
    check()
    try {
      val sanitizedName = note.name.checkName()
      // Restores the note under its existing row id, e.g. "dc_note_42" writes row 42, instead of
      // allocating a new id as createNote does.
      val id = note.id.omitIdPrefix()
      val newId = aoHelper.createWithID(NoteAO::class.java, id,
        DBParam("C_NAME", sanitizedName),
        DBParam("C_PERMISSION_SCHEME", note.permissionSchemeSpec),
        DBParam("C_CREATED", note.created),
        DBParam("C_ARCHIVED", note.isArchived)
      )

      cache.invalidate(newId)
    } catch (e: IllegalArgumentException) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("Note has blank name")
    }
  }

  override fun clearCaches() {
    cache.invalidateAll()
  }

  /**
   * The note cache is shared across users and holds nothing per user, so there is nothing to clear
   * here.
   */
  override fun clearUserCaches(user: ApplicationUser) {
    // nop
  }

  private inner class NoteLoader : Cache.Loader<Int, Optional<Note>> {
    /**
     * Runs on a cache miss; a missing row yields Optional.empty rather than null.
     */
    override fun load(id: Int): Optional<Note> {
      return aoHelper.get(NoteAO::class.java, id)?.let { Optional.of(it.toNote()) } ?: Optional.empty()
    }
  }

  private fun addIdPrefix(id: Int) = "dc_note_$id"

  /**
   * Strips the prefix and parses the rest, e.g. "dc_note_42" gives 42; a string without the prefix
   * is parsed as is, and a null parse result throws.
   */
  private fun String.omitIdPrefix() = TypeUtils.ivn(removePrefix("dc_note_")) ?: throw StructureErrors.INVALID_PARAMETER.withMessage("invalid note id format: $this")

  private fun String.checkName(): String {
    if (isBlank())
      throw StructureErrors.INVALID_PARAMETER.withLocalizedMessage("s.w.notes.note.error.blank-name")
    // Length is checked before trimming, so a 195-character name padded with spaces is rejected
    // even though its trimmed form would fit.
    if (length > 190)
      throw StructureErrors.INVALID_PARAMETER.withLocalizedMessage("s.w.notes.note.error.long-name", 190)
    return trim()
  }

  private fun notFound(noteId: String) = StructureErrors.NOTE_NOT_EXISTS_OR_NOT_ACCESSIBLE.withLocalizedMessage("s.w.notes.note.not-found", noteId)

  private fun editDenied(noteId: String) = StructureErrors.NOTE_EDIT_DENIED.withLocalizedMessage("s.w.notes.note.edit-denied", noteId)

  private fun archiveDenied(noteId: String) = StructureErrors.NOTE_EDIT_DENIED.withLocalizedMessage("s.w.notes.note.archive-denied", noteId)

  /**
   * The %s slots receive the table and column names; callers bind the new value and then the row
   * id to the two ? marks.
   */
  private val renameSql = aoHelper.sql("UPDATE %s SET %s = ? WHERE %s = ?", NoteAO::class.java, NoteAO.NAME, AOHelper.ID)
  private val archiveSql = aoHelper.sql("UPDATE %s SET %s = ? WHERE %s = ?", NoteAO::class.java, NoteAO.ARCHIVED, AOHelper.ID)
}
