/*
 * Supplies a RowMapper for a given structure id. Attribute loaders receive it as a constructor
 * dependency.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.row.RowMapper

interface RowMapperFactory {
    fun getRowMapper(structureId: Long): RowMapper
}
