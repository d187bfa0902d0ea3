package com.almworks.jira.structure.lucene.reader;

import com.almworks.jira.structure.api.util.La;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Multi-valued reader whose strings are converted by myLa.
 */
public class LaMultiValueReader<T> extends MultiValueReader<T> {
  @NotNull
  protected final La<String, T> myLa;

  public LaMultiValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la) {
    super(indexFieldName);
    myLa = la;
  }

  /**
   * myLa will be newLa().
   */
  public LaMultiValueReader(@NotNull String indexFieldName) {
    super(indexFieldName);
    // newLa() is called during superclass construction, before subclass fields exist.
    myLa = newLa();
  }


  public LaMultiValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la, @Nullable List<T> nullValue) {
    super(indexFieldName, nullValue);
    myLa = la;
  }

  /**
   * myLa will be newLa().
   */
  public LaMultiValueReader(@NotNull String indexFieldName, @Nullable List<T> nullValue) {
    super(indexFieldName, nullValue);
    myLa = newLa();
  }

  /**
   * Subclasses may override this to add caching.
   */
  protected T convert(String value) {
    return myLa.la(value);
  }

  /**
   * Subclasses should override this method if they want myLa to be calculated during field initialization.
   * Otherwise the field in this class or explicitly provided in constructor is used.
   */
  @NotNull
  protected La<String, T> newLa() {
    // When this runs in a constructor, myLa has not been assigned yet; subclasses that rely on the
    // no-La constructors must override this method.
    return myLa;
  }
}
