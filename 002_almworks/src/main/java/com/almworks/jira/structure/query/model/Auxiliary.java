/*
 * A marker annotation with no members, usable only on types and kept at runtime.
 */
package com.almworks.jira.structure.query.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target ( ElementType.TYPE )
@Retention ( RetentionPolicy.RUNTIME )
public @interface Auxiliary {
}
