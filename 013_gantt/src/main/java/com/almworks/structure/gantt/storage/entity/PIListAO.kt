/*
 * Active Objects entity for a named list stored in PI_LIST. It has an auto-increment id, a
 * required name capped at NAME_MAX_LENGTH, and increments kept as a single string of unlimited
 * length.
 */
package com.almworks.structure.gantt.storage.entity

import net.java.ao.Accessor
import net.java.ao.Mutator
import net.java.ao.Preload
import net.java.ao.RawEntity
import net.java.ao.schema.AutoIncrement
import net.java.ao.schema.NotNull
import net.java.ao.schema.PrimaryKey
import net.java.ao.schema.StringLength
import net.java.ao.schema.Table

@Preload
@Table(PIListAO.TABLE)
interface PIListAO : RawEntity<Long> {

  @get:AutoIncrement
  @get:PrimaryKey(ID)
  @get:NotNull
  val id: Long

  @get:NotNull
  @get:Accessor(NAME)
  @get:StringLength(NAME_MAX_LENGTH)
  @set:Mutator(NAME)
  var name: String

  /**
   * Unlike name, this column has no NotNull, so the database column allows null.
   */
  @get:Accessor(INCREMENTS)
  @get:StringLength(StringLength.UNLIMITED)
  @set:Mutator(INCREMENTS)
  var increments: String

  companion object {
    const val TABLE = "PI_LIST"

    const val ID = "C_ID"
    const val NAME = "C_NAME"
    const val INCREMENTS = "C_INCREMENTS"
  }
}
