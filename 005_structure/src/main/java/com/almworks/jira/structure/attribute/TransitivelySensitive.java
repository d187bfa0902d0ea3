package com.almworks.jira.structure.attribute;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks AttributeLoaders that depend on attributes in subtree and the node itself.<br>
 * Attribute loaders with this annotation may skip implementing the transitive changes calculation
 **/
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TransitivelySensitive {}
