package com.almworks.jira.structure.anonymize;

/**
 * Immutable record of one kind of user data: an i18n description key, an occurrence count, and an
 * optional URI with its display key. AnonymizeUtil reads its public fields directly.
 */
public class StructureAnonymizeEntity {
  public final String myI18nDescription;
  public final long myNumberOfOccurrences;
  public final String myUri;
  public final String myUriDisplayKey;

  public StructureAnonymizeEntity(String i18nDescription, int numberOfOccurrences, String uri, String uriDisplayKey) {
    myI18nDescription = i18nDescription;
    myNumberOfOccurrences = numberOfOccurrences;
    myUri = uri;
    myUriDisplayKey = uriDisplayKey;
  }

  public StructureAnonymizeEntity(String i18nDescription) {
    this(i18nDescription, 1, null, null);
  }

  /**
   * A link is produced only when both uri and uriDisplayKey are non-null.
   */
  public StructureAnonymizeEntity(String i18nDescription, String uri, String uriDisplayKey) {
    this(i18nDescription, 1, uri, uriDisplayKey);
  }

  public StructureAnonymizeEntity(String i18nDescription, int numberOfOccurrences) {
    this(i18nDescription, numberOfOccurrences, null, null);
  }
}
