/*
 * SubscriptionWindow is an immutable value holding a forest spec, a row list and an attribute
 * list, compared by all three. Its Builder starts either empty or from an existing window and is
 * edited through the subscription patch methods. It shares collections it did not create and
 * copies them only before the first in-place edit, with one flag per collection recording whether
 * it owns its current copy. build() fills a default forest and takes fresh copies, so a built
 * window is unaffected by later builder edits.
 */
package com.almworks.jira.structure.attribute.subscription;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionPatch;
import com.almworks.jira.structure.api.forest.ForestSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Current subscription state, i.e. data that frontend wants at the moment.
 * This is a value class: only the SubscriptionWindow.Builder can be changed,
 * and non-changing attributes are re-used during the update process thanks to immutability
 * of an actual SubscriptionWindow.
 */
class SubscriptionWindow {
  @NotNull
  private final ForestSpec myForestSpec;
  /**
   * Rows produced by the Builder are sorted and free of duplicates, so equal row sets compare
   * equal regardless of input order.
   */
  @NotNull
  private final LongList myRows;
  @NotNull
  private final List<AttributeSpec<?>> myAttributes;

  private SubscriptionWindow(@NotNull ForestSpec forestSpec, @NotNull LongList rows, @NotNull List<AttributeSpec<?>> attributes) {
    myForestSpec = forestSpec;
    myRows = rows;
    myAttributes = attributes;
  }

  @NotNull
  public ForestSpec getForestSpec() {
    return myForestSpec;
  }

  @NotNull
  public LongList getRows() {
    return myRows;
  }

  @NotNull
  public List<AttributeSpec<?>> getAttributes() {
    return myAttributes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final SubscriptionWindow that = (SubscriptionWindow) o;
    return myForestSpec.equals(that.myForestSpec)
      && myRows.equals(that.myRows)
      && myAttributes.equals(that.myAttributes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myForestSpec, myRows, myAttributes);
  }

  public static class Builder implements AttributeSubscriptionPatch {
    private ForestSpec myForestSpec;
    private LongList myRows;
    private List<AttributeSpec<?>> myAttributes;
    /**
     * True only when myRows is a LongArray this builder created itself, which makes editing it in
     * place invisible to callers and to built windows.
     */
    private boolean myRowsCollectionOwned;
    private boolean myAttributesCollectionOwned;

    public Builder() {
    }

    /**
     * Takes the window's collections without copying; both ownership flags stay false, so the
     * first add or remove copies the collection first.
     */
    public Builder(@NotNull SubscriptionWindow window) {
      myForestSpec = window.getForestSpec();
      myRows = window.getRows();
      myAttributes = window.getAttributes();
    }

    /**
     * With copyCollection false the caller's list is held as is, and a later addRows or removeRows
     * copies it before changing anything.
     */
    public void setRows(@NotNull LongList rows, boolean copyCollection) {
      if(copyCollection) {
        myRows = new LongArray(rows);
      } else {
        myRows = rows;
      }
      myRowsCollectionOwned = copyCollection;
    }

    public void setAttributes(Collection<? extends AttributeSpec<?>> attributes, boolean copyCollection) {
      // Any collection that is not a List is copied into one because the field must be a List.
      if(copyCollection || !(attributes instanceof List)) {
        myAttributes = new ArrayList<>(attributes);
      } else {
        myAttributes = (List<AttributeSpec<?>>) attributes;
      }
      myAttributesCollectionOwned = copyCollection;
    }

    @Override
    @NotNull
    public AttributeSubscriptionPatch setAttributes(Collection<? extends AttributeSpec<?>> attributes) {
      // The patch interface setters always copy, so a caller may keep mutating the collection it
      // passed in.
      setAttributes(attributes, true);
      return this;
    }

    @Override
    @NotNull
    public AttributeSubscriptionPatch setRows(LongList rows) {
      setRows(rows, true);
      return this;
    }

    @Override
    @NotNull
    public AttributeSubscriptionPatch setForest(ForestSpec forestSpec) {
      myForestSpec = forestSpec;
      return this;
    }

    @NotNull
    public AttributeSubscriptionPatch addAttribute(AttributeSpec<?> attribute) {
      editableAttributes().add(attribute);
      return this;
    }

    @NotNull
    public AttributeSubscriptionPatch removeAttribute(AttributeSpec<?> attribute) {
      editableAttributes().remove(attribute);
      return this;
    }

    @NotNull
    private List<AttributeSpec<?>> editableAttributes() {
      if(myAttributes == null) {
        myAttributes = new ArrayList<>();
        myAttributesCollectionOwned = true;
      } else if(!myAttributesCollectionOwned) {
        myAttributes = new ArrayList<>(myAttributes);
        myAttributesCollectionOwned = true;
      }
      return myAttributes;
    }

    @NotNull
    public AttributeSubscriptionPatch addRows(LongList rows) {
      editableRows().addAll(rows);
      return this;
    }

    @NotNull
    public AttributeSubscriptionPatch removeRows(LongList rows) {
      editableRows().removeAll(rows);
      return this;
    }

    /**
     * The cast at the end cannot fail, because after these branches myRows is a LongArray created
     * here.
     */
    private LongArray editableRows() {
      if(myRows == null) {
        myRows = new LongArray();
        myRowsCollectionOwned = true;
      } else if(!myRowsCollectionOwned) {
        myRows = new LongArray(myRows);
        myRowsCollectionOwned = true;
      }
      return (LongArray) myRows;
    }

    public SubscriptionWindow build() {
      ForestSpec forestSpec = myForestSpec;
      // Without a forest, the window gets a text query whose string is empty.
      if(forestSpec == null) {
        forestSpec = ForestSpec.sQuery("text", "");
      }
      LongList rows = prepareRows();
      List<AttributeSpec<?>> attributes = prepareAttributes();
      return new SubscriptionWindow(forestSpec, rows, attributes);
    }

    private List<AttributeSpec<?>> prepareAttributes() {
      final List<AttributeSpec<?>> attributes = myAttributes;
      if(attributes == null) return Collections.emptyList();
      // Copied again so that later builder edits cannot reach the built window.
      return Collections.unmodifiableList(new ArrayList<>(attributes));
    }

    private LongList prepareRows() {
      if(myRows == null) return LongList.EMPTY;
      // A copy is sorted and deduplicated, e.g. rows [5, 3, 5] become [3, 5]; the builder's own
      // list stays unsorted.
      LongArray rows = new LongArray(myRows);
      rows.sortUnique();
      return rows;
    }
  }
}
