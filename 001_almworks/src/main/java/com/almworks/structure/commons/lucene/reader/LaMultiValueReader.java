/*
 * Connects MultiValueReader to an La function: convert applies myLa to each raw index string.
 * Constructors either take the function directly or obtain it from newLa(), which subclasses may
 * override to build it.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.jira.structure.api.util.La;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LaMultiValueReader<T> extends MultiValueReader<T> {
    @NotNull
    protected final La<String, T> myLa;

    public LaMultiValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la) {
        super(indexFieldName);
        myLa = la;
    }

    public LaMultiValueReader(@NotNull String indexFieldName) {
        super(indexFieldName);
        // newLa() is called from the constructor, so any override runs before subclass fields are
        // set. The base version returns myLa, which is not yet assigned at this point.
        myLa = newLa();
    }

    public LaMultiValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la, @Nullable List<T> nullValue) {
        super(indexFieldName, nullValue);
        myLa = la;
    }

    public LaMultiValueReader(@NotNull String indexFieldName, @Nullable List<T> nullValue) {
        super(indexFieldName, nullValue);
        myLa = newLa();
    }

    @Override
    protected T convert(String value) {
        return myLa.la(value);
    }

    /**
     * This is the hook used by the constructors that take no La argument.
     */
    @NotNull
    protected La<String, T> newLa() {
        return myLa;
    }
}
