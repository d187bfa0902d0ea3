package com.almworks.structure.gantt.attributes;

import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.RowMapper;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public interface RowMapperAwareAttributeLoader {
  String ROWMAPPER_KEY = "gantt.rowMapper";

  default RowMapper getRowMapper(@NotNull RowManager rowManager, @NotNull ForestService forestService, AttributeContext context) {
    // The mapper is cached in the attribute context, so the base forest is loaded and mapped at
    // most once per context.
    return Optional.ofNullable((RowMapper) context.getObject(ROWMAPPER_KEY))
      .orElseGet(() -> {
        long structureId = context.getBaseStructureId();
        ForestSource baseForestSource;
        try {
          // The checked failure is wrapped in an unchecked one because the lambda passed to
          // orElseGet cannot throw checked exceptions.
          baseForestSource = forestService.getForestSource(ForestSpec.unsecuredStructure(structureId));
        } catch (StructureException e) {
          throw new StructureRuntimeException("Failed to obtain a forest source, structureId: " + structureId, e);
        }
        Forest baseForest = baseForestSource.getLatest().getForest();
        RowMapper mapper = rowManager.createMapper(baseForest);
        context.putObject(ROWMAPPER_KEY, mapper);
        return mapper;
    });
  }
}
