package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;

/**
 * The descriptor of a inserter module.
 */
public interface InserterDescriptor extends GeneratorDescriptor<StructureGenerator.Inserter> {
}
