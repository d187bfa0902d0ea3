/*
 * Supplies ready-made readers that turn Lucene index field strings into typed values. Each nested
 * class only chooses a conversion function, and sometimes a null value, and passes them up to
 * LaSingleValueReader or LaMultiValueReader. Reading the index and storing results per issue is
 * left to those base classes.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.jira.structure.api.util.La;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A set of utility implementations of SingleValueReader and MultiValueReader
 */
public class BasicReaders {

    /**
     * Converts with La.self(). The one-argument constructor passes a null nullValue, so what
     * happens on a missing value is left to SingleValueReader's handling of null.
     */
    public static class StringValueReader extends LaSingleValueReader<String> {
           public StringValueReader(String indexFieldName) {
               this(indexFieldName, null);
           }

           public StringValueReader(String indexFieldName, String nullValue) {
               super(indexFieldName, La.self(), nullValue);
           }
       }

    public static class PositiveLongValueReader extends LaSingleValueReader<Long> {
        public PositiveLongValueReader(String indexFieldName) {
            this(indexFieldName, null);
        }

        /** @param nullValue value to assign when no value of the field is found. */
        public PositiveLongValueReader(String indexFieldName, Long nullValue) {
            super(indexFieldName, LuceneFunc.PARSE_LONG_POSITIVE, nullValue);
        }
    }

    public static class NtLongValueReader extends LaSingleValueReader<Long> {
        public NtLongValueReader(String indexFieldName) {
            super(indexFieldName, LuceneFunc.PARSE_LONG_NT);
        }
    }

    public static class TimeTrackingReader extends LaSingleValueReader<Long> {
        public TimeTrackingReader(String indexFieldName) {
            // The conversion chains SECONDS_TO_MILLIS onto PARSE_LONG_NT via supply. The composed
            // function is built once per reader, when the reader is constructed.
            super(indexFieldName, LuceneFunc.PARSE_LONG_NT.supply(LuceneFunc.SECONDS_TO_MILLIS));
        }
    }

    public static class DateReader extends LaSingleValueReader<Date> {
        public DateReader(String indexFieldName) {
            super(indexFieldName, LuceneFunc.PARSE_DATE);
        }
    }

    public static class LocalDateAsDateReader extends LaSingleValueReader<Date> {
        public LocalDateAsDateReader(String indexFieldName) {
            // No La is passed here, so the base constructor fills myLa by calling the overridden
            // newLa() below.
            super(indexFieldName);
        }

        /**
         * The superclass constructor calls this before this subclass's own fields are initialized,
         * so it must not read instance state. It builds a new chain of PARSE_LOCAL_DATE and
         * localDateToDate() on each call.
         */
        @NotNull
        @Override
        protected La<String, Date> newLa() {
            return LuceneFunc.PARSE_LOCAL_DATE.supply(LuceneFunc.localDateToDate());
        }
    }

    public static class DoubleReader extends LaSingleValueReader<Double> {
        public DoubleReader(String indexFieldName) {
            super(indexFieldName, LuceneFunc.PARSE_DOUBLE);
        }
    }

    public static class MultiStringValueReader extends LaMultiValueReader<String> {
        public MultiStringValueReader(String indexFieldName) {
            this(indexFieldName, null);
        }

        /**
         * A null list is passed on to MultiValueReader, which decides what an empty field yields.
         */
        public MultiStringValueReader(String indexFieldName, List<String> nullValue) {
            super(indexFieldName, La.self(), nullValue);
        }
    }
}
