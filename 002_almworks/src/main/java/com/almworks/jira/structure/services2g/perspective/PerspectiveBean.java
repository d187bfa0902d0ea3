/*
 * An immutable pair of id and non-empty spec, with equality based on both fields. The constructor
 * throws IllegalArgumentException for a null or empty spec. Because of that, a bean built through
 * the constructor always has a valid spec, and the instance isValid check also requires the id to
 * be positive.
 */
package com.almworks.jira.structure.services2g.perspective;

import com.almworks.jira.structure.db.PerspectiveAO;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;

public class PerspectiveBean {
  private final long myId;
  private final String mySpec;

  public PerspectiveBean(long id, @NotNull String spec) {
    if (StringUtils.isEmpty(spec)) {
      throw new IllegalArgumentException("empty spec");
    }
    myId = id;
    mySpec = spec;
  }

  public long getId() {
    return myId;
  }

  @NotNull
  public String getSpec() {
    return mySpec;
  }

  public boolean isValid() {
    // A bean with id 0 or a negative id is invalid even with a good spec.
    return myId > 0 && isValid(mySpec);
  }

  public static boolean isValid(String spec) {
    return org.apache.commons.lang.StringUtils.isNotEmpty(spec);
  }

  public static PerspectiveBean of(PerspectiveAO perspectiveAO) {
    // Throws IllegalArgumentException if the stored spec is null or empty.
    return new PerspectiveBean(perspectiveAO.getId(), perspectiveAO.getSpec());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact same class, so a subclass instance never equals a PerspectiveBean.
    if (o == null || getClass() != o.getClass()) return false;

    PerspectiveBean that = (PerspectiveBean) o;

    return new EqualsBuilder()
      .append(myId, that.myId)
      .append(mySpec, that.mySpec)
      .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder()
      .append(myId)
      .append(mySpec)
      .toHashCode();
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
      .append("myId", myId)
      .append("mySpec", mySpec)
      .toString();
  }
}
