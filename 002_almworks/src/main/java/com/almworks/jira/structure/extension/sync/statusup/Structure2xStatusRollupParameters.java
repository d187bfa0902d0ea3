/*
 * Holds the settings of a status rollup synchronizer as a serializable, JAXB-bindable bean: the
 * project and issue-type scope, a resolution id, and an array of per-status states, each with its
 * own allowed workflow transitions. The data nests three levels: the outer parameters hold an
 * array of StateParams, and each StateParams holds an array of AllowedTransition. equals and
 * hashCode cascade through that nesting element by element. Arrays are the stored form, and JAXB
 * reads and writes them through the annotated getters. The ...List methods give list views, and
 * the ...List setters turn collections back into arrays. Setters keep the exact array or null they
 * are handed.
 */
package com.almworks.jira.structure.extension.sync.statusup;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the order in which these properties appear as child elements in the XML. Each
 * entry names a property formed by a getter/setter pair below, so renaming one of those accessors
 * means updating this list too.
 */
@XmlRootElement(name = "status-rollup-synchronizer")
@XmlType(propOrder = {
    "applicableToAllProjects", "applicableProjects",
    "applicableToAllTypes", "applicableTypes",
    "resolutionId",
    "states",
})
public class Structure2xStatusRollupParameters implements Serializable {
  private static final long serialVersionUID = 6603043519717278233L;

  private boolean myApplicableToAllProjects;
  // Starts as an empty array rather than null, but setApplicableProjects accepts null, so readers
  // of the field must still allow for null.
  private long[] myApplicableProjects = new long[0];

  private boolean myApplicableToAllTypes;
  private String[] myApplicableTypes = new String[0];

  // Has the same empty-array default as the other arrays; both setStates and setStatesList can
  // still leave it null.
  private StateParams[] myStates = new StateParams[0];

  private String myResolutionId;

  public String getResolutionId() {
    return myResolutionId;
  }

  public boolean isApplicableToAllProjects() {
    return myApplicableToAllProjects;
  }

  public LongList getApplicableProjectsList() {
    return new LongArray(myApplicableProjects);
  }

  // The wrapper writes one applicableProjects element holding a projectId element per id; types
  // and states follow the same pattern.
  @XmlElementWrapper(name = "applicableProjects")
  @XmlElement(name = "projectId")
  public long[] getApplicableProjects() {
    return myApplicableProjects;
  }

  public boolean isApplicableToAllTypes() {
    return myApplicableToAllTypes;
  }

  @XmlElementWrapper(name = "applicableTypes")
  @XmlElement(name = "typeId")
  public String[] getApplicableTypes() {
    return myApplicableTypes;
  }

  public List<String> getApplicableTypesList() {
    // Arrays.asList returns a fixed-size view backed by the array, so set() on the result writes
    // into this object, while add or remove throw. A null array reads as an empty list.
    return myApplicableTypes == null ? Collections.<String>emptyList() :Arrays.asList(myApplicableTypes);
  }

  public List<StateParams> getStatesList() {
    // Unlike the types list, this view is read-only, so callers cannot change the states through
    // it; a null array again yields an empty list.
    return myStates == null ? Collections.<StateParams>emptyList() : Collections.unmodifiableList(Arrays.asList(myStates));
  }

  @XmlElementWrapper(name = "states")
  @XmlElement(name = "state")
  public StateParams[] getStates() {
    return myStates;
  }

  public void setApplicableToAllProjects(boolean applicableToAllProjects) {
    myApplicableToAllProjects = applicableToAllProjects;
  }

  public void setApplicableProjects(long[] applicableProjects) {
    myApplicableProjects = applicableProjects;
  }

  public void setApplicableToAllTypes(boolean applicableToAllTypes) {
    myApplicableToAllTypes = applicableToAllTypes;
  }

  public void setApplicableTypes(String[] applicableTypes) {
    myApplicableTypes = applicableTypes;
  }

  public void setStatesList(Collection<StateParams> states) {
    // A null collection stores null, not an empty array. Sizing the target array to the collection
    // lets toArray fill it directly.
    myStates = states == null ? null : states.toArray(new StateParams[states.size()]);
  }

  public void setStates(StateParams[] states) {
    myStates = states;
  }

  public void setResolutionId(String resolutionId) {
    myResolutionId = resolutionId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Structure2xStatusRollupParameters that = (Structure2xStatusRollupParameters) o;

    if (myApplicableToAllProjects != that.myApplicableToAllProjects) return false;
    if (myApplicableToAllTypes != that.myApplicableToAllTypes) return false;
    // Arrays.equals compares element by element in order, so the same projects listed in a
    // different order are unequal. A null array never equals an empty one, even though both read
    // as empty lists.
    if (!Arrays.equals(myApplicableProjects, that.myApplicableProjects)) return false;
    if (!Arrays.equals(myApplicableTypes, that.myApplicableTypes)) return false;
    if (myResolutionId != null ? !myResolutionId.equals(that.myResolutionId) : that.myResolutionId != null) return false;
    // Comparing elements here calls StateParams.equals, which in turn compares AllowedTransition
    // arrays, so equality covers the whole nested structure.
    if (!Arrays.equals(myStates, that.myStates)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the usual 31-multiplier combination. Null arrays add 0 while an empty array hashes to
    // 1, which agrees with equals treating the two as different. With both flags false, every
    // array null and no resolution id, the result stays 0.
    int result = (myApplicableToAllProjects ? 1 : 0);
    result = 31 * result + (myApplicableProjects != null ? Arrays.hashCode(myApplicableProjects) : 0);
    result = 31 * result + (myApplicableToAllTypes ? 1 : 0);
    result = 31 * result + (myApplicableTypes != null ? Arrays.hashCode(myApplicableTypes) : 0);
    result = 31 * result + (myStates != null ? Arrays.hashCode(myStates) : 0);
    result = 31 * result + (myResolutionId != null ? myResolutionId.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "StatusRollupParameters{" +
        "myApplicableToAllProjects=" + myApplicableToAllProjects +
        ", myApplicableProjects=" + new LongArray(myApplicableProjects) +
        ", myApplicableToAllTypes=" + myApplicableToAllTypes +
        ", myApplicableTypes=" + (myApplicableTypes == null ? null : Arrays.asList(myApplicableTypes)) +
        ", myStates=" + (myStates == null ? null : Arrays.asList(myStates)) +
        ", myResolutionId='" + myResolutionId + '\'' +
        '}';
  }

  // One configured status: a status id, a flag for allowing all transitions, and an explicit array
  // of allowed transitions.
  @XmlRootElement(name = "state")
  @XmlType(name = "state", propOrder = {
      "statusId", "allTransitionsAllowed", "allowedTransitions"
  })
  public static class StateParams implements Serializable {
    private static final long serialVersionUID = 6603043519717278232L;

    private String myStatusId;
    private boolean myAllTransitionsAllowed;
    // Stored as an array for JAXB; the List getter and setter convert, and a null collection is
    // stored as null.
    private AllowedTransition[] myAllowedTransitions = new AllowedTransition[0];

    public String getStatusId() {
      return myStatusId;
    }

    public boolean isAllTransitionsAllowed() {
      return myAllTransitionsAllowed;
    }

    public List<AllowedTransition> getAllowedTransitionsList() {
      return myAllowedTransitions == null ? Collections.<AllowedTransition>emptyList() : Arrays.asList(myAllowedTransitions);
    }

    public void setStatusId(String statusId) {
      myStatusId = statusId;
    }

    public void setAllTransitionsAllowed(boolean allTransitionsAllowed) {
      myAllTransitionsAllowed = allTransitionsAllowed;
    }

    public void setAllowedTransitionsList(Collection<AllowedTransition> allowedTransitions) {
      myAllowedTransitions = allowedTransitions == null ? null : allowedTransitions.toArray(new AllowedTransition[allowedTransitions.size()]);
    }

    // Maps to an allowedTransitions element holding one transition element per array entry.
    @XmlElementWrapper(name = "allowedTransitions")
    @XmlElement(name = "transition")
    public AllowedTransition[] getAllowedTransitions() {
      return myAllowedTransitions;
    }

    public void setAllowedTransitions(AllowedTransition[] allowedTransitions) {
      myAllowedTransitions = allowedTransitions;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      StateParams that = (StateParams) o;

      if (myAllTransitionsAllowed != that.myAllTransitionsAllowed) return false;
      if (!Arrays.equals(myAllowedTransitions, that.myAllowedTransitions)) return false;
      if (myStatusId != null ? !myStatusId.equals(that.myStatusId) : that.myStatusId != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Combines the status id hash, the flag and the transitions array hash, with the same null
      // rules as the outer class.
      int result = myStatusId != null ? myStatusId.hashCode() : 0;
      result = 31 * result + (myAllTransitionsAllowed ? 1 : 0);
      result = 31 * result + (myAllowedTransitions != null ? Arrays.hashCode(myAllowedTransitions) : 0);
      return result;
    }

    @Override
    public String toString() {
      return "StateParams{" +
          "myStatusId='" + myStatusId + '\'' +
          ", myAllTransitionsAllowed=" + myAllTransitionsAllowed +
          ", myAllowedTransitions=" + (myAllowedTransitions == null ? null : Arrays.asList(myAllowedTransitions)) +
          '}';
    }
  }

  // A transition identified by a workflow name together with a numeric action id; both fields take
  // part in equality and hashing.
  @XmlRootElement(name = "transition")
  @XmlType(name = "transition")
  public static class AllowedTransition implements Serializable {
    private static final long serialVersionUID = 6603043519717278231L;

    private String myWorkflowName;
    private int myActionId;

    /**
     * JAXB uses a no-arg constructor to create instances when reading XML, then fills them through
     * the setters.
     */
    public AllowedTransition() {
    }

    public AllowedTransition(String workflowName, int actionId) {
      myWorkflowName = workflowName;
      myActionId = actionId;
    }

    public int getActionId() {
      return myActionId;
    }

    public String getWorkflowName() {
      return myWorkflowName;
    }

    public void setWorkflowName(String workflowName) {
      myWorkflowName = workflowName;
    }

    public void setActionId(int actionId) {
      myActionId = actionId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      AllowedTransition that = (AllowedTransition) o;

      if (myActionId != that.myActionId) return false;
      if (myWorkflowName != null ? !myWorkflowName.equals(that.myWorkflowName) : that.myWorkflowName != null)
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      // With a null workflow name and action id 5, the hash is 31 * 0 + 5 = 5.
      int result = myWorkflowName != null ? myWorkflowName.hashCode() : 0;
      result = 31 * result + myActionId;
      return result;
    }

    @Override
    public String toString() {
      return "AllowedTransition{" +
          "myWorkflowName='" + myWorkflowName + '\'' +
          ", myActionId=" + myActionId +
          '}';
    }
  }

}
