package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;

/**
 * The descriptor of a extender module.
 */
public interface ExtenderDescriptor extends GeneratorDescriptor<StructureGenerator.Extender> {
}
