package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;

/**
 * The descriptor of a filter module.
 */
public interface FilterDescriptor extends GeneratorDescriptor<StructureGenerator.Filter> {
}
