package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;

/**
 * The descriptor of a sorter module.
 */
public interface SorterDescriptor extends GeneratorDescriptor<StructureGenerator.Sorter> {
}
