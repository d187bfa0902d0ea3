package com.almworks.jira.structure.lucene.reader;

import com.almworks.jira.structure.api.util.La;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Single-valued reader whose index string is converted by myLa.
 */
public class LaSingleValueReader<T> extends SingleValueReader<T> {
  @NotNull
  protected final La<String, T> myLa;

  public LaSingleValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la) {
    super(indexFieldName);
    myLa = la;
  }

  /**
   * myLa will be newLa().
   */
  public LaSingleValueReader(@NotNull String indexFieldName) {
    super(indexFieldName);
    // newLa() runs before subclass field initializers, so an override must not depend on them.
    myLa = newLa();
  }

  public LaSingleValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la, @Nullable T nullValue) {
    super(indexFieldName, nullValue);
    myLa = la;
  }

  public LaSingleValueReader(@NotNull String indexFieldName, @Nullable T nullValue) {
    super(indexFieldName, nullValue);
    // The same ordering rule as the constructor above applies here.
    myLa = newLa();
  }

  protected T convert(String value) {
    return myLa.la(value);
  }

  /**
   * Subclasses should override this method if they want myLa to be calculated during field initialization.
   * Otherwise the field in this class or explicitly provided in constructor is used.
   */
  @NotNull
  protected La<String, T> newLa() {
    // When this runs in a constructor, myLa has not been assigned yet; the constructors without an
    // La parameter need a subclass override.
    return myLa;
  }
}
