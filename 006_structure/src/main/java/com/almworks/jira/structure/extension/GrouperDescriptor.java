package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;

/**
 * The descriptor of a grouper module.
 */
public interface GrouperDescriptor extends GeneratorDescriptor<StructureGenerator.Grouper> {
}
