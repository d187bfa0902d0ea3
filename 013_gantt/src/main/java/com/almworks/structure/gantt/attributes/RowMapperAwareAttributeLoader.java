/*
 * Supplies a RowMapper for derived attribute loaders, storing it in the shared context under a
 * fixed key so later calls with that context reuse the mapper built from the base structure id.
 */
package com.almworks.structure.gantt.attributes;

import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.row.RowMapper;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public interface RowMapperAwareAttributeLoader {
  String ROWMAPPER_KEY = "gantt.rowMapper";

  default RowMapper getRowMapper(@NotNull RowMapperFactory rowMapperFactory, DerivedAttributeContext context) {
    return Optional.ofNullable((RowMapper) context.getObject(ROWMAPPER_KEY))
      .orElseGet(() -> {
        RowMapper mapper = rowMapperFactory.getRowMapper(context.getBaseStructureId());
        context.putObject(ROWMAPPER_KEY, mapper);
        return mapper;
    });
  }
}
