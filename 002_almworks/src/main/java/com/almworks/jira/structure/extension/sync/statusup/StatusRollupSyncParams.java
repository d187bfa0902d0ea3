/*
 * Exposes status roll-up settings as typed accessors over one plain map. Setters write into that
 * map, and getters read it back through a MapObject view of the same map. Each call to getStates
 * rebuilds fresh StateParams objects, so editing the returned objects changes nothing stored until
 * setStates is called. toMap returns the backing map itself, which is the form that holds the
 * settings.
 */
package com.almworks.jira.structure.extension.sync.statusup;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.MapObject;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import com.atlassian.jira.util.json.JSONArray;

public class StatusRollupSyncParams {
  /**
   * Turns entry i of a stored JSON array into a StateParams. It uses
   * ALLOWED_TRANSITION_LIST_EXTRACTOR only inside apply, after class initialization, so declaring
   * that field later is harmless.
   */
  private static final BiFunction<JSONArray, Integer, StateParams> STATE_PARAMS_LIST_EXTRACTOR = new BiFunction<JSONArray, Integer, StateParams>() {
    @Override
    public StateParams apply(JSONArray array, Integer i) {
      MapObject mobj = MapObject.from(array.opt(i));
      String statusId = mobj.getString("statusId");
      boolean allTransitionsAllowed = mobj.getBoolean("allTransitionsAllowed");
      List<AllowedTransition> allowedTransitions;
      // If all transitions are allowed, any stored transition list is skipped and an empty list is
      // used instead.
      if (allTransitionsAllowed) {
        allowedTransitions = Collections.emptyList();
      } else {
        // extract if there are already defined actions
        allowedTransitions = mobj.getList("allowedTransitions", ALLOWED_TRANSITION_LIST_EXTRACTOR);
      }
      return new StateParams(statusId, allTransitionsAllowed,allowedTransitions);
    }
  };

  /**
   * Reads the workflow name and the integer action id from entry i.
   */
  private static final BiFunction<JSONArray, Integer, AllowedTransition> ALLOWED_TRANSITION_LIST_EXTRACTOR = (array, i) -> {
    MapObject mobj = MapObject.from(array.opt(i));
    String workflowName = mobj.getString("workflowName");
    int actionId = mobj.getInt("actionId");
    return new AllowedTransition(workflowName, actionId);
  };

  /**
   * The reverse of the extractor. The allowedTransitions key is written only for a non-null,
   * non-empty list, so a state that allows all transitions is stored as just the id and the flag.
   */
  private static final La<StateParams, Map<String, Object>> STATE_PARAMS_TO_MAP = new La<StateParams, Map<String, Object>>() {
    @Override
    public Map<String, Object> la(StateParams status) {
      ImmutableMap.Builder<String, Object> p = ImmutableMap.builder();
      p.put("statusId", status.getStatusId());
      p.put("allTransitionsAllowed", status.isAllTransitionsAllowed());
      List<AllowedTransition> allowedTransitions = status.getAllowedTransitions();
      if (allowedTransitions != null && !allowedTransitions.isEmpty())
        p.put("allowedTransitions", ALLOWED_TRANSITION_TO_MAP.arrayList(allowedTransitions));
      return p.build();
    }
  };

  /**
   * Produces the two keys that ALLOWED_TRANSITION_LIST_EXTRACTOR reads back.
   */
  private static final La<AllowedTransition, Map<String, Object>> ALLOWED_TRANSITION_TO_MAP = new La<AllowedTransition, Map<String, Object>>() {
    @Override
    public Map<String, Object> la(AllowedTransition transition) {
      return ImmutableMap.of("workflowName", transition.getWorkflowName(), "actionId", transition.getActionId());
    }
  };

  /**
   * The raw map that the setters write. myMapObject reads the same map, so a write is visible to
   * the next get.
   */
  private final Map<String, Object> myMap;
  private final MapObject myMapObject;

  public StatusRollupSyncParams() {
    // With capacity 4 and load factor 1, the table grows only once a fifth entry is added.
    this(new HashMap<String, Object>(4, 1f));
  }

  /**
   * Wraps the given map without copying it, so the setters also change the caller's map.
   */
  public StatusRollupSyncParams(Map<String, Object> map) {
    myMap = map;
    myMapObject = new MapObject(map);
  }

  public boolean isApplicableToAllProjects() {
    return myMapObject.getBoolean("applicableToAllProjects");
  }

  public void setApplicableToAllProjects(boolean applicableToAllProjects) {
    myMap.put("applicableToAllProjects", applicableToAllProjects);
  }

  public List<Long> getApplicableProjects() {
    return myMapObject.getLongList("applicableProjects");
  }

  public void setApplicableProjects(List<Long> applicableProjects) {
    myMap.put("applicableProjects", applicableProjects);
  }

  public boolean isApplicableToAllTypes() {
    return myMapObject.getBoolean("applicableToAllTypes");
  }

  public void setApplicableToAllTypes(boolean applicableToAllTypes) {
    myMap.put("applicableToAllTypes", applicableToAllTypes);
  }

  public List<String> getApplicableTypes() {
    return myMapObject.getStringList("applicableTypes");
  }

  public void setApplicableTypes(List<String> applicableTypes) {
    myMap.put("applicableTypes", applicableTypes);
  }

  public String getResolutionId() {
    return myMapObject.getString("resolutionId");
  }

  public void setResolutionId(String resolutionId) {
    myMap.put("resolutionId", resolutionId);
  }

  public List<StateParams> getStates() {
    // Parses the stored list on each call, so the returned objects are new every time.
    return myMapObject.getList("states", STATE_PARAMS_LIST_EXTRACTOR);
  }

  public void setStates(List<StateParams> states) {
    // Stores maps rather than the StateParams objects, so toMap holds only plain values.
    myMap.put("states", STATE_PARAMS_TO_MAP.arrayList(states));
  }

  public Map<String, Object> toMap() {
    return myMap;
  }
}
