/*
 * Defines five kinds of edit to a structure's adjustment list (add, remove, replace, move and
 * expectation) as immutable value objects. They dispatch to a Visitor by double dispatch, so each
 * handler gets the concrete type without casts. Static factories build each kind; the add overload
 * defaults the transient data to null. Transient data is an opaque object carried alongside an
 * adjustment; the ChangeApplier visitor does not read it.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.jira.structure.api.forest.item.ItemForest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AdjustmentChange {
  /**
   * Calls the visitor method matching the concrete subclass.
   */
  public abstract void accept(@NotNull Visitor visitor);


  public static final class Add extends AdjustmentChange {
    @NotNull
    private final Adjustment myAdjustment;
    @Nullable
    private final Object myTransientData;

    public Add(@NotNull Adjustment adjustment, @Nullable Object transientData) {
      myAdjustment = adjustment;
      myTransientData = transientData;
    }

    @NotNull
    public Adjustment getAdjustment() {
      return myAdjustment;
    }

    @Nullable
    public Object getTransientData() {
      return myTransientData;
    }

    @Override
    public void accept(@NotNull Visitor visitor) { visitor.visit(this); }
  }


  @NotNull
  public static AdjustmentChange add(@NotNull Adjustment adjustment, @Nullable Object transientData) {
    return new Add(adjustment, transientData);
  }

  @NotNull
  public static AdjustmentChange add(@NotNull Adjustment adjustment) { return add(adjustment, null); }


  public static final class Remove extends AdjustmentChange {
    @NotNull
    private final Adjustment myAdjustment;
    @Nullable
    private final Object myTransientData;

    public Remove(@NotNull Adjustment adjustment, @Nullable Object transientData) {
      myAdjustment = adjustment;
      myTransientData = transientData;
    }

    @NotNull
    public Adjustment getAdjustment() {
      return myAdjustment;
    }

    @Nullable
    public Object getTransientData() {
      return myTransientData;
    }

    @Override
    public void accept(@NotNull Visitor visitor) { visitor.visit(this); }
  }


  @NotNull
  public static AdjustmentChange remove(@NotNull Adjustment adjustment, @Nullable Object transientData) {
    return new Remove(adjustment, transientData);
  }


  /**
   * Holds both the old and the new adjustment with their transient data; the ChangeApplier locates
   * the target by the new adjustment's id only.
   */
  public static final class Replace extends AdjustmentChange {
    @NotNull
    private final Adjustment myOldAdjustment;
    @Nullable
    private final Object myOldTransientData;
    @NotNull
    private final Adjustment myNewAdjustment;
    @Nullable
    private final Object myNewTransientData;

    public Replace(@NotNull Adjustment oldAdjustment, @Nullable Object oldTransientData,
                   @NotNull Adjustment newAdjustment, @Nullable Object newTransientData)
    {
      myOldAdjustment = oldAdjustment;
      myOldTransientData = oldTransientData;
      myNewAdjustment = newAdjustment;
      myNewTransientData = newTransientData;
    }

    @NotNull
    public Adjustment getOldAdjustment() {
      return myOldAdjustment;
    }

    @Nullable
    public Object getOldTransientData() {
      return myOldTransientData;
    }

    @NotNull
    public Adjustment getNewAdjustment() {
      return myNewAdjustment;
    }

    @Nullable
    public Object getNewTransientData() {
      return myNewTransientData;
    }

    @Override
    public void accept(@NotNull Visitor visitor) { visitor.visit(this); }
  }


  @NotNull
  public static AdjustmentChange replace(@NotNull Adjustment oldAdjustment, @Nullable Object oldTransientData,
                                         @NotNull Adjustment newAdjustment, @Nullable Object newTransientData)
  {
    return new Replace(oldAdjustment, oldTransientData, newAdjustment, newTransientData);
  }


  /**
   * Both anchors are kept; a null anchor means no adjustment precedes. The ChangeApplier uses only
   * newAfter.
   */
  public static final class Move extends AdjustmentChange {
    @NotNull
    private final Adjustment myAdjustment;
    @Nullable
    private final Adjustment myOldAfter;
    @Nullable
    private final Adjustment myNewAfter;

    public Move(@NotNull Adjustment adjustment, @Nullable Adjustment oldAfter, @Nullable Adjustment newAfter) {
      myAdjustment = adjustment;
      myOldAfter = oldAfter;
      myNewAfter = newAfter;
    }

    @NotNull
    public Adjustment getAdjustment() {
      return myAdjustment;
    }

    @Nullable
    public Adjustment getOldAfter() {
      return myOldAfter;
    }

    @Nullable
    public Adjustment getNewAfter() {
      return myNewAfter;
    }

    @Override
    public void accept(@NotNull Visitor visitor) { visitor.visit(this); }
  }


  @NotNull
  public static AdjustmentChange move(@NotNull Adjustment adjustment, @Nullable Adjustment oldAfter,
                                      @Nullable Adjustment newAfter)
  {
    return new Move(adjustment, oldAfter, newAfter);
  }


  /**
   * Carries an expectation on an adjustment instead of editing it; the ChangeApplier treats it as
   * a no-op apart from the version bump.
   */
  public static final class Expect extends AdjustmentChange {
    @NotNull
    private final Adjustment myAdjustment;
    @Nullable
    private final Object myTransientData;
    @NotNull
    private final Adjustment.Expectations myExpectations;

    public Expect(@NotNull Adjustment adjustment, @Nullable Object transientData,
                  @NotNull Adjustment.Expectations expectations)
    {
      myAdjustment = adjustment;
      myTransientData = transientData;
      myExpectations = expectations;
    }

    @NotNull
    public Adjustment getAdjustment() {
      return myAdjustment;
    }

    @Nullable
    public Object getTransientData() {
      return myTransientData;
    }

    @NotNull
    public Adjustment.Expectations getExpectations() {
      return myExpectations;
    }

    @Override
    public void accept(@NotNull Visitor visitor) { visitor.visit(this); }
  }


  @NotNull
  public static AdjustmentChange expectAbove(@NotNull Adjustment adjustment, @Nullable Object transientData,
                                             @NotNull ItemForest above)
  {
    // Wraps the forest as an above expectation; expectBelow below does the same for below.
    return new Expect(adjustment, transientData, Adjustment.Expectations.above(above));
  }


  @NotNull
  public static AdjustmentChange expectBelow(@NotNull Adjustment adjustment, @Nullable Object transientData,
                                             @NotNull ItemForest below)
  {
    return new Expect(adjustment, transientData, Adjustment.Expectations.below(below));
  }


  /**
   * Each AdjustmentChange subclass has one method here, so a new subclass needs a new method and
   * an implementation in every visitor.
   */
  public interface Visitor {
    void visit(@NotNull Add add);
    void visit(@NotNull Remove remove);
    void visit(@NotNull Replace replace);
    void visit(@NotNull Move move);
    void visit(@NotNull Expect expect);
  }
}
