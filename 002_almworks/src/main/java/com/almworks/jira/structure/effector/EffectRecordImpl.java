/*
 * Holds one immutable record of an effect applied within an effector process: the process id, a
 * message, an error flag, an optional undo effect, the affected items, a timestamp and a preview
 * index. Instances are built either by Jackson through the annotated constructor or in code
 * through the nested Builder, whose chained setters collect values and pass them to that same
 * constructor. Equality and hashing cover all seven fields, so two records match only when every
 * stored value matches.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.effector.process.EffectRecord;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.I18nText;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EffectRecordImpl implements EffectRecord {
  private final long myProcessId;
  private final I18nText myEffectMessage;
  private final boolean myError;
  private final StoredEffect myUndoEffect;
  private final List<ItemIdentity> myAffectedItems;
  private final long myTimestamp;
  private final int myPreviewIndex;

  /**
   * Jackson calls this constructor on deserialization and maps each JSON property to the field of
   * the same meaning; a property missing from the JSON leaves primitives at 0 or false and objects
   * at null, and the affected items list is stored as given.
   */
  @JsonCreator
  public EffectRecordImpl(
    @JsonProperty("processId") long processId,
    @JsonProperty("effectMessage") I18nText effectMessage,
    @JsonProperty("error") boolean error,
    @JsonProperty("undoEffect") StoredEffect undoEffect,
    @JsonProperty("affectedItems") List<ItemIdentity> affectedItems,
    @JsonProperty("timestamp") long timestamp,
    @JsonProperty("previewIndex") int previewIndex
  )
  {
    myProcessId = processId;
    myEffectMessage = effectMessage;
    myError = error;
    myUndoEffect = undoEffect;
    myAffectedItems = affectedItems;
    myTimestamp = timestamp;
    myPreviewIndex = previewIndex;
  }

  @Override
  public long getProcessId() {
    return myProcessId;
  }

  @NotNull
  @Override
  public I18nText getEffectMessage() {
    return myEffectMessage;
  }

  @Override
  public boolean isError() {
    return myError;
  }

  @Nullable
  @Override
  public StoredEffect getUndoEffect() {
    return myUndoEffect;
  }

  @NotNull
  @Override
  public List<ItemIdentity> getAffectedItems() {
    // A null list, from a builder with no items set or JSON without the property, is reported as
    // an empty list so the @NotNull contract holds; equals and hashCode still use the raw field.
    return myAffectedItems == null ? Collections.emptyList() : myAffectedItems;
  }

  @Override
  public long getTimestamp() {
    return myTimestamp;
  }

  @Override
  public int getPreviewIndex() {
    return myPreviewIndex;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    EffectRecordImpl that = (EffectRecordImpl) o;
    // Primitive fields are compared first; the undo effect and the affected items go through
    // Objects.equals because either may be null.
    return myProcessId == that.myProcessId &&
      myError == that.myError &&
      myTimestamp == that.myTimestamp &&
      myPreviewIndex == that.myPreviewIndex &&
      myEffectMessage.equals(that.myEffectMessage) &&
      Objects.equals(myUndoEffect, that.myUndoEffect) &&
      Objects.equals(myAffectedItems, that.myAffectedItems);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myProcessId, myEffectMessage, myError, myUndoEffect, myAffectedItems, myTimestamp, myPreviewIndex);
  }

  /**
   * Each setter returns this so calls chain, and any field left unset keeps its Java default: a
   * record built with only setProcessId(5) has previewIndex 0, error false and a null message,
   * undo effect and item list.
   */
  public static class Builder {
    private long myProcessId;
    private int myPreviewIndex;
    private I18nText myEffectMessage;
    private boolean myError;
    private StoredEffect myUndoEffect;
    private List<ItemIdentity> myAffectedItems;
    private long myTimestamp;

    @SuppressWarnings("WeakerAccess")
    public Builder setProcessId(long processId) {
      myProcessId = processId;
      return this;
    }

    public Builder setPreviewIndex(int previewIndex) {
      myPreviewIndex = previewIndex;
      return this;
    }

    public Builder setEffectMessage(I18nText effectMessage) {
      myEffectMessage = effectMessage;
      return this;
    }

    public Builder setError(boolean error) {
      myError = error;
      return this;
    }

    public Builder setUndoEffect(StoredEffect undoEffect) {
      myUndoEffect = undoEffect;
      return this;
    }

    public Builder setAffectedItems(List<ItemIdentity> affectedItems) {
      myAffectedItems = affectedItems;
      return this;
    }

    public Builder setTimestamp(long timestamp) {
      myTimestamp = timestamp;
      return this;
    }

    public EffectRecordImpl build() {
      return new EffectRecordImpl(myProcessId, myEffectMessage, myError, myUndoEffect, myAffectedItems, myTimestamp,
        myPreviewIndex);
    }
  }
}
