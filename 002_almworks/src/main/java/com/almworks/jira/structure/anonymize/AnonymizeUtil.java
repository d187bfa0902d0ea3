/*
 * Helpers shared by the delegating anonymization handlers. mergeResults folds the per-handler
 * ServiceResults into one, and convertToAffectedEntity turns a StructureAnonymizeEntity into the
 * Jira AffectedEntity the handlers return. A malformed URI is logged, not thrown, so the entity is
 * still built, just without a link.
 */
package com.almworks.jira.structure.anonymize;

import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AffectedEntityLink;
import com.atlassian.jira.user.anonymize.AffectedEntityType;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.SimpleWarningCollection;

import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AnonymizeUtil {
  private static final Logger logger = LoggerFactory.getLogger(AnonymizeUtil.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  /**
   * Copies errors and then warnings from sr1 followed by sr2 into new collections. Neither
   * argument may be null. Used as a stream reducer, so three results r1, r2, r3 become
   * merge(merge(r1, r2), r3).
   */
  @NotNull
  public static ServiceResult mergeResults(ServiceResult sr1, ServiceResult sr2) {
    SimpleErrorCollection errors = new SimpleErrorCollection();
    errors.addErrorCollection(sr1.getErrorCollection());
    errors.addErrorCollection(sr2.getErrorCollection());

    SimpleWarningCollection warnings = new SimpleWarningCollection();
    warnings.addWarnings(sr1.getWarningCollection());
    warnings.addWarnings(sr2.getWarningCollection());

    return new ServiceResultImpl(errors, warnings);
  }

  /**
   * The link may come back null from convertLink. The count is passed through as stored, widened
   * to long by the entity.
   */
  @NotNull
  public static AffectedEntity convertToAffectedEntity(AffectedEntityType type, StructureAnonymizeEntity se) {
    return AffectedEntity.newBuilder(type)
      .descriptionKey(se.myI18nDescription)
      .numberOfOccurrences(se.myNumberOfOccurrences)
      .link(convertLink(se)).build();
  }

  @Nullable
  private static AffectedEntityLink convertLink(StructureAnonymizeEntity se) {
    // A link needs both the URI and its display key; if either is null, no link is attempted.
    if (se.myUri != null && se.myUriDisplayKey != null) {
      try {
        return new AffectedEntityLink(new URI(se.myUri), se.myUriDisplayKey);
      } catch (URISyntaxException ignore) {
        // A string that java.net.URI rejects, for example "a b" with a space, is only logged here.
        // Execution then falls through to return null, so one bad URI never aborts the listing.
        considerateLogger.warn("anonymize-wrong-uri", "Failed to parse a url: " + se.myUri);
      }
    }

    return null;
  }
}
