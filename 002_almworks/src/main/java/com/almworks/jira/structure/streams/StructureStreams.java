/*
 * Holds the filter keys, object types and verbs that the option provider and the query builder
 * share. Each type and verb is made by a factory bound to an IRI prefix: structure-specific ones
 * go under the structure base IRI, and the rest go under the Atlassian types IRI or the standard
 * activity-streams schema.
 */
package com.almworks.jira.structure.streams;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityObjectTypes;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.ActivityVerbs;

public class StructureStreams {
  public static final String STRUCTURE_IRI_BASE = "http://structure.almworks.com/syndication/";
  public static final String STRUCTURE_KEY = "structure";
  public static final String ANCESTOR_KEY = "ancestor";
  public static final String SYNCHRONIZER_KEY = "synchronizer";

  public static class ObjectTypes {
    public static final String STRUCTURE_IRI = STRUCTURE_IRI_BASE + "types/";
    public static final ActivityObjectTypes.TypeFactory ATLASSIAN_FACTORY = ActivityObjectTypes.newTypeFactory("http://streams.atlassian.com/syndication/types/");
    public static final ActivityObjectTypes.TypeFactory STRUCTURE_FACTORY = ActivityObjectTypes.newTypeFactory(STRUCTURE_IRI);

    /**
     * The structure object type reuses the filter key string as its name.
     */
    public static final ActivityObjectType STRUCTURE = STRUCTURE_FACTORY.newType(StructureStreams.STRUCTURE_KEY);
    public static final ActivityObjectType ISSUE = ATLASSIAN_FACTORY.newType("issue");
    public static final ActivityObjectType ITEM = STRUCTURE_FACTORY.newType("item");
  }

  public static class Verbs {
    public static final String STRUCTURE_IRI = STRUCTURE_IRI_BASE + "verbs/";

    public static final ActivityVerbs.VerbFactory STANDARD_FACTORY = ActivityVerbs.newVerbFactory("http://activitystrea.ms/schema/1.0/");
    public static final ActivityVerbs.VerbFactory STRUCTURE_FACTORY = ActivityVerbs.newVerbFactory(STRUCTURE_IRI);
    public static final ActivityVerb POST = ActivityVerbs.post();
    /**
     * Static fields initialise in textual order, so UPDATE has to stay above MOVE, which names it
     * as parent; placed below, MOVE would get a null parent.
     */
    public static final ActivityVerb UPDATE = ActivityVerbs.update();
    public static final ActivityVerb DELETE = STANDARD_FACTORY.newVerb("delete");
    public static final ActivityVerb ADD = STANDARD_FACTORY.newVerb("add");
    /**
     * MOVE is the only verb here given a parent (UPDATE); ADD and REMOVE use the standard schema,
     * while COPY and MOVE sit under the structure IRI.
     */
    public static final ActivityVerb MOVE = STRUCTURE_FACTORY.newVerb("move", UPDATE);
    public static final ActivityVerb REMOVE = STANDARD_FACTORY.newVerb("remove");
    public static final ActivityVerb COPY = STRUCTURE_FACTORY.newVerb("copy");
  }
}
