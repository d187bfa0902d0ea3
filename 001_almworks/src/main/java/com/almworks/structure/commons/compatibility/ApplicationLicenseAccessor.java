/*
 * Returns the license of a wrapped Application by calling its getLicense method reflectively, so
 * the call works with either Fugue Option class the running platform returns. The result is
 * unwrapped through OptionBridge, and an empty Option gives null.
 */
package com.almworks.structure.commons.compatibility;

import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.application.api.Application;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;

import java.lang.reflect.Method;

public class ApplicationLicenseAccessor extends OptionSafeInvoker {
  private static StrongLazyReference<Method> GET_LICENSE_METHOD = StrongLazyReference.create(() -> getMethod(Application.class, "getLicense"));
  private final Application myApplication;

  public ApplicationLicenseAccessor(Application application) {
    myApplication = application;
  }

  public SingleProductLicenseDetailsView getLicense() {
    OptionBridge.Option option = optionSafeInvoke(myApplication, GET_LICENSE_METHOD.get());
    return (SingleProductLicenseDetailsView) option.getOrNull();
  }
}
