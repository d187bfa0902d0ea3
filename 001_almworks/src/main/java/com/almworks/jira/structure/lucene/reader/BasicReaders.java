package com.almworks.jira.structure.lucene.reader;

import com.almworks.jira.structure.api.util.La;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Factory holder for the standard readers; each nested class only fixes the conversion function
 * and the fallback value for one index field.
 */
public class BasicReaders {
  public static class StringValueReader extends LaSingleValueReader<String> {
    /**
     * @param indexFieldName a field name in Lucene index document
     */
    public StringValueReader(String indexFieldName) {
      // A null fallback means a missing value reads as null.
      this(indexFieldName, null);
    }

    /**
     * @param indexFieldName a field name in Lucene index document
     */
    public StringValueReader(String indexFieldName, String nullValue) {
      // The identity conversion keeps the stored index string as it is.
      super(indexFieldName, La.<String>self(), nullValue);
    }
  }


  /**
   * If the value in the document is missing or not a positive long, then {@code defaultValue} or {@code null} is returned
   */
  public static class PositiveLongValueReader extends LaSingleValueReader<Long> {
    /**
     * @param indexFieldName a field name in Lucene index document
     */
    public PositiveLongValueReader(String indexFieldName) {
      this(indexFieldName, null);
    }

    public PositiveLongValueReader(String indexFieldName, Long defaultValue) {
      // Non-positive or unparsable values produce defaultValue instead of a number.
      super(indexFieldName, LuceneFunc.PARSE_LONG_POSITIVE, defaultValue);
    }
  }


  /**
   * If the value in the document is missing or not a long, then {@code null} is returned
   */
  public static class NtLongValueReader extends LaSingleValueReader<Long> {
    /**
     * @param indexFieldName a field name in Lucene index document
     */
    public NtLongValueReader(String indexFieldName) {
      super(indexFieldName, LuceneFunc.PARSE_LONG_NT);
    }
  }


  /**
   * If the value in the document is missing or not a long, then {@code null} is returned.
   * The value is assumed to be in seconds and is converted to milliseconds.
   */
  public static class TimeTrackingReader extends LaSingleValueReader<Long> {
    /**
     * @param indexFieldName a field name in Lucene index document
     */
    public TimeTrackingReader(String indexFieldName) {
      // The parsed long is passed on to the seconds-to-millis step, so a stored 90 reads as 90000.
      super(indexFieldName, LuceneFunc.PARSE_LONG_NT.supply(LuceneFunc.SECONDS_TO_MILLIS));
    }
  }


  /**
   * If the value in the document is missing or corrupt, then {@code null} is returned
   */
  public static class DateReader extends LaSingleValueReader<Date> {
    /**
     * @param indexFieldName a field name in Lucene index document
     */
    public DateReader(String indexFieldName) {
      super(indexFieldName, LuceneFunc.PARSE_DATE);
    }
  }


  /**
   * If the value in the document is missing or corrupt, then {@code null} is returned
   */
  public static class LocalDateAsDateReader extends LaSingleValueReader<Date> {
    /**
     * @param indexFieldName a field name in Lucene index document
     */
    public LocalDateAsDateReader(String indexFieldName) {
      // The conversion comes from newLa(), which the superclass constructor calls.
      super(indexFieldName);
    }

    /**
     * This runs inside the superclass constructor, so it must not read fields of this class.
     */
    @NotNull
    @Override
    protected La<String, Date> newLa() {
      // The parsed local date is passed on to the step that turns it into a Date.
      return LuceneFunc.PARSE_LOCAL_DATE.supply(LuceneFunc.localDateToDate());
    }
  }


  /**
   * If the value in the document is missing or not a double, then {@code null} is returned
   */
  public static class DoubleReader extends LaSingleValueReader<Double> {
    public DoubleReader(String indexFieldName) {
      super(indexFieldName, LuceneFunc.PARSE_DOUBLE);
    }
  }


  /**
   * If the value in the document is missing or empty, then {@code null} or {@code nullValue} is returned
   */
  public static class MultiStringValueReader extends LaMultiValueReader<String> {
    public MultiStringValueReader(String indexFieldName) {
      this(indexFieldName, null);
    }

    public MultiStringValueReader(String indexFieldName, List<String> nullValue) {
      // nullValue is the list returned when the field has no values.
      super(indexFieldName, La.<String>self(), nullValue);
    }
  }
}
