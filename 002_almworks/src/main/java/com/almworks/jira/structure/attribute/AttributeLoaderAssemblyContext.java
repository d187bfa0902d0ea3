package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The context in which the assembler asks the providers for loaders: around each provider call it
 * records which context values the provider read (they become dependencies of the loader, and make
 * the loader one that cannot be kept for later loads).
 */
public interface AttributeLoaderAssemblyContext extends AttributeProviderContext {
  /** @throws AttributeProcessException if the load was cancelled */
  void checkCancelled() throws AttributeProcessException;

  /** Called before each provider call: the loader is cacheable and no context value is read so far. */
  void prepareForProvider();

  /** Called after each provider call. */
  void clearAfterProvider();

  /** Whether the loader that the provider just made may be kept for later loads. */
  boolean isLoaderCacheable();

  /** The context values the provider read while making the loader. */
  @NotNull
  Set<AttributeContextDependency> getImpliedProviderDependencies();
}
