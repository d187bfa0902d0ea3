/*
 * Numeric tags stored as typeId next to each value. fromJson picks its decoder by these ids, so
 * persisted ids must not change.
 */
package com.almworks.jira.structure.art.storage

enum class ArtificialTaskFieldValueType constructor(val id: Int) {
  STRING(0x01),
  TEXT(0x02),
  NUMERIC(0x03),
  DATETIME(0x04),
  DURATION(0x05),
  LONGLIST(0x06),
  DATE(0x07),
  USER(0x08),
  STRINGLIST(0x09),
  // numeric 8-byte value
  LONG(0x0A)

}
