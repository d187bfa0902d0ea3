/*
 * Holds the metadata that goes with a set of computed attribute values: item validation metadata,
 * forest validation metadata and loading errors. Setters fill it in, and the ValuesMeta getters
 * read it back. Item metadata is expected before any item getter is called. Forest metadata is
 * optional, and without it both forest getters report DataVersion.ZERO.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeErrorInfo;
import com.almworks.jira.structure.api.attribute.ValuesMeta;
import com.almworks.jira.structure.api.pull.DataVersion;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class ValuesMetaValues implements ValuesMeta {
  private ItemValidationMeta myItemValidationMeta;
  private ForestValidationMeta myForestValidationMeta;
  private Collection<AttributeErrorInfo> myLoadingErrors;

  public ValuesMetaValues() {
  }

  public void setItemValidationMeta(@NotNull ItemValidationMeta itemValidationMeta) {
    myItemValidationMeta = itemValidationMeta;
  }

  public void setForestValidationMeta(ForestValidationMeta forestValidationMeta) {
    myForestValidationMeta = forestValidationMeta;
  }

  @NotNull
  @Override
  public DataVersion getItemsVersion() {
    // The field is read once into a local, so the null check and the call below use the same
    // object.
    final ItemValidationMeta ivm = myItemValidationMeta;
    if (ivm == null) {
      // With assertions enabled, a missing item metadata fails here; otherwise the getter falls
      // back to DataVersion.ZERO.
      assert false;
      return DataVersion.ZERO;
    }
    return ivm.getItemsVersion();
  }

  @NotNull
  @Override
  public DataVersion getForestVersion() {
    final ForestValidationMeta fvm = myForestValidationMeta;
    if (fvm == null)
      return DataVersion.ZERO;
    return fvm.getForestVersion();
  }

  @NotNull
  @Override
  public DataVersion getItemCacheSequence() {
    final ItemValidationMeta ivm = myItemValidationMeta;
    if (ivm == null) {
      assert false;
      return DataVersion.ZERO;
    }
    return ivm.getCacheSequence();
  }

  @NotNull
  @Override
  public DataVersion getForestCacheSequence() {
    final ForestValidationMeta fvm = myForestValidationMeta;
    if (fvm == null)
      return DataVersion.ZERO;
    return fvm.getCacheSequence();
  }

  @Override
  @NotNull
  public Collection<AttributeErrorInfo> getLoadingErrors() {
    // Null errors read as an empty list; otherwise callers get a read-only view, so changes to the
    // stored collection still show through.
    return myLoadingErrors == null ? Collections.emptyList() : Collections.unmodifiableCollection(myLoadingErrors);
  }

  public void setLoadingErrors(Collection<AttributeErrorInfo> loadingErrors) {
    myLoadingErrors = loadingErrors;
  }
}
