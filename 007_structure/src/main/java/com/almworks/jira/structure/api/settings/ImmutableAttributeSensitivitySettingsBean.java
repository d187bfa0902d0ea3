package com.almworks.jira.structure.api.settings;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable value form of the settings. The attribute collection is copied on construction, and
 * two beans compare equal by mode and attribute set.
 */
public final class ImmutableAttributeSensitivitySettingsBean implements AttributeSensitivitySettings {
  /**
   * STANDARD mode with no non-sensitive attributes.
   */
  public static final ImmutableAttributeSensitivitySettingsBean DEFAULT =
    new ImmutableAttributeSensitivitySettingsBean(AttributeSensitivityMode.STANDARD, null);

  private final AttributeSensitivityMode myMode;
  private final Set<AttributeSpec<?>> myNonSensitiveAttributes;

  public ImmutableAttributeSensitivitySettingsBean(@NotNull AttributeSensitivityMode mode,
    @Nullable Collection<? extends AttributeSpec<?>> nonSensitiveAttributes)
  {
    myMode = mode;
    // The LinkedHashSet copy means later changes to the caller's collection do not show.
    // Duplicates collapse, first-seen order is kept, and null gives an empty set.
    myNonSensitiveAttributes = nonSensitiveAttributes == null ? Collections.emptySet()
      : Collections.unmodifiableSet(new LinkedHashSet<>(nonSensitiveAttributes));
  }

  @NotNull
  @Override
  public AttributeSensitivityMode getSensitivityMode() {
    return myMode;
  }

  @NotNull
  @Override
  public Collection<AttributeSpec<?>> getNonSensitiveAttributes() {
    return myNonSensitiveAttributes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ImmutableAttributeSensitivitySettingsBean)) return false;
    ImmutableAttributeSensitivitySettingsBean that = (ImmutableAttributeSensitivitySettingsBean) o;
    // Set equality ignores order, so beans listing the same attributes in different orders are
    // equal even though toString differs.
    return myMode == that.myMode && myNonSensitiveAttributes.equals(that.myNonSensitiveAttributes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myMode, myNonSensitiveAttributes);
  }

  @Override
  public String toString() {
    return "AttributeSensitivitySettings{" + myMode + ", " + myNonSensitiveAttributes + '}';
  }
}
