/*
 * Runs while Spring builds the bean factory. It checks once whether Structure is installed and
 * enabled. If Structure is missing or disabled, it logs a warning for each problem and deletes
 * bean definitions from the registry. These are either named in the blacklist or whose class or
 * "interfaces" property starts with the com.almworks prefix. Names on the whitelist are always
 * kept. When Structure is present and enabled, nothing changes.
 */
package com.almworks.structure.gantt.checker

import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.util.isStructureAvailable
import com.almworks.structure.gantt.util.isStructureDisabled

import org.slf4j.Logger
import org.springframework.beans.factory.config.BeanDefinition
import org.springframework.beans.factory.config.BeanFactoryPostProcessor
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory
import org.springframework.beans.factory.support.BeanDefinitionRegistry

class GanttFactoryPostProcessor : BeanFactoryPostProcessor {

    companion object {
        private val logger: Logger by logger()

        /**
         * Jira-side bean names that are removed whenever Structure is unavailable, whatever their
         * class.
         */
        private val BLACK_LIST_OF_JIRA_BEANS = setOf(
            "lifecycle_osgiService",
            "pluginController",
            "clusterLockService",
            "searchProviderFactory",
            "searchService",
            "searchProvider",
            "fieldScreenRendererFactory",
            "ofBizDelegator",
            "cloud-data-migrator_osgiService"
        )
        /**
         * These names survive removal even if they are blacklisted or match the package prefix.
         */
        private val WHITE_LIST_OF_GANTT_BEANS = setOf(
            "gantt-structure-checker-service",
            "gantt-dependency-watcher",
            "webresource-manager-bridge"
        )
    }

    override fun postProcessBeanFactory(beanFactory: ConfigurableListableBeanFactory) {
        val isStructureAvailable = isStructureAvailable()
        val isStructureDisabled = isStructureDisabled()
        if (!isStructureAvailable || isStructureDisabled) {
            if (!isStructureAvailable) {
                logger.warn("Structure.Gantt is an extension to Structure app and it wasn't found. Please, install Structure app first.")
            }
            if (isStructureDisabled) {
                logger.warn("Structure.Gantt is an extension to Structure app and it is disabled. Please, enable Structure app first.")
            }
            // The whitelist filter runs first, so a whitelisted name is never tested against the
            // blacklist or isAlmBean.
            val beansToRemove = beanFactory.beanDefinitionNames
                .filter { !WHITE_LIST_OF_GANTT_BEANS.contains(it) }
                .filter { BLACK_LIST_OF_JIRA_BEANS.contains(it) || isAlmBean(beanFactory.getBeanDefinition(it)) }
            // Removal goes through the BeanDefinitionRegistry view of the same factory.
            beansToRemove.forEach((beanFactory as BeanDefinitionRegistry)::removeBeanDefinition)
            logger.debug("Removed the following beans from Spring context: {}.", beansToRemove)
        }
    }

    /**
     * For example, a class name "com.almworks.x.Foo" returns true at once. A null class name
     * becomes "", which fails the prefix test and falls through to the interfaces check.
     */
    private fun isAlmBean(beanDefinition: BeanDefinition): Boolean {
        val beanClassName = beanDefinition.beanClassName ?: ""
        if (beanClassName.startsWith(ALM_PACKAGE_NAME)) {
            return true
        }
        // The check applies only when the "interfaces" property value is a String. Any other
        // value, or a missing property, becomes null and yields false.
        return (beanDefinition.propertyValues.getPropertyValue("interfaces")?.value as? String)
            ?.startsWith(ALM_PACKAGE_NAME)
            ?: false
    }
}
