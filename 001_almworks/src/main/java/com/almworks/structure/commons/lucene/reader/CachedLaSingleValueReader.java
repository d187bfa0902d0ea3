/*
 * This is the single-value counterpart of the cached multi-value reader. Here convert is final and
 * always goes through myCache, built by calling memoize() on the inherited myLa.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.jira.structure.api.util.La;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A convenience class for LA readers that caches converted values.
 */
public class CachedLaSingleValueReader<T> extends LaSingleValueReader<T> {
    /**
     * The field initializer runs after the super constructor returns, so myLa is already assigned
     * by then, including when it was obtained from newLa().
     */
    @NotNull
    private final La<String, T> myCache = myLa.memoize();

    public CachedLaSingleValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la) {
        super(indexFieldName, la);
    }

    /**
     * With this constructor, myLa is whatever newLa() returns. In LaSingleValueReader that is myLa
     * itself, so a subclass using this constructor overrides newLa() to supply the function.
     */
    public CachedLaSingleValueReader(@NotNull String indexFieldName) {
        super(indexFieldName);
    }

    public CachedLaSingleValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la, @Nullable T nullValue) {
        super(indexFieldName, la, nullValue);
    }

    public CachedLaSingleValueReader(@NotNull String indexFieldName, @Nullable T nullValue) {
        super(indexFieldName, nullValue);
    }

    @Override
    protected final T convert(String value) {
        return myCache.la(value);
    }
}
