/*
 * Builds a CloudMigrationAccessor through Spring's bean factory once the application context is
 * supplied, and exposes it through a synchronized getter. Only setApplicationContext assigns it,
 * so callers must treat null as unavailable: any exception or linkage error during creation leaves
 * it unset.
 */
package com.almworks.jira.structure.jcma

import com.atlassian.migration.app.tracker.CloudMigrationAccessor
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.config.AutowireCapableBeanFactory
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware

@Suppress("unused")
class LocalCloudMigrationAccessor : ApplicationContextAware {
  /**
   * The getter takes the same lock as setApplicationContext, so readers see the value written
   * there.
   */
  @get:Synchronized
  var cloudMigrationAccessor: CloudMigrationAccessor? = null
    private set

  @Synchronized
  override fun setApplicationContext(applicationContext: ApplicationContext) {
    try {
      val autowireCapableBeanFactory = applicationContext.autowireCapableBeanFactory
      // Resolved through this plugin's class loader; on failure the accessor stays null and a warning is logged
      val accessorClass: Class<*> = javaClass.classLoader.loadClass("com.atlassian.migration.app.tracker.CloudMigrationAccessor")
      // Constructor autowiring fills the accessor's constructor arguments from context beans;
      // false turns off dependency checking.
      cloudMigrationAccessor = autowireCapableBeanFactory.createBean(accessorClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false) as CloudMigrationAccessor
      logger.info("{} initialized, accessor = {}", this, cloudMigrationAccessor)
    } catch (e: Exception) {
      logger.warn("$this failed to initialize", e)
    } catch (e: LinkageError) {
      logger.warn("$this failed to initialize", e)
    }
  }

  override fun toString(): String {
    return "${javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(this))}"
  }

  companion object {
    private val logger: Logger = LoggerFactory.getLogger(LocalCloudMigrationAccessor::class.java)
  }
}
