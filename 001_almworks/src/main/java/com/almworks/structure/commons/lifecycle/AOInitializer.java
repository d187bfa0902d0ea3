/*
 * Marker type for a blocking initializer, adding no methods of its own.
 */
package com.almworks.structure.commons.lifecycle;

public interface AOInitializer extends BlockingInitializer {
}
