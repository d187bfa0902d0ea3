/*
 * Immutable result of deciding how a change maps onto domain updates. It holds either a block
 * reason, or up to three DomainUpdate slots named primary, secondary and optional. The static
 * factories fill one slot or the primary/secondary pair and leave the rest null, and toString
 * prints the reason when one is set.
 */
package com.almworks.jira.structure.services.generator;

import org.jetbrains.annotations.NotNull;

final class UpdateOptions {
  /**
   * Set only by block(), which leaves all three update slots null; every other factory leaves this
   * null.
   */
  public final String blockReason;
  public final DomainUpdate primary;
  public final DomainUpdate secondary;
  public final DomainUpdate optional;

  UpdateOptions(String blockReason, DomainUpdate primary, DomainUpdate secondary, DomainUpdate optional) {
    this.blockReason = blockReason;
    this.primary = primary;
    this.secondary = secondary;
    this.optional = optional;
  }

  static UpdateOptions block(@NotNull String reason) {
    return new UpdateOptions(reason, null, null, null);
  }

  static UpdateOptions none() {
    return new UpdateOptions(null, null, null, null);
  }

  static UpdateOptions primary(DomainUpdate primary) {
    return new UpdateOptions(null, primary, null, null);
  }

  static UpdateOptions secondary(DomainUpdate secondary) {
    return new UpdateOptions(null, null, secondary, null);
  }

  static UpdateOptions optional(DomainUpdate optional) {
    return new UpdateOptions(null, null, null, optional);
  }

  /**
   * The one factory that fills two slots at once; optional stays null.
   */
  static UpdateOptions options(DomainUpdate primary, DomainUpdate secondary) {
    return new UpdateOptions(null, primary, secondary, null);
  }

  public String toString() {
    // With no reason set, the slots are joined by slashes, e.g. primary(u) prints u +
    // "/null/null".
    return blockReason != null ? blockReason : primary + "/" + secondary + "/" + optional;
  }
}
