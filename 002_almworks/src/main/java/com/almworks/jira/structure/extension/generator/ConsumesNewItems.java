package com.almworks.jira.structure.extension.generator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a generator that takes in the items created under its rows (e.g. an extender that makes a new issue
 * its sub-task): when a new item is placed under such a generator, the question the generator raises
 * about it is skipped, since the generator itself puts the item in place.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConsumesNewItems {
}
