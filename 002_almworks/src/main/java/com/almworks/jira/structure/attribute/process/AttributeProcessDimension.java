/*
 * Describes the scope of an attribute process as an optional user key and an optional forest spec,
 * used to decide which processes a cache clearing affects. Each field has three states. Null
 * leaves that part unspecified, so it matches anything. A full Optional names one user or forest.
 * An empty Optional comes from a null key or forest passed to a factory. The matches method
 * compares only the parts set on both sides, while equals and hashCode compare both parts exactly.
 */
package com.almworks.jira.structure.attribute.process;

import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeProcessDimension {
    @Nullable
    private final Optional<String> myUserKey;
    @Nullable
    private final Optional<ForestSpec> myForestSpec;

    private AttributeProcessDimension(@Nullable Optional<String> userKey, @Nullable Optional<ForestSpec> forestSpec) {
        myUserKey = userKey;
        myForestSpec = forestSpec;
    }

    public static AttributeProcessDimension forAll() {
        return new AttributeProcessDimension(null, null);
    }

    public static AttributeProcessDimension forUser(@Nullable ApplicationUser user) {
        return forUser(StructureUtil.getUserKey(user));
    }

    public static AttributeProcessDimension forUser(@Nullable String userKey) {
        return new AttributeProcessDimension(Optional.ofNullable(userKey), null);
    }

    public static AttributeProcessDimension forForest(@NotNull ForestSpec forestSpec) {
        return new AttributeProcessDimension(null, Optional.of(forestSpec));
    }

    public static AttributeProcessDimension forUserAndForest(@Nullable ApplicationUser user, @Nullable ForestSpec forestSpec) {
        return forUserAndForest(StructureUtil.getUserKey(user), forestSpec);
    }

    /**
     * A null user key or forest still marks that part as specified, as an empty Optional, which
     * matches only another empty value or an unspecified part.
     */
    public static AttributeProcessDimension forUserAndForest(@Nullable String userKey, @Nullable ForestSpec forestSpec) {
        return new AttributeProcessDimension(Optional.ofNullable(userKey), Optional.ofNullable(forestSpec));
    }

    // dimensions match unless both specify a user or both specify a forest and these differ
    public boolean matches(AttributeProcessDimension o) {
        //noinspection SimplifiableIfStatement
        if (myUserKey != null && o.myUserKey != null && !Objects.equals(myUserKey, o.myUserKey))
            return false;
        //noinspection SimplifiableIfStatement
        if (myForestSpec != null && o.myForestSpec != null && !Objects.equals(myForestSpec, o.myForestSpec))
            return false;
        // For example, forUser("a") matches forForest(f) because no part is set on both sides;
        // forUser("a") against forUser("b") fails the first check; forAll() matches every
        // dimension.
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AttributeProcessDimension cacheKey = (AttributeProcessDimension) o;
        // Stricter than matches: forAll() and forUser(k) match but are not equal, so they are
        // separate keys in a map.
        return Objects.equals(myUserKey, cacheKey.myUserKey) && Objects.equals(myForestSpec, cacheKey.myForestSpec);
    }

    @Override
    public int hashCode() {
        return Objects.hash(myUserKey, myForestSpec);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("userKey", myUserKey)
            .append("forestSpec", myForestSpec)
            .toString();
    }
}
