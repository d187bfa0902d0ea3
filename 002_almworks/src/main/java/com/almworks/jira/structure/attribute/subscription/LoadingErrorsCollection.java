/*
 * Gathers attribute loading errors and keeps at most one for each attribute spec over the object's
 * lifetime; drain hands out the errors accepted since the previous drain. Nothing here is
 * synchronized.
 */
package com.almworks.jira.structure.attribute.subscription;

import com.almworks.jira.structure.api.attribute.AttributeErrorInfo;
import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class LoadingErrorsCollection {
  private final Set<AttributeSpec<?>> myErredAttributes = new HashSet<>();
  private final List<AttributeErrorInfo> myPendingErrors = new ArrayList<>();

  public void addErrors(@Nullable Collection<AttributeErrorInfo> loadingErrors) {
    if (loadingErrors == null) return;
    for (AttributeErrorInfo error : loadingErrors) {
      // The spec set is never cleared, so once a spec has an error, later errors for it are
      // dropped even after a drain.
      if (myErredAttributes.add(error.getAttributeSpec())) {
        myPendingErrors.add(error);
      }
    }
  }

  @NotNull
  public Collection<AttributeErrorInfo> drain() {
    if (myPendingErrors.isEmpty()) {
      return Collections.emptyList();
    }
    // The copy is returned before the pending list is cleared, so the caller's collection is not
    // emptied by that clear.
    ArrayList<AttributeErrorInfo> r = new ArrayList<>(myPendingErrors);
    myPendingErrors.clear();
    return r;
  }
}
