/*
 * Connects SingleValueReader to an La function: convert applies myLa to the raw index string.
 * Constructors either take the function directly or call newLa(), which subclasses can override to
 * build it.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.jira.structure.api.util.La;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LaSingleValueReader<T> extends SingleValueReader<T> {
    @NotNull
    protected final La<String, T> myLa;

    public LaSingleValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la) {
        super(indexFieldName);
        myLa = la;
    }

    public LaSingleValueReader(@NotNull String indexFieldName) {
        super(indexFieldName);
        // An override of newLa() runs here, before the subclass's own fields are initialized. The
        // base version returns the still unassigned myLa.
        myLa = newLa();
    }

    public LaSingleValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la, @Nullable T nullValue) {
        super(indexFieldName, nullValue);
        myLa = la;
    }

    public LaSingleValueReader(@NotNull String indexFieldName, @Nullable T nullValue) {
        super(indexFieldName, nullValue);
        myLa = newLa();
    }

    @Override
    protected T convert(String value) {
        return myLa.la(value);
    }

    /**
     * This is the hook used by the constructors without an La argument.
     */
    @NotNull
    protected La<String, T> newLa() {
        return myLa;
    }
}
