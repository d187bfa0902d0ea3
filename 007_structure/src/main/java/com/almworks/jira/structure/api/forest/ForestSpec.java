package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names a forest that a {@link ForestSource} gives: a structure (with generated rows or only its skeleton),
 * a query ({@link SQuery}) or the clipboard, with transformations applied on top, optionally secured
 * for a user (rows the user may not see are hidden). Immutable.
 */
public final class ForestSpec {
  /**
   * Exactly one of myStructureId, mySQuery and myClipboardSessionId is non-null; the constructor
   * enforces this.
   */
  @Nullable
  private final Long myStructureId;
  private final boolean mySkeleton;
  @Nullable
  private final SQuery mySQuery;
  @Nullable
  private final String myClipboardSessionId;
  private final boolean mySecured;
  @Nullable
  private final String myUserKey;
  @NotNull
  private final List<Transformation> myTransformations;
  private final boolean myTitle;
  @Nullable
  private final Integer myVersion;

  private ForestSpec(@Nullable Long structureId, boolean skeleton, @Nullable SQuery sQuery, @Nullable String clipboardSessionId,
    boolean secured, @Nullable String userKey, @Nullable List<Transformation> transformations, boolean title)
  {
    this(structureId, skeleton, sQuery, clipboardSessionId, secured, userKey, transformations, title, null);
  }

  private ForestSpec(@Nullable Long structureId, boolean skeleton, @Nullable SQuery sQuery, @Nullable String clipboardSessionId,
    boolean secured, @Nullable String userKey, @Nullable List<Transformation> transformations, boolean title, @Nullable Integer version)
  {
    // A version only applies to a structure, so it is dropped for query and clipboard specs.
    myVersion = structureId == null ? null : version;
    // Counts the sources given. None fails, and so do two, such as a structure id together with a
    // query.
    int sources = (structureId != null ? 1 : 0) + (sQuery != null ? 1 : 0) + (clipboardSessionId != null ? 1 : 0);
    if (sources != 1) throw new IllegalArgumentException("a forest spec needs exactly one of structure, query or clipboard");
    myStructureId = structureId;
    // Skeleton only applies to structures; a query or clipboard spec never reports it.
    mySkeleton = skeleton && structureId != null;
    mySQuery = sQuery;
    myClipboardSessionId = clipboardSessionId;
    mySecured = secured;
    // The user key is kept only where it is used: for secured specs, and for queries, which run as
    // that user. Unsecured structure and clipboard specs drop it, so they compare equal whatever
    // key was passed in.
    myUserKey = secured || sQuery != null ? userKey : null;
    // Null or empty becomes the shared empty list. Otherwise it is copied into an unmodifiable
    // list, so later changes to the caller's list cannot reach this spec.
    myTransformations = transformations == null || transformations.isEmpty() ? Collections.emptyList()
      : Collections.unmodifiableList(new ArrayList<>(transformations));
    myTitle = title;
  }

  // ---------------- factories

  /** The structure's forest with generated rows, secured for the current user. */
  @NotNull
  public static ForestSpec structure(long structureId) {
    // Reads the logged-in user at this call; the spec keeps that key, whoever is logged in later.
    return builder().setStructureId(structureId).setSecured(true).setCurrentUserKey().build();
  }

  /** The structure's forest with generated rows, secured for the given user (null for the anonymous user). */
  @NotNull
  public static ForestSpec structure(long structureId, @Nullable ApplicationUser user) {
    return builder().setStructureId(structureId).setSecured(true).setUserKey(user == null ? null : user.getKey()).build();
  }

  /** The structure's forest with generated rows, not secured. */
  @NotNull
  public static ForestSpec unsecuredStructure(long structureId) {
    return builder().setStructureId(structureId).setSecured(false).build();
  }

  /** The structure's stored rows only (no generation), not secured. */
  @NotNull
  public static ForestSpec skeleton(long structureId) {
    return builder().setStructureId(structureId).setSkeleton(true).setSecured(false).build();
  }

  /** The forest of a query of the given type (for example "jql", "text"), not secured. */
  @NotNull
  public static ForestSpec sQuery(@NotNull String type, @Nullable String query) {
    // No user key is set here, so even though a query would keep one, this spec's key is null.
    return builder().setSQuery(type, query).build();
  }

  /** The clipboard of the given session. */
  @NotNull
  public static ForestSpec clipboard(@NotNull String sessionId) {
    return builder().setClipboardSessionId(sessionId).build();
  }

  @NotNull
  public static Builder builder() {
    return new Builder();
  }

  @NotNull
  public static Builder builder(@Nullable ForestSpec spec) {
    return new Builder(spec);
  }

  /**
   * @throws IllegalArgumentException if the JSON form names no source or more than one
   */
  @NotNull
  public static ForestSpec fromRest(@Nullable RestForestSpec rest) {
    if (rest == null) throw new IllegalArgumentException("no forest spec");
    Builder b = builder();
    // The version is read only together with a structure id.
    if (rest.structureId != null) b.setStructureId(rest.structureId).setVersion(rest.version);
    // Setting a query clears the structure id set just above, so when both are given the query
    // wins and the version is dropped. A null showRecent counts as false.
    if (rest.sQuery != null) b.setSQuery(new SQuery(rest.sQuery.type, rest.sQuery.query, Boolean.TRUE.equals(rest.sQuery.showRecent)));
    // Skeleton given for a query is dropped by the constructor.
    b.setSkeleton(Boolean.TRUE.equals(rest.skeleton));
    // A missing secured flag means secured; with no user key given, the logged-in user is used.
    if (rest.secured == null || rest.secured) {
      b.setSecured(true);
      if (rest.userKey != null) b.setUserKey(rest.userKey);
      else b.setCurrentUserKey();
    } else {
      // Unsecured: the constructor keeps this key only for a query spec.
      b.setUserKey(rest.userKey);
    }
    if (rest.transformations != null) {
      for (RestForestSpec.RestTransformation t : rest.transformations) {
        // Null entries and entries without a module are skipped rather than failing.
        if (t != null && t.module != null) b.addTransformation(t.module, t.params);
      }
    }
    b.setTitle(Boolean.TRUE.equals(rest.title));
    return b.build();
  }

  @NotNull
  public RestForestSpec toRest() {
    RestForestSpec r = new RestForestSpec();
    r.structureId = myStructureId;
    r.version = myVersion;
    // False flags are left null, so the JSON form leaves them out.
    if (mySkeleton) r.skeleton = true;
    // Written even when false, because fromRest reads a missing flag as secured.
    r.secured = mySecured;
    r.userKey = myUserKey;
    if (mySQuery != null) {
      r.sQuery = new RestForestSpec.RestSQuery();
      r.sQuery.type = mySQuery.getType();
      r.sQuery.query = mySQuery.getQuery();
      if (mySQuery.isShowRecent()) r.sQuery.showRecent = true;
    }
    if (!myTransformations.isEmpty()) {
      r.transformations = new ArrayList<>();
      for (Transformation t : myTransformations) {
        RestForestSpec.RestTransformation rt = new RestForestSpec.RestTransformation();
        rt.module = t.getModule();
        // Empty params become null. fromRest passes null on, and Transformation turns it back into
        // the empty map, so the round trip gives an equal spec.
        rt.params = t.getParams().isEmpty() ? null : new LinkedHashMap<>(t.getParams());
        r.transformations.add(rt);
      }
    }
    if (myTitle) r.title = true;
    return r;
  }

  // ---------------- properties

  @Nullable
  public Long getStructureId() {
    return myStructureId;
  }

  public boolean isSkeleton() {
    return mySkeleton;
  }

  @Nullable
  public SQuery getSQuery() {
    return mySQuery;
  }

  @Nullable
  public String getClipboardSessionId() {
    return myClipboardSessionId;
  }

  public boolean isSecured() {
    return mySecured;
  }

  /** The user for whom the forest is secured (a query's also when not secured: its generators run as that user); null otherwise or for the anonymous user. */
  @Nullable
  public String getUserKey() {
    return myUserKey;
  }

  @NotNull
  public List<Transformation> getTransformations() {
    return myTransformations;
  }

  public boolean isTransformed() {
    return !myTransformations.isEmpty();
  }

  @Nullable
  public Transformation getLastTransformation() {
    return myTransformations.isEmpty() ? null : myTransformations.get(myTransformations.size() - 1);
  }

  /** The spec that the last transformation is applied to; this spec if it is not transformed. */
  @NotNull
  public ForestSpec getLastTransformedSpec() {
    if (myTransformations.isEmpty()) return this;
    // Drops only the last transformation: [a, b] gives the spec with [a]. subList is a view, but
    // the constructor copies it.
    return new ForestSpec(myStructureId, mySkeleton, mySQuery, myClipboardSessionId, mySecured, myUserKey,
      myTransformations.subList(0, myTransformations.size() - 1), myTitle, myVersion);
  }

  /** This spec without any transformation. */
  @NotNull
  public ForestSpec getUntransformedSpec() {
    if (myTransformations.isEmpty()) return this;
    // The constructor turns the null transformations into the shared empty list.
    return new ForestSpec(myStructureId, mySkeleton, mySQuery, myClipboardSessionId, mySecured, myUserKey, null, myTitle, myVersion);
  }

  /** The structure's history version whose forest is meant; null for the current forest. */
  @Nullable
  public Integer getVersion() {
    return myVersion;
  }

  /** True if the forest has the structure's title row on top. */
  public boolean hasTitle() {
    return myTitle;
  }

  /**
   * This spec with one more transformation at the end.
   */
  @NotNull
  public ForestSpec transform(@NotNull String module, @Nullable Map<String, ?> params) {
    return builder(this).addTransformation(module, params).build();
  }

  /** The same spec without the title row. */
  @NotNull
  public ForestSpec withoutTitle() {
    // Returns this when there is no title, so no new object is made.
    if (!myTitle) return this;
    return new ForestSpec(myStructureId, mySkeleton, mySQuery, myClipboardSessionId, mySecured, myUserKey, myTransformations, false, myVersion);
  }

  /** The same spec secured for the given user (null for the anonymous user). */
  @NotNull
  public ForestSpec secure(@Nullable String userKey) {
    // Returns this when already secured for the same user; two nulls count as the same anonymous
    // user.
    if (mySecured && Objects.equals(myUserKey, userKey)) return this;
    // Being secured keeps the user key even for structure and clipboard specs, which otherwise
    // drop it.
    return new ForestSpec(myStructureId, mySkeleton, mySQuery, myClipboardSessionId, true, userKey, myTransformations, myTitle, myVersion);
  }

  /** The same spec, not secured (a query keeps its user). */
  @NotNull
  public ForestSpec getUnsecured() {
    if (!mySecured) return this;
    // The key is passed on, but the constructor keeps it only for a query spec.
    return new ForestSpec(myStructureId, mySkeleton, mySQuery, myClipboardSessionId, false, myUserKey, myTransformations, myTitle, myVersion);
  }

  /** Calls the visitor's method for the kind of this spec: transformed, secured, structure, clipboard or query. */
  public <T> T accept(@NotNull Visitor<T> visitor) throws StructureException {
    // Order matters: transformations come first, then security, then the source. A transformed and
    // secured spec goes to visitTransformation.
    if (isTransformed()) return visitor.visitTransformation(this);
    if (isSecured()) return visitor.visitSecured(this);
    if (myClipboardSessionId != null) return visitor.visitClipboard(this);
    if (myStructureId != null) return visitor.visitStructure(this);
    // Only a query can be left here, since exactly one source is set.
    return visitor.visitSQuery(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ForestSpec)) return false;
    ForestSpec that = (ForestSpec) o;
    // Every field takes part, version included. The user key is already null where it does not
    // apply, so such specs match.
    return mySkeleton == that.mySkeleton && mySecured == that.mySecured && myTitle == that.myTitle
      && Objects.equals(myStructureId, that.myStructureId) && Objects.equals(mySQuery, that.mySQuery)
      && Objects.equals(myClipboardSessionId, that.myClipboardSessionId) && Objects.equals(myUserKey, that.myUserKey)
      && myTransformations.equals(that.myTransformations) && Objects.equals(myVersion, that.myVersion);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myStructureId, mySkeleton, mySQuery, myClipboardSessionId, mySecured, myUserKey, myTransformations, myTitle, myVersion);
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder("fs(");
    // Example: the skeleton of structure 5 at version 3, secured for key u, prints
    // fs(skeleton:5@3,user:u).
    if (myStructureId != null) b.append(mySkeleton ? "skeleton:" : "structure:").append(myStructureId).append(myVersion == null ? "" : "@" + myVersion);
    else if (mySQuery != null) b.append(mySQuery);
    else b.append("clipboard");
    if (mySecured) b.append(",user:").append(myUserKey);
    for (Transformation t : myTransformations) b.append(',').append(t);
    if (myTitle) b.append(",title");
    return b.append(')').toString();
  }

  // ---------------- nested types

  /** A query that gives a forest: its type (the module that runs it) and text. */
  public static final class SQuery {
    @NotNull
    private final String myType;
    @NotNull
    private final String myQuery;
    private final boolean myShowRecent;

    public SQuery(@NotNull String type, @Nullable String query, boolean showRecent) {
      // The null check also covers callers that ignore @NotNull; an empty type is rejected too.
      if (type == null || type.isEmpty()) throw new IllegalArgumentException("query type is required");
      myType = type;
      myQuery = StructureUtil.nn(query);
      myShowRecent = showRecent;
    }

    @NotNull
    public String getType() {
      return myType;
    }

    @NotNull
    public String getQuery() {
      return myQuery;
    }

    public boolean isShowRecent() {
      return myShowRecent;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof SQuery)) return false;
      SQuery that = (SQuery) o;
      return myShowRecent == that.myShowRecent && myType.equals(that.myType) && myQuery.equals(that.myQuery);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myType, myQuery, myShowRecent);
    }

    @Override
    public String toString() {
      // showRecent is not printed, so two queries that differ only in it print the same.
      return myType + ":" + myQuery;
    }
  }

  /** A transformation of a forest: the module that applies it and its parameters. */
  public static final class Transformation {
    @NotNull
    private final String myModule;
    @NotNull
    private final Map<String, Object> myParams;

    public Transformation(@NotNull String module, @Nullable Map<String, ?> params) {
      if (module == null || module.isEmpty()) throw new IllegalArgumentException("transformation module is required");
      myModule = module;
      // An unmodifiable copy that keeps insertion order; null or empty becomes the shared empty
      // map. Map equality ignores order, so the same params in another order still match.
      myParams = params == null || params.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(params));
    }

    @NotNull
    public String getModule() {
      return myModule;
    }

    @NotNull
    public Map<String, Object> getParams() {
      return myParams;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Transformation)) return false;
      Transformation that = (Transformation) o;
      return myModule.equals(that.myModule) && myParams.equals(that.myParams);
    }

    @Override
    public int hashCode() {
      // Uses the same fields as equals, so equal transformations hash alike.
      return myModule.hashCode() * 31 + myParams.hashCode();
    }

    @Override
    public String toString() {
      // Example: module m with params {a=1} prints m{a=1}, and with no params m{}.
      return myModule + myParams;
    }
  }

  public interface Visitor<T> {
    T visitStructure(ForestSpec spec) throws StructureException;

    T visitSQuery(ForestSpec spec) throws StructureException;

    T visitTransformation(ForestSpec spec) throws StructureException;

    /** A secured spec; by default, visits its unsecured spec. */
    default T visitSecured(ForestSpec spec) throws StructureException {
      // Visits the unsecured spec, so security is ignored unless the visitor overrides this
      // method.
      return spec.getUnsecured().accept(this);
    }

    /** A clipboard spec; by default, as a query. */
    default T visitClipboard(ForestSpec spec) throws StructureException {
      // Goes to visitSQuery even though getSQuery() is null for a clipboard spec.
      return visitSQuery(spec);
    }
  }

  /**
   * Setting one source clears the other two, so the last one set wins; build() then checks that
   * one is set.
   */
  public static final class Builder {
    private Long myStructureId;
    private boolean mySkeleton;
    private SQuery mySQuery;
    private String myClipboardSessionId;
    private boolean mySecured;
    private String myUserKey;
    private List<Transformation> myTransformations = new ArrayList<>();
    private boolean myTitle;
    private Integer myVersion;

    public Builder() {
    }

    /**
     * Starts from the spec's values; a null spec gives an empty builder.
     */
    public Builder(@Nullable ForestSpec spec) {
      if (spec != null) {
        myStructureId = spec.myStructureId;
        mySkeleton = spec.mySkeleton;
        mySQuery = spec.mySQuery;
        myClipboardSessionId = spec.myClipboardSessionId;
        mySecured = spec.mySecured;
        myUserKey = spec.myUserKey;
        // Copied into the builder's own list, so adding transformations here leaves the spec
        // untouched.
        myTransformations.addAll(spec.myTransformations);
        myTitle = spec.myTitle;
        myVersion = spec.myVersion;
      }
    }

    public Builder setStructureId(@Nullable Long structureId) {
      myStructureId = structureId;
      // Setting null only clears the id; the other sources stay as they were.
      if (structureId != null) {
        mySQuery = null;
        myClipboardSessionId = null;
      }
      return this;
    }

    public Builder setSkeleton(boolean skeleton) {
      mySkeleton = skeleton;
      return this;
    }

    public Builder setSQuery(@NotNull String type, @Nullable String query) {
      return setSQuery(new SQuery(type, query, false));
    }

    public Builder setSQuery(@Nullable SQuery sQuery) {
      mySQuery = sQuery;
      if (sQuery != null) {
        myStructureId = null;
        myClipboardSessionId = null;
      }
      return this;
    }

    public Builder setClipboardSessionId(@Nullable String sessionId) {
      myClipboardSessionId = sessionId;
      if (sessionId != null) {
        myStructureId = null;
        mySQuery = null;
      }
      return this;
    }

    public Builder setSecured(boolean secured) {
      mySecured = secured;
      return this;
    }

    public Builder setUserKey(@Nullable String userKey) {
      myUserKey = userKey;
      return this;
    }

    /** Secures the spec for the user who is logged in now. */
    public Builder setCurrentUserKey() {
      // Stays null if the lookup fails, which gives the anonymous user.
      String key = null;
      try {
        key = StructureUtil.getUserKey(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
      } catch (RuntimeException e) {
        // no host: anonymous
      }
      myUserKey = key;
      return this;
    }

    public Builder addTransformation(@NotNull String module, @Nullable Map<String, ?> params) {
      myTransformations.add(new Transformation(module, params));
      return this;
    }

    public Builder setTransformations(@Nullable List<Transformation> transformations) {
      // Copied, so later addTransformation calls do not change the caller's list.
      myTransformations = transformations == null ? new ArrayList<>() : new ArrayList<>(transformations);
      return this;
    }

    /** A version of the structure's history (for structure specs). */
    public Builder setVersion(@Nullable Integer version) {
      myVersion = version;
      return this;
    }

    public Builder setTitle(boolean title) {
      myTitle = title;
      return this;
    }

    @NotNull
    public ForestSpec build() {
      // The constructor checks and normalizes the values and copies the list, so the builder can
      // be changed and built again.
      return new ForestSpec(myStructureId, mySkeleton, mySQuery, myClipboardSessionId, mySecured, myUserKey, myTransformations, myTitle, myVersion);
    }
  }
}
