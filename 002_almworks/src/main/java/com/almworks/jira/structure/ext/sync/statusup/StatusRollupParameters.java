/*
 * Holds the settings of a status rollup synchronizer as a bean that JAXB maps to and from XML and
 * that Java serialization can store. The settings cover which projects and issue types apply (each
 * either "all" or an explicit list), a resolution id, and per-status rules. Each StateParams names
 * a status and either allows all transitions or lists AllowedTransition entries, each identified
 * by workflow name and action id. Array fields start empty but setters accept null, so the list
 * getters turn null into an empty list. equals and hashCode compare every field by content at all
 * three levels.
 */
package com.almworks.jira.structure.ext.sync.statusup;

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

@XmlRootElement(name = "status-rollup-synchronizer")
@XmlType(propOrder = {
  "applicableToAllProjects", "applicableProjects", "applicableToAllTypes", "applicableTypes", "resolutionId", "states"
})
public class StatusRollupParameters implements Serializable {
  // Changing this value makes previously serialized instances fail to deserialize.
  private static final long serialVersionUID = 6603043519717278233L;
  private boolean myApplicableToAllProjects;
  // Starts as an empty array, but setApplicableProjects can store null, which
  // getApplicableProjects then returns as is and getApplicableProjectsList passes to LongArray.
  private long[] myApplicableProjects = new long[0];
  private boolean myApplicableToAllTypes;
  private String[] myApplicableTypes = new String[0];
  private StateParams[] myStates = new StateParams[0];
  // Null until set; equals treats two null ids as equal.
  private String myResolutionId;


  public String getResolutionId() {
    return myResolutionId;
  }

  public boolean isApplicableToAllProjects() {
    return myApplicableToAllProjects;
  }

  // Gives callers the ids through the integers collection API. The plain array getter below is the
  // property JAXB writes.
  public LongList getApplicableProjectsList() {
    return new LongArray(myApplicableProjects);
  }

  // The wrapper and element names produce an applicableProjects element holding one projectId
  // element per id. The live array is returned, so edits to it change this object.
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

  // Null becomes an empty list. Otherwise the list is backed by the array, so it is fixed-size and
  // set writes through to the array.
  public List<String> getApplicableTypesList() {
    return myApplicableTypes == null ? Collections.emptyList() : Arrays.asList(myApplicableTypes);
  }

  // Unlike the types list this view is unmodifiable, though it still reflects later changes to the
  // array's elements.
  public List<StateParams> getStatesList() {
    return myStates == null ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(myStates));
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

  // A null collection stores null rather than an empty array, which getStates then returns and
  // getStatesList reports as an empty list.
  public void setStatesList(Collection<StateParams> states) {
    myStates = states == null ? null : states.toArray(new StateParams[states.size()]);
  }

  public void setStates(StateParams[] states) {
    myStates = states;
  }

  public void setResolutionId(String resolutionId) {
    myResolutionId = resolutionId;
  }

  // Arrays.equals compares element by element and treats two null arrays as equal, so a null array
  // and an empty one are unequal.
  @Override
  public boolean equals(Object o) {
    if(this == o)
      return true;
    if(o == null || getClass() != o.getClass())
      return false;

    StatusRollupParameters that = (StatusRollupParameters) o;

    if(myApplicableToAllProjects != that.myApplicableToAllProjects)
      return false;
    if(myApplicableToAllTypes != that.myApplicableToAllTypes)
      return false;
    if(!Arrays.equals(myApplicableProjects, that.myApplicableProjects))
      return false;
    if(!Arrays.equals(myApplicableTypes, that.myApplicableTypes))
      return false;
    if(myResolutionId != null ? !myResolutionId.equals(that.myResolutionId) : that.myResolutionId != null)
      return false;
    if(!Arrays.equals(myStates, that.myStates))
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same six fields as equals, with the usual 31 multiplier and 0 for nulls, so equal
    // objects hash alike. Arrays.hashCode over myStates calls each StateParams.hashCode.
    int result = myApplicableToAllProjects ? 1 : 0;
    result = 31 * result + (myApplicableProjects != null ? Arrays.hashCode(myApplicableProjects) : 0);
    result = 31 * result + (myApplicableToAllTypes ? 1 : 0);
    result = 31 * result + (myApplicableTypes != null ? Arrays.hashCode(myApplicableTypes) : 0);
    result = 31 * result + (myStates != null ? Arrays.hashCode(myStates) : 0);
    result = 31 * result + (myResolutionId != null ? myResolutionId.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Arrays are printed through list views so that each element appears via its own toString, and
    // project ids go through LongArray.
    return "StatusRollupParameters{" +
      "myApplicableToAllProjects=" + myApplicableToAllProjects +
      ", myApplicableProjects=" + new LongArray(myApplicableProjects) +
      ", myApplicableToAllTypes=" + myApplicableToAllTypes +
      ", myApplicableTypes=" + (myApplicableTypes == null ? null : Arrays.asList(myApplicableTypes)) +
      ", myStates=" + (myStates == null ? null : Arrays.asList(myStates)) +
      ", myResolutionId='" + myResolutionId + '\'' +
      '}';
  }

  // Rule for one status. The flag and the explicit transition list are stored independently, and
  // both take part in equality.
  @XmlRootElement(name = "state")
  @XmlType(name = "state", propOrder = {"statusId", "allTransitionsAllowed", "allowedTransitions"})
  public static class StateParams implements Serializable {
    private static final long serialVersionUID = 6603043519717278232L;
    private String myStatusId;
    private boolean myAllTransitionsAllowed;
    private AllowedTransition[] myAllowedTransitions = new AllowedTransition[0];

    public String getStatusId() {
      return myStatusId;
    }

    public boolean isAllTransitionsAllowed() {
      return myAllTransitionsAllowed;
    }

    // A fixed-size view backed by the array, or an empty list when the array is null.
    public List<AllowedTransition> getAllowedTransitionsList() {
      return myAllowedTransitions == null ? Collections.emptyList() : Arrays.asList(myAllowedTransitions);
    }

    public void setStatusId(String statusId) {
      myStatusId = statusId;
    }

    public void setAllTransitionsAllowed(boolean allTransitionsAllowed) {
      myAllTransitionsAllowed = allTransitionsAllowed;
    }

    // A null collection stores null, which getAllowedTransitions returns and
    // getAllowedTransitionsList maps to an empty list.
    public void setAllowedTransitionsList(Collection<AllowedTransition> allowedTransitions) {
      myAllowedTransitions = allowedTransitions == null ? null : allowedTransitions.toArray(new AllowedTransition[allowedTransitions.size()]);
    }

    // The XML nests each entry as a transition element inside an allowedTransitions wrapper.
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
      if(this == o)
        return true;
      if(o == null || getClass() != o.getClass())
        return false;

      StateParams that = (StateParams) o;

      if(myAllTransitionsAllowed != that.myAllTransitionsAllowed)
        return false;
      // Transitions are compared position by position through AllowedTransition.equals, so the
      // same transitions in a different order make the states unequal.
      if(!Arrays.equals(myAllowedTransitions, that.myAllowedTransitions))
        return false;
      if(myStatusId != null ? !myStatusId.equals(that.myStatusId) : that.myStatusId != null)
        return false;

      return true;
    }

    @Override
    public int hashCode() {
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

  // A transition is identified by the pair of workflow name and action id, as both equals and
  // hashCode use the two together.
  @XmlRootElement(name = "transition")
  @XmlType(name = "transition")
  public static class AllowedTransition implements Serializable {
    private static final long serialVersionUID = 6603043519717278231L;
    private String myWorkflowName;
    private int myActionId;

    /**
     * The no-argument constructor lets JAXB create the object before filling it through the
     * setters.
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
      if(this == o)
        return true;
      if(o == null || getClass() != o.getClass())
        return false;

      AllowedTransition that = (AllowedTransition) o;

      if(myActionId != that.myActionId)
        return false;
      if(myWorkflowName != null ? !myWorkflowName.equals(that.myWorkflowName) : that.myWorkflowName != null)
        return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Example: a null workflow name with action 5 hashes to 31 * 0 + 5 = 5.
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
