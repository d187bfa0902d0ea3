/*
 * Records forest update runs as handles in a circular buffer whose capacity comes from a dark
 * feature setting (400 by default), and renders them as a tree of text nodes. observe wraps the
 * caller's ForestUpdateParams in a handle and stores it at once. The caller later resolves the
 * handle with GenerationDiagnostics, which supplies the target version, the stopped flag and the
 * generation times. Source updates are turned into text when the parameters are built, while item
 * updates are described again each time the logs are rendered. ForestChangeDescriber writes each
 * structural change as a short code with a one-letter prefix and at most twenty row ids.
 */
package com.almworks.jira.structure.perfstats.observers;

import com.almworks.integers.LongList;
import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.pull.VersionedDataUpdate;
import com.almworks.structure.commons.perfstats.AbstractPerformanceObserverHandle;
import com.almworks.structure.commons.perfstats.CircularBuffer;
import com.almworks.structure.commons.perfstats.PerformanceObserverHandle;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ForestUpdateObserver {
	/**
	 * Only these three negative ids get names; any other id is printed as its number, so [-1, 42]
	 * becomes "[structure, 42]".
	 */
	private static final Map<Long, String> ICF_NAMES = ImmutableMap.of(
		-1L, "structure", -2L, "generators", -3L, "adjustments");
	private final CircularBuffer<UpdateHandle> myUpdateEntries = new CircularBuffer<>(DarkFeatures.getInteger(
		"structure.gfs.updateObserver.entriesCount", 400));

	public PerformanceObserverHandle<GenerationDiagnostics> observe(ForestUpdateParams params) {
		UpdateHandle handle = new UpdateHandle(params);
		myUpdateEntries.add(handle);
		return handle;
	}

	public NodeInfo getLogs() {
		return NodeInfo.branch("Forest changes updates", myUpdateEntries.getElements().stream()
			.map(UpdateHandle::toNodeInfo).collect(Collectors.toList()));
	}

	@Contract("null -> null; !null -> !null")
	private static String describeSourceUpdate(@Nullable VersionedForestUpdate update) {
		return describeUpdate(update, incr -> {
			List<ForestChange> changes = incr.asIncremental().getUpdates();
			// One describer serves every change of the update, because describe clears its buffer
			// before each change.
			ForestChangeDescriber describer = new ForestChangeDescriber();
			return String.format("incremental, %s, changes: %d [%s]", incr.getVersion(), changes.size(),
				changes.stream().map(describer::describe).filter(Objects::nonNull).collect(Collectors.joining(", ")));
		});
	}

	@Contract("null -> null; !null -> !null")
	private static String describeItemsUpdate(@Nullable ItemVersionUpdate update) {
		return describeUpdate(update, incr -> String.format("incremental, %s => %s, items: %d [%s]",
			incr.getFromVersion(), incr.getVersion(), incr.getAffectedItems().size(),
			incr.getAffectedItems().stream().map(ItemIdentity::toSimplifiedString).collect(Collectors.joining(", "))));
	}

	@Contract("null, _ -> null; !null, _ -> !null")
	private static <T extends VersionedDataUpdate> String describeUpdate(
		@Nullable T update, @NotNull Function<T, String> onIncremental)
	{
		// The checks run in a fixed order: full is tested before empty and incremental. An update
		// that is none of these falls back to its toString, cut to 100 characters by abbreviate,
		// which ends the cut text with "...".
		if (update == null) return null;
		if (update.isFull()) return String.format("full, %s", update.getVersion());
		if (update.isEmpty()) return String.format("empty, %s", update.getVersion());
		if (update.isIncremental())
			return onIncremental.apply(update);
		return StringUtils.abbreviate(update.toString(), 100);
	}

	@NotNull
	private static String describeGeneratorIds(@Nullable LongList genIds) {
		// A null list and an empty list both print as "none".
		if (genIds == null || genIds.isEmpty()) return "none";
		return genIds.toList().stream().map(id -> ICF_NAMES.getOrDefault(id, String.valueOf(id)))
			.collect(Collectors.joining(", ", "[", "]"));
	}

	private static class UpdateHandle extends AbstractPerformanceObserverHandle<GenerationDiagnostics> {
		private final ForestUpdateParams myForestUpdateParams;
		private volatile GenerationDiagnostics myGenerationDiagnostics;

		private UpdateHandle(ForestUpdateParams forestUpdateParams) {
			myForestUpdateParams = forestUpdateParams;
		}

		@Override
		public String toString() {
			// The volatile field is read once into a local, so the version, status and times all
			// come from the same diagnostics, even if the handle is resolved while the text is
			// being built.
			GenerationDiagnostics diagnostics = myGenerationDiagnostics;
			return String.format("%s; %s; update for %s; version: %s; %s; times: %s",
				formatDeltaTime(), formatStartDateTime(), myForestUpdateParams.getForestSpec(),
				getVersion(diagnostics), getStatus(diagnostics) + " update",
				diagnostics == null ? null : diagnostics.formatTimes());
		}

		@NotNull
		private String getVersion(GenerationDiagnostics diagnostics) {
			return String.format("%s => %s", myForestUpdateParams.getFromVersion(),
				diagnostics == null ? "..." : diagnostics.getToVersion());
		}

		@NotNull
		private String getStatus(GenerationDiagnostics diagnostics) {
			String status = myForestUpdateParams.isIncremental() ? "incremental" : "full";
			// With no diagnostics yet the update counts as running, e.g. "running full"; a stopped
			// result gives "stopped incremental", and otherwise only the mode is shown.
			if (diagnostics == null) return "running " + status;
			if (diagnostics.isStopped()) return "stopped " + status;
			return status;
		}

		@Override
		protected void resolve0(GenerationDiagnostics result) {
			myGenerationDiagnostics = result;
		}

		@NotNull
		public NodeInfo toNodeInfo() {
			List<NodeInfo> leaves = Stream.of(getSourceInfo(), getItemsInfo(), getTriggerInfo())
				.filter(Objects::nonNull).collect(Collectors.toList());
			// A plain leaf is used when no detail line applies, so an update with no details has
			// no empty branch.
			return leaves.isEmpty() ? NodeInfo.leaf(toString()) : NodeInfo.branch(toString(), leaves);
		}

		@Nullable
		private NodeInfo getSourceInfo() {
			String update = myForestUpdateParams.getSourceUpdate();
			return update == null ? null : NodeInfo.leaf("  source update: " + update);
		}

		@Nullable
		private NodeInfo getItemsInfo() {
			String update = myForestUpdateParams.getItemsUpdate();
			return update == null ? null : NodeInfo.leaf("  items update: " + update);
		}

		@Nullable
		private NodeInfo getTriggerInfo() {
			LongList icfGenIds = myForestUpdateParams.getItemChangeFilterGenIds();
			LongList ucGenIds = myForestUpdateParams.getUpdateCheckerGenIds();
			// The trigger line is left out only when both lists are null or empty; if only one has
			// ids, the other prints "none".
			if ((icfGenIds == null || icfGenIds.isEmpty()) && (ucGenIds == null || ucGenIds.isEmpty()))
				return null;
			return NodeInfo.leaf(String.format(
				"  item change filters: %s, update checkers: %s",
				describeGeneratorIds(icfGenIds), describeGeneratorIds(ucGenIds)));
		}
	}

	public static class ForestUpdateParams {
		private final ForestSpec myForestSpec;
		private final boolean myIsIncremental;
		private final DataVersion myFromVersion;
		private final String mySourceUpdate;
		private final ItemVersionUpdate myItemsUpdate;
		private final LongList myItemChangeFilterGenIds;
		private final LongList myUpdateCheckerGenIds;

		public ForestUpdateParams(ForestSpec forestSpec, boolean isIncremental, DataVersion fromVersion,
			VersionedForestUpdate sourceUpdate, ItemVersionUpdate itemsUpdate,
			LongList itemChangeFilterGenIds, LongList updateCheckerGenIds)
		{
			myForestSpec = forestSpec;
			myIsIncremental = isIncremental;
			myFromVersion = fromVersion;
			// The source update is turned into text here, at construction, while the item update
			// is kept as an object and described on every getItemsUpdate call.
			mySourceUpdate = describeSourceUpdate(sourceUpdate);
			myItemsUpdate = itemsUpdate;
			myItemChangeFilterGenIds = itemChangeFilterGenIds;
			myUpdateCheckerGenIds = updateCheckerGenIds;
		}

		public ForestSpec getForestSpec() {
			return myForestSpec;
		}

		public boolean isIncremental() {
			return myIsIncremental;
		}

		public DataVersion getFromVersion() {
			return myFromVersion;
		}

		@Nullable
		public String getSourceUpdate() {
			return mySourceUpdate;
		}

		@Nullable
		public String getItemsUpdate() {
			return describeItemsUpdate(myItemsUpdate);
		}

		@Nullable
		public LongList getItemChangeFilterGenIds() {
			return myItemChangeFilterGenIds;
		}

		@Nullable
		public LongList getUpdateCheckerGenIds() {
			return myUpdateCheckerGenIds;
		}
	}

	public static class GenerationDiagnostics {
		private final boolean myStopped;
		private final LongLongMap myGenerationTimes;
		private final DataVersion myToVersion;

		public GenerationDiagnostics(boolean stopped, LongLongMap generationTimes, DataVersion toVersion) {
			myStopped = stopped;
			myGenerationTimes = generationTimes;
			myToVersion = toVersion;
		}

		boolean isStopped() {
			return myStopped;
		}

		String formatTimes() {
			// Without times this returns null, which the handle's format prints as "null".
			if (myGenerationTimes == null) return null;
			StringBuilder builder = new StringBuilder();
			myGenerationTimes.forEach(it -> {
				builder.append(it.left()).append(": ").append(it.right()).append("ms");
				// A separator is added only when another entry follows, so {5:12, 7:3} becomes "5:
				// 12ms; 7: 3ms" with no trailing "; ".
				if (it.hasNext()) builder.append("; ");
			});
			return builder.toString();
		}

		public DataVersion getToVersion() {
			return myToVersion;
		}
	}

	private static class ForestChangeDescriber implements ForestChange.Visitor {
		private final StringBuilder myResult = new StringBuilder();

		public void visit(ForestChange.Add add) {
			// An add becomes "a.[rows].under.after"; for example "a.[10,11].3.7" adds rows 10 and
			// 11 under row 3 after row 7.
			myResult.append("a.");
			appendRows(add.getAddedForest().getRows());
			myResult.append('.').append(add.getUnder()).append('.').append(add.getAfter());
		}

		public void visit(ForestChange.Move move) {
			myResult.append("m.");
			appendRows(move.getMovedRows());
			myResult.append('.').append(move.getUnder()).append('.').append(move.getAfter());
		}

		public void visit(ForestChange.Remove remove) {
			myResult.append("r.");
			appendRows(remove.getRemovedRows());
		}

		public void visit(ForestChange.Reorder reorder) {
			// A reorder writes its parent first: "o.3.[5,4]" lists the new child order under row
			// 3.
			myResult.append("o.").append(reorder.getUnder()).append('.');
			appendRows(reorder.getChildren());
		}

		private void appendRows(LongList rowIds) {
			int maxRows = 20;
			// Lists longer than 20 are prefixed with their full size and cut after 20 ids: 25 rows
			// print as "25[r1,...,r20...]".
			if (rowIds.size() <= maxRows) {
				myResult.append('[');
				appendRows0(rowIds);
				myResult.append(']');
			} else {
				myResult.append(rowIds.size()).append('[');
				appendRows0(rowIds.subList(0, maxRows));
				myResult.append("...]");
			}
		}

		private void appendRows0(LongList rowIds) {
			for (int i = 0; i < rowIds.size(); i++) {
				if (i > 0) myResult.append(',');
				myResult.append(rowIds.get(i));
			}
		}

		@Contract("null -> null; !null -> !null")
		public String describe(ForestChange change) {
			if (change == null) return null;
			// The shared builder is cleared so that reusing one describer does not pile earlier
			// changes into the result.
			myResult.setLength(0);
			change.accept(this);
			return myResult.toString();
		}
	}
}
