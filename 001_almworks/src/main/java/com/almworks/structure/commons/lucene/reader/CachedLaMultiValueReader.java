/*
 * Wraps the conversion function once with la.memoize(), and every convert call goes through that
 * memoized copy. Because convert is final, subclasses cannot route values around it.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.jira.structure.api.util.La;

import org.jetbrains.annotations.NotNull;

public class CachedLaMultiValueReader<T> extends LaMultiValueReader<T> {
    @NotNull
    private final La<String, T> myCache;

    public CachedLaMultiValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la) {
        super(indexFieldName, la);
        myCache = la.memoize();
    }

    @Override
    protected final T convert(String value) {
        return myCache.la(value);
    }
}
