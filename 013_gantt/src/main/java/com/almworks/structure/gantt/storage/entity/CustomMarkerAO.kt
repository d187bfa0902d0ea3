/*
 * Active Objects entity for a custom marker row in the CUSTOM_MARKER table, tied to a Gantt
 * through an indexed gantt id. Column names are fixed constants with a C_ prefix. Every column
 * except alwaysVisible is non-null, and the name is capped at NAME_MAX_LENGTH characters.
 */
package com.almworks.structure.gantt.storage.entity

import javax.annotation.Nullable
import net.java.ao.Accessor
import net.java.ao.Mutator
import net.java.ao.Preload
import net.java.ao.RawEntity
import net.java.ao.schema.AutoIncrement
import net.java.ao.schema.Indexed
import net.java.ao.schema.NotNull
import net.java.ao.schema.PrimaryKey
import net.java.ao.schema.StringLength
import net.java.ao.schema.Table

@Preload
@Table(CustomMarkerAO.TABLE)
interface CustomMarkerAO : RawEntity<Long> {

  @get:AutoIncrement
  @get:PrimaryKey(ID)
  @get:NotNull
  val id: Long

  /**
   * It has a getter but no mutator, so the entity gives no setter for the gantt id.
   */
  @get:Indexed
  @get:NotNull
  @get:Accessor(GANTT_ID)
  val ganttId: Long

  @get:NotNull
  @get:Accessor(DATE)
  @set:Mutator(DATE)
  var date: Int

  @get:NotNull
  @get:Accessor(NAME)
  @get:StringLength(NAME_MAX_LENGTH)
  @set:Mutator(NAME)
  var name: String

  @get:NotNull
  @get:Accessor(COLOR_ID)
  @set:Mutator(COLOR_ID)
  var colorId: Int

  @get:NotNull
  @get:Accessor(CUSTOM_COLOR)
  @set:Mutator(CUSTOM_COLOR)
  var customColor: Int

  /**
   * Nullable, so a row may hold no value at all, and callers must tell null apart from false.
   */
  @get:Nullable
  @get:Accessor(ALWAYS_VISIBLE)
  @set:Mutator(ALWAYS_VISIBLE)
  var alwaysVisible : Boolean?

  companion object {
    const val TABLE = "CUSTOM_MARKER"

    const val ID = "C_ID"
    const val GANTT_ID = "C_GANTT_ID"
    const val DATE = "C_DATE"
    const val NAME = "C_NAME"
    const val COLOR_ID = "C_COLOR_ID"
    const val CUSTOM_COLOR = "C_CUSTOM_COLOR"
    const val ALWAYS_VISIBLE = "C_ALWAYS_VISIBLE"
  }
}

/**
 * This name-length limit is shared with PIListAO.
 */
internal const val NAME_MAX_LENGTH = 190
