package com.almworks.jira.structure.api.util;

import java.util.Arrays;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text to be shown to a user: an i18n key with its arguments, resolved in the reader's locale
 * (for example by {@link StructureUtil#getTextInCurrentUserLocale(I18nText)}).
 */
public class I18nText {
  private final String myI18nKey;
  private final Object[] myArguments;

  /**
   * Gives a null key and no arguments.
   */
  public I18nText() {
    this(null, (Object[]) null);
  }

  public I18nText(@JsonProperty("i18nKey") String i18nKey, @JsonProperty("arguments") Object... arguments) {
    myI18nKey = i18nKey;
    // Null becomes an empty array, so getArguments is never null. The given array is kept, not
    // copied.
    myArguments = arguments == null ? new Object[0] : arguments;
  }

  @JsonProperty("i18nKey")
  public String getI18nKey() {
    return myI18nKey;
  }

  @NotNull
  @JsonProperty("arguments")
  public Object[] getArguments() {
    return myArguments;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    I18nText that = (I18nText) o;
    // Arrays.equals compares the arguments element by element, one level deep.
    return Objects.equals(myI18nKey, that.myI18nKey) && Arrays.equals(myArguments, that.myArguments);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myI18nKey) * 31 + Arrays.hashCode(myArguments);
  }

  @Override
  public String toString() {
    // Key "a.b" with arguments 1 and "x" prints as a.b[1, x].
    return myI18nKey + Arrays.toString(myArguments);
  }
}
