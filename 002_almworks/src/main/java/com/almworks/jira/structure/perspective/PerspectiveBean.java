package com.almworks.jira.structure.perspective;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.PerspectiveAO;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.Objects;

/**
 * Immutable id and spec pair; an empty or null spec is rejected at construction.
 */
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

  /** The structure the perspective shows: the spec's "structure" member, 0 if the spec names none. */
  public long getStructureId() {
    Map<String, Object> spec = StructureUtil.fromJson(mySpec);
    // Gives 0 when the spec does not parse to a map or its "structure" member is missing or not a
    // number. A fractional number is truncated by longValue().
    return spec != null && spec.get("structure") instanceof Number ? ((Number) spec.get("structure")).longValue() : 0;
  }

  /**
   * Also requires a positive id, which the constructor itself does not enforce.
   */
  public boolean isValid() {
    return myId > 0 && isValid(mySpec);
  }

  public static boolean isValid(String spec) {
    return StringUtils.isNotEmpty(spec);
  }

  /**
   * The stored spec goes through the constructor, so an empty or null stored spec throws
   * IllegalArgumentException here.
   */
  static PerspectiveBean of(PerspectiveAO ao) {
    return new PerspectiveBean(ao.getId(), ao.getSpec());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PerspectiveBean that = (PerspectiveBean) o;
    // mySpec is never null after construction, so it can be compared directly.
    return myId == that.myId && mySpec.equals(that.mySpec);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myId, mySpec);
  }

  @Override
  public String toString() {
    return "PerspectiveBean{id=" + myId + ", spec=" + mySpec + '}';
  }
}
