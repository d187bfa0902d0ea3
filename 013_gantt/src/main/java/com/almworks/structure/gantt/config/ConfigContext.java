package com.almworks.structure.gantt.config;

/**
 * The scope of editing process. Denotes which data the configuration affects.
 */
public interface ConfigContext
{
}
