package com.almworks.jira.structure.forest.action;

import org.jetbrains.annotations.NotNull;

/**
 * What one generator did with a forest action: the generator's row, its kind, the kind of the action it was offered,
 * and the outcome. The kinds are given as the letters the action context uses: generators I(nserter), E(xtender),
 * G(rouper), S(orter), F(ilter), J (manual adjuster); actions A(dd), C(opy), M(ove), O (reorder), R(emove).
 */
public final class GeneratorAction {
  public enum GeneratorType {
    /**
     * Each letter must be unique within its enum, because lookup returns the first match.
     */
    INSERTER('I'), EXTENDER('E'), GROUPER('G'), SORTER('S'), FILTER('F'), ADJUSTER('J');

    private final char myLetter;

    GeneratorType(char letter) {
      myLetter = letter;
    }
  }

  public enum ActionType {
    ADD('A'), COPY('C'), MOVE('M'), REORDER('O'), REMOVE('R');

    private final char myLetter;

    ActionType(char letter) {
      myLetter = letter;
    }
  }

  private final long myRowId;
  private final GeneratorType myType;
  private final ActionType myActionType;
  private final Outcome myOutcome;

  private GeneratorAction(long rowId, GeneratorType type, ActionType actionType, Outcome outcome) {
    myRowId = rowId;
    myType = type;
    myActionType = actionType;
    myOutcome = outcome;
  }

  @NotNull
  public static GeneratorAction of(long rowId, char generatorType, char actionType, @NotNull Outcome outcome) {
    // Letters are converted at once, so an unknown letter fails here and not later.
    return new GeneratorAction(rowId, generatorType(generatorType), actionType(actionType), outcome);
  }

  /**
   * Linear search over the constants. Example: 'S' gives SORTER. An unknown letter throws
   * IllegalArgumentException.
   */
  private static GeneratorType generatorType(char letter) {
    for (GeneratorType type : GeneratorType.values()) {
      if (type.myLetter == letter) return type;
    }
    throw new IllegalArgumentException("generator type " + letter);
  }

  /**
   * Example: 'O' gives REORDER. An unknown letter throws IllegalArgumentException.
   */
  private static ActionType actionType(char letter) {
    for (ActionType type : ActionType.values()) {
      if (type.myLetter == letter) return type;
    }
    throw new IllegalArgumentException("action type " + letter);
  }

  public long getRowId() {
    return myRowId;
  }

  @NotNull
  public GeneratorType getType() {
    return myType;
  }

  @NotNull
  public ActionType getActionType() {
    return myActionType;
  }

  @NotNull
  public Outcome getOutcome() {
    return myOutcome;
  }

  @Override
  public String toString() {
    // Prints enum names, not letters. Example: 42:SORTER:MOVE followed by the outcome.
    return myRowId + ":" + myType + ":" + myActionType + ":" + myOutcome;
  }
}
