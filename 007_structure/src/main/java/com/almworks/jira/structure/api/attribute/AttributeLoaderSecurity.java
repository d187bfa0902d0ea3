/*
 * Keeps, per attribute context, a record of which row ids have already been sent to the forest
 * access cache and which of them came back invisible to the context's user. collectInvisibleRows
 * fills that record under a fixed context key and must run before the readers. isRowInvisible and
 * getRowInvisiblePredicate read the record and treat every row as invisible when none is found.
 */
package com.almworks.jira.structure.api.attribute;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.loader.AttributeContext;
import com.almworks.jira.structure.api.attribute.loader.RowAttributeContext;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeLoaderSecurity {
	private static final String INVISIBLE_ROW_IDS = "AttributeLoaderSecurity.INVISIBLE_ROW_IDS";

	public static void collectInvisibleRows(@NotNull LongSet rowIds, @NotNull AttributeContext context, ForestAccessCache forestAccessCache) {
		if (rowIds.isEmpty()) {
			return;
		}
		// The record lives in the context, so repeated calls for the same context add to one
		// shared record instead of starting over.
		RowCheckingData data = (RowCheckingData) context.getObject(INVISIBLE_ROW_IDS);
		if (data == null) {
			data = new RowCheckingData( new LongOpenHashSet(rowIds.size()), new LongOpenHashSet());
			context.putObject(INVISIBLE_ROW_IDS, data);
		}
		LongArray checkArray = new LongArray(rowIds.size());
		for (LongIterator ri : rowIds) {
			// include adds the id and yields true only when it was new, so each row is asked about
			// once per context; rows checked by an earlier call are skipped.
			if (data.checkedRows.include(ri.value())) {
				checkArray.add(ri.value());
			}
		}
		data.invisibleRows.addAll(forestAccessCache.getInvisibleRows(checkArray, context.getUser()));
	}

	public static boolean isRowInvisible(RowAttributeContext context) {
		RowCheckingData data = get(context);
		if (data == null) {
			// No record means nothing was checked, so the row is hidden by default.
			return true;
		}
		assert data.checkedRows.contains(context.getRow().getRowId()) : context.getRow().getRowId() + " " + data.checkedRows + " " + data.invisibleRows;
		return data.invisibleRows.contains(context.getRow().getRowId());
	}

	public static Predicate<Long> getRowInvisiblePredicate(AttributeContext context) {
		RowCheckingData data = get(context);
		if (data == null) {
			return v -> true;
		}
		return row -> {
			assert data.checkedRows.contains(row) : row + " " + data.checkedRows + " " + data.invisibleRows;
			return data.invisibleRows.contains(row);
		};
	}

	@Nullable
	private static RowCheckingData get(AttributeContext context) {
		try {
			return (RowCheckingData) context.getObject(INVISIBLE_ROW_IDS);
		} catch (ClassCastException e) {
			return null;
		}
	}

	private static class RowCheckingData {
		@NotNull
		private final LongOpenHashSet checkedRows;
		@NotNull
		private final LongOpenHashSet invisibleRows;

		private RowCheckingData(@NotNull LongOpenHashSet checkedRows, @NotNull LongOpenHashSet invisibleRows) {
			this.checkedRows = checkedRows;
			this.invisibleRows = invisibleRows;
		}
	}
}
