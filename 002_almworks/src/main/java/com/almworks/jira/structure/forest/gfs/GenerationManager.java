/*
 * Tracks, per forest spec, the running generations and whether new ones are blocked, and manages
 * the global and per-structure generation time limits. Each spec maps to an immutable State in a
 * concurrent map. Every change goes through replace, which runs the update inside
 * ConcurrentHashMap.compute and returns the previous State so callers can report what changed. An
 * entry disappears when an update returns null, as when a spec is neither blocked nor running
 * anything. Generator times are kept only on blocked states and are reset when a state becomes
 * blocked or unblocked.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.property.StructurePropertyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public class GenerationManager {
  /**
   * Limits are in seconds: 5 s minimum, and 1800 s maximum for the hard limit.
   */
  public static final long MINIMAL_GENERATION_TIME_LIMIT = TimeUnit.SECONDS.toSeconds(5);
  public static final long MAXIMUM_GENERATION_TIME_HARD_LIMIT = TimeUnit.MINUTES.toSeconds(30);
  private static final long DEFAULT_GENERATION_TIME_LIMIT = TimeUnit.SECONDS.toSeconds(30);
  private static final long DEFAULT_GENERATION_TIME_HARD_LIMIT = TimeUnit.MINUTES.toSeconds(10);

  private static final String GENERATION_TIME_LIMIT_KEY = "generationTimeLimit";
  private static final String GENERATION_TIME_HARD_LIMIT_KEY = "structure.gfs.generationTimeHardLimit";

  private final PropertyService myPropertyService;
  private final StructurePropertyService myStructurePropertyService;
  private final long myGenerationTimeHardLimit;
  private final Map<ForestSpec, State> myStates = new ConcurrentHashMap<>();

  public GenerationManager(PropertyService propertyService, StructurePropertyService structurePropertyService) {
    myPropertyService = propertyService;
    myStructurePropertyService = structurePropertyService;
    // The hard limit comes from a dark feature, default 600 s, clamped to 5 to 1800. For example,
    // a setting of 3600 yields 1800, and a setting of 2 yields 5.
    myGenerationTimeHardLimit = Math.max(MINIMAL_GENERATION_TIME_LIMIT,
        Math.min(DarkFeatures.getLong(GENERATION_TIME_HARD_LIMIT_KEY, DEFAULT_GENERATION_TIME_HARD_LIMIT),
        MAXIMUM_GENERATION_TIME_HARD_LIMIT));
  }

  /**
   * Registers the generation unless the spec is blocked, in which case the state is left as it
   * was. Returns true exactly when the generation was registered.
   */
  public boolean add(ForestSpec forestSpec, Generation generation) {
    State oldState = replace(forestSpec, state -> state == null
        ? State.running(generation)
        : state.isBlocked() ? state : state.add(generation));
    return oldState == null || !oldState.isBlocked();
  }

  public boolean remove(ForestSpec forestSpec, Generation generation) {
    State oldState = replace(forestSpec, state -> {
      if (state == null) {
        return null;
      }
      State newState = state.remove(generation);
      // The entry is dropped once it is neither blocked nor holding generations. The result tells
      // whether the generation was present before.
      return newState.isBlocked() || !newState.getGenerations().isEmpty() ? newState : null;
    });
    return oldState != null && oldState.getGenerations().contains(generation);
  }

  /**
   * Blocks the spec, creating a blocked entry if there was none. Returns the generations that were
   * running when it became blocked; an already blocked spec yields an empty list.
   */
  public List<Generation> block(ForestSpec spec) {
    State oldState = replace(spec, state -> state == null
        ? State.blocked()
        : state.isBlocked() ? state : state.block());
    return oldState == null || oldState.isBlocked() ? Collections.emptyList()
        : Collections.unmodifiableList(oldState.getGenerations());
  }

  /**
   * Like block, but a spec with no entry stays absent instead of being blocked.
   */
  public List<Generation> blockIfRunning(ForestSpec forestSpec) {
    State oldState = replace(forestSpec, state -> state == null
        ? null
        : state.isBlocked() ? state : state.block());
    return oldState == null || oldState.isBlocked() ? Collections.emptyList()
        : Collections.unmodifiableList(oldState.getGenerations());
  }

  public List<Generation> get(ForestSpec forestSpec) {
    State state = myStates.get(forestSpec);
    return state == null ? Collections.emptyList() : Collections.unmodifiableList(state.getGenerations());
  }

  /**
   * A blocked entry with no generations is removed outright; otherwise it becomes running and
   * keeps its generations. Returns whether the spec was blocked.
   */
  public boolean unblock(ForestSpec forestSpec) {
    State oldState = replace(forestSpec, state -> state == null
        ? null
        : state.isBlocked() ? (state.getGenerations().isEmpty() ? null : state.unblock()) : state);
    return oldState != null && oldState.isBlocked();
  }

  public boolean isBlocked(ForestSpec forestSpec) {
    State state = myStates.get(forestSpec);
    return state != null && state.isBlocked();
  }

  public LongLongMap getGeneratorTimes(ForestSpec forestSpec) {
    State state = myStates.get(forestSpec);
    return state == null ? LongLongMap.EMPTY : state.getGeneratorTimes();
  }

  public void setGeneratorTimes(ForestSpec forestSpec, LongLongMap generatorTimes) {
    // Times are recorded only while the spec is blocked; otherwise the call changes nothing.
    replace(forestSpec, state -> state == null || !state.isBlocked()
        ? state
        : state.withGeneratorTimes(generatorTimes));
  }

  public long getGenerationTimeHardLimit() {
    return myGenerationTimeHardLimit;
  }

  public long getGenerationTimeLimit(ForestSpec forestSpec) {
    Long structureId = forestSpec == null ? null : forestSpec.getStructureId();
    // A per-structure value of 0 means unset and falls back to the global property, default 30 s.
    // The result is capped by the hard limit; for example, a structure setting of 900 with a 600 s
    // hard limit gives 600.
    long limit = structureId != null ? myStructurePropertyService.getLong(structureId, GENERATION_TIME_LIMIT_KEY, 0) : 0;
    if (limit == 0) {
      limit = myPropertyService.getLong(GENERATION_TIME_LIMIT_KEY, DEFAULT_GENERATION_TIME_LIMIT);
    }
    return Math.min(limit, getGenerationTimeHardLimit());
  }

  public void setGenerationTimeLimit(ForestSpec forestSpec, long timeInSeconds) {
    // The accepted range is 5 s up to the hard limit, both ends included.
    if (timeInSeconds < MINIMAL_GENERATION_TIME_LIMIT) {
      throw new IllegalArgumentException("Generation time limit should be more than 5s");
    }
    if (timeInSeconds > getGenerationTimeHardLimit()) {
      throw new IllegalArgumentException("Generation time limit should be less than hard limit");
    }
    if (forestSpec == null) {
      myPropertyService.set(GENERATION_TIME_LIMIT_KEY, timeInSeconds);
    } else {
      Long structureId = forestSpec.getStructureId();
      if (structureId == null) {
        throw new IllegalArgumentException("Forest spec should contain structure id to specify time limit");
      }
      myStructurePropertyService.setValue(structureId, GENERATION_TIME_LIMIT_KEY, timeInSeconds);
      // A per-structure change is also pushed to the running generations of every spec with that
      // structure id; a global change is not pushed to running generations.
      myStates.forEach((spec, state) -> {
        if (structureId.equals(spec.getStructureId())) {
          state.getGenerations().forEach(generation -> generation.setGenerationTimeLimit(timeInSeconds));
        }
      });
    }
  }

  // atomically applies the update and returns the state that was there before
  private State replace(ForestSpec forestSpec, Function<State, State> updateFunction) {
    AtomicReference<State> oldState = new AtomicReference<>();
    // oldState captures the value compute passes in before the update runs, so the caller sees the
    // prior state; an update returning null removes the entry.
    myStates.compute(forestSpec, (key, state) -> updateFunction.apply(oldState.updateAndGet(s -> state)));
    return oldState.get();
  }

  /**
   * Immutable snapshot: add and remove copy the list, so lists already handed out by get are not
   * changed by later updates.
   */
  private static class State {
    final boolean myBlocked;
    final List<Generation> myGenerations;
    final LongLongMap myGeneratorTimes;

    static State running(Generation generation) {
      return new State(false, Collections.singletonList(generation), LongLongMap.EMPTY);
    }

    static State blocked() {
      return new State(true, Collections.emptyList(), LongLongMap.EMPTY);
    }

    State(boolean blocked, List<Generation> generations, LongLongMap generatorTimes) {
      myBlocked = blocked;
      myGenerations = generations;
      myGeneratorTimes = generatorTimes;
    }

    boolean isBlocked() {
      return myBlocked;
    }

    List<Generation> getGenerations() {
      return myGenerations;
    }

    LongLongMap getGeneratorTimes() {
      return myGeneratorTimes;
    }

    State add(Generation generation) {
      List<Generation> generations = new ArrayList<>(myGenerations);
      generations.add(generation);
      return new State(myBlocked, generations, myGeneratorTimes);
    }

    State remove(Generation generation) {
      List<Generation> generations = new ArrayList<>(myGenerations);
      generations.remove(generation);
      return new State(myBlocked, generations, myGeneratorTimes);
    }

    State block() {
      return new State(true, myGenerations, LongLongMap.EMPTY);
    }

    State unblock() {
      return new State(false, myGenerations, LongLongMap.EMPTY);
    }

    State withGeneratorTimes(LongLongMap generatorTimes) {
      return new State(myBlocked, myGenerations, generatorTimes);
    }
  }
}
