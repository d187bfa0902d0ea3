package com.almworks.jira.structure.api.view;

import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stored properties of a view. Immutable; see {@link Builder}.
 */
public final class StructureViewBean {
  /**
   * build fills in the defaults, so EMPTY has ID 0, an empty name and description, no owner, no
   * permission rules and ViewSpecification.EMPTY.
   */
  public static final StructureViewBean EMPTY = new Builder().setId(0L).build();

  private final long myId;
  @NotNull
  private final String myName;
  @NotNull
  private final String myDescription;
  @Nullable
  private final PermissionSubject myOwner;
  @NotNull
  private final List<PermissionRule> myPermissions;
  @NotNull
  private final ViewSpecification mySpecification;

  private StructureViewBean(long id, @NotNull String name, @NotNull String description, @Nullable PermissionSubject owner,
    @NotNull List<PermissionRule> permissions, @NotNull ViewSpecification specification)
  {
    myId = id;
    myName = name;
    myDescription = description;
    myOwner = owner;
    myPermissions = Collections.unmodifiableList(permissions);
    mySpecification = specification;
  }

  public long getId() {
    return myId;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getDescription() {
    return myDescription;
  }

  @Nullable
  public PermissionSubject getOwner() {
    return myOwner;
  }

  @NotNull
  public List<PermissionRule> getPermissions() {
    return myPermissions;
  }

  @NotNull
  public ViewSpecification getSpecification() {
    return mySpecification;
  }

  @Override
  public String toString() {
    return "view " + myId + " " + myName;
  }

  /**
   * The properties of a view, also used as a set of changes to a view: a property that is null (not set) is left
   * as it is by {@link #updatePropertiesOf}. Stored as JSON, with the owner and the permission rules in their
   * encoded forms.
   */
  public static final class Builder implements Cloneable {
    /**
     * A null field means "not set". build fills in defaults, and updatePropertiesOf skips the
     * field.
     */
    private Long myId;
    private String myName;
    private String myDescription;
    private PermissionSubject myOwner;
    private List<PermissionRule> myPermissions;
    private ViewSpecification.Builder mySpecification;

    public Builder() {
    }

    public Builder(@Nullable StructureViewBean bean) {
      if (bean != null) {
        // The permissions and the specification are copied, so editing this builder leaves the
        // bean unchanged. The owner object is shared.
        myId = bean.myId;
        myName = bean.myName;
        myDescription = bean.myDescription;
        myOwner = bean.myOwner;
        myPermissions = new ArrayList<>(bean.myPermissions);
        mySpecification = new ViewSpecification.Builder(bean.mySpecification);
      }
    }

    public Builder(@Nullable Builder builder) {
      if (builder != null) {
        myId = builder.myId;
        myName = builder.myName;
        myDescription = builder.myDescription;
        myOwner = builder.myOwner;
        // A null field stays null, so an unset property is still unset in the copy.
        myPermissions = builder.myPermissions == null ? null : new ArrayList<>(builder.myPermissions);
        mySpecification = builder.mySpecification == null ? null : new ViewSpecification.Builder(builder.mySpecification);
      }
    }

    @Nullable
    public Long getId() {
      return myId;
    }

    public Builder setId(@Nullable Long id) {
      myId = id;
      return this;
    }

    @Nullable
    public String getName() {
      return myName;
    }

    public Builder setName(@Nullable String name) {
      myName = name;
      return this;
    }

    @Nullable
    public String getDescription() {
      return myDescription;
    }

    public Builder setDescription(@Nullable String description) {
      myDescription = description;
      return this;
    }

    @Nullable
    @JsonIgnore
    public PermissionSubject getOwner() {
      return myOwner;
    }

    @JsonIgnore
    public Builder setOwner(@Nullable PermissionSubject owner) {
      myOwner = owner;
      return this;
    }

    public boolean hasOwner() {
      return myOwner != null;
    }

    @Nullable
    @JsonProperty("owner")
    public String getOwnerEncoded() {
      return myOwner == null ? null : myOwner.toEncodedString();
    }

    @JsonProperty("owner")
    public void setOwnerEncoded(@Nullable String owner) throws ParseException {
      // Declares ParseException for an owner string that cannot be decoded.
      myOwner = PermissionSubject.fromEncodedString(owner);
    }

    /** The permission rules, null if not set. */
    @Nullable
    @JsonIgnore
    public List<PermissionRule> getPermissions() {
      return myPermissions;
    }

    @JsonIgnore
    public Builder setPermissions(@Nullable Collection<? extends PermissionRule> permissions) {
      myPermissions = permissions == null ? null : new ArrayList<>(permissions);
      return this;
    }

    public boolean hasPermissions() {
      return myPermissions != null;
    }

    @Nullable
    @JsonProperty("permissions")
    public List<String> getPermissionsEncoded() {
      // Null stays null rather than becoming an empty list, which keeps "not set" apart from "no
      // rules".
      if (myPermissions == null) return null;
      List<String> r = new ArrayList<>(myPermissions.size());
      for (PermissionRule rule : myPermissions) r.add(rule.toEncodedString());
      return r;
    }

    @JsonProperty("permissions")
    public void setPermissionsEncoded(@Nullable List<String> permissions) throws ParseException {
      if (permissions == null) {
        myPermissions = null;
        return;
      }
      myPermissions = new ArrayList<>(permissions.size());
      for (String rule : permissions) {
        PermissionRule r = PermissionRule.fromEncodedString(rule);
        // Rules that decode to null are dropped, so the list can be shorter than the input. If a
        // rule throws ParseException, the field keeps the rules decoded before it.
        if (r != null) myPermissions.add(r);
      }
    }

    /** Sets on the given builder each property that is set here. */
    public void updatePropertiesOf(@NotNull Builder target) {
      // Only non-null properties are copied, so nothing can be cleared this way. An empty string
      // or an empty list does overwrite the target.
      if (myId != null) target.myId = myId;
      if (myName != null) target.myName = myName;
      if (myDescription != null) target.myDescription = myDescription;
      if (myOwner != null) target.myOwner = myOwner;
      // Fresh copies keep the target from sharing lists or specification builders with this one.
      if (myPermissions != null) target.myPermissions = new ArrayList<>(myPermissions);
      if (mySpecification != null) target.mySpecification = new ViewSpecification.Builder(mySpecification);
    }

    @Override
    public Builder clone() {
      // This is the copy constructor, so permissions and the specification are copied while the
      // owner is shared.
      return new Builder(this);
    }

    @Nullable
    @JsonProperty("specification")
    public ViewSpecification.Builder getSpecification() {
      return mySpecification;
    }

    @JsonProperty("specification")
    public Builder setSpecification(@Nullable ViewSpecification.Builder specification) {
      // The given builder is stored as is, unlike the ViewSpecification overload, which makes a
      // new builder.
      mySpecification = specification;
      return this;
    }

    @JsonIgnore
    public Builder setSpecification(@Nullable ViewSpecification specification) {
      mySpecification = specification == null ? null : new ViewSpecification.Builder(specification);
      return this;
    }

    /** True if everything but the ID is set right: a name and a valid specification. */
    @JsonIgnore
    public boolean isValidExceptId() {
      // A blank name such as "  " is invalid. An unset specification counts as valid because build
      // substitutes ViewSpecification.EMPTY.
      return myName != null && !myName.trim().isEmpty() && (mySpecification == null || mySpecification.isValid());
    }

    @JsonIgnore
    public boolean isValid() {
      // A builder without an ID still builds, with ID 0, but is not valid here.
      return myId != null && isValidExceptId();
    }

    @NotNull
    public StructureViewBean build() {
      // Unset properties become ID 0, "" for the name and description, an empty rule list and
      // ViewSpecification.EMPTY. The owner stays null.
      return new StructureViewBean(myId == null ? 0 : myId, myName == null ? "" : myName, myDescription == null ? "" : myDescription,
        myOwner, myPermissions == null ? Collections.emptyList() : myPermissions, mySpecification == null ? ViewSpecification.EMPTY : mySpecification.build());
    }
  }
}
