/*
 * A module descriptor that tolerates missing classes. A NoClassDefFoundError or
 * ClassNotFoundException becomes a PluginParseException only when Structure is available.
 * Otherwise the error is swallowed and moduleClass stays unset, while any other Throwable is
 * rethrown unchanged.
 */
package com.almworks.structure.gantt.checker

import com.almworks.structure.gantt.util.isStructureAvailable
import com.atlassian.plugin.Plugin
import com.atlassian.plugin.PluginParseException
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor
import com.atlassian.plugin.module.ModuleFactory
import com.atlassian.plugin.osgi.module.BeanPrefixModuleFactory

class GanttOptionalComponentDescriptor : AbstractModuleDescriptor<Any>(ModuleFactory.LEGACY_MODULE_FACTORY) {

    override fun getModule(): Any {
        // The module is created by a BeanPrefixModuleFactory using this descriptor's key.
        return BeanPrefixModuleFactory().createModule(this.key, this)
    }

    override fun loadClass(plugin: Plugin, clazz: String) {
        try {
            moduleClass = plugin.loadClass(clazz, null)
        } catch (e: Throwable) {
            // Only the two class-missing errors are subject to the Structure check; everything
            // else propagates.
            when (e) {
                is NoClassDefFoundError, is ClassNotFoundException -> {
                    if (isStructureAvailable()) {
                        throw PluginParseException("Cannot load component class: $clazz", e)
                    }
                }
                else -> throw e
            }
        }
    }
}
