/*
 * Reads the entity property held by a PropertyResult by invoking getEntityProperty reflectively
 * and unwrapping the returned Option through OptionBridge, so the code accepts either Fugue Option
 * class. An empty Option yields null, hence the nullable return; a failed call surfaces as
 * StructureRuntimeException from the shared invoker.
 */
package com.almworks.structure.commons.compatibility;

import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;

import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

public class EntityPropertyAccessor extends OptionSafeInvoker {
  private static StrongLazyReference<Method> GET_PROPERTY_METHOD = StrongLazyReference.create(() -> getMethod(EntityPropertyService.PropertyResult.class, "getEntityProperty"));
  private final EntityPropertyService.PropertyResult myPropertyResult;

  public EntityPropertyAccessor(EntityPropertyService.PropertyResult propertyResult) {
    myPropertyResult = propertyResult;
  }

  @Nullable public EntityProperty getProperty() {
    OptionBridge.Option option = optionSafeInvoke(myPropertyResult, GET_PROPERTY_METHOD.get());
    return (EntityProperty) option.getOrNull();
  }
}
