/*
 * Records effect preparations and applications as handles kept in two separate circular buffers,
 * one per phase, and renders each buffer as a branch of text leaves. A caller gets a handle from
 * createPreparationHandle or createApplicationHandle, times each module with startSubProcess
 * followed by finishSubProcess, and resolves the handle with a final status. The handle's toString
 * joins the timing, the forest spec, the status and the per-module counts and total durations.
 */
package com.almworks.jira.structure.perfstats.observers;

import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effector.EffectorProcessParameters;
import com.almworks.structure.commons.perfstats.AbstractPerformanceObserverHandle;
import com.almworks.structure.commons.perfstats.CircularBuffer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EffectObserver {
	private static final int ENTRIES_COUNT = 200;
	private final CircularBuffer<EffectHandle> myPreparationEntries = new CircularBuffer<>(ENTRIES_COUNT);
	private final CircularBuffer<EffectHandle> myApplicationEntries = new CircularBuffer<>(ENTRIES_COUNT);

	public NodeInfo getApplicationLogs() {
		return getLogs("Effect applications", myApplicationEntries);
	}

	public NodeInfo getPreparationLogs() {
		return getLogs("Effect preparations", myPreparationEntries);
	}

	private NodeInfo getLogs(String title, CircularBuffer<EffectHandle> buffer) {
		return NodeInfo.branch(title, PerformanceLogProvider.objectsToLeaves(buffer.getElements()));
	}

	public EffectHandle createPreparationHandle(EffectorProcess effectorProcess) {
		return createHandle(effectorProcess, "preparation", myPreparationEntries);
	}

	public EffectHandle createApplicationHandle(EffectorProcess effectorProcess) {
		return createHandle(effectorProcess, "application", myApplicationEntries);
	}

	private EffectHandle createHandle(EffectorProcess effectorProcess, String processDescription, CircularBuffer<EffectHandle> buffer) {
		// The forest spec comes from the process's one-off spec if it has one, else from its
		// structure id and user; if there is neither, the handle keeps null and toString prints
		// "null".
		ForestSpec forestSpec = EffectorProcessParameters.getOneOffForestSpec(effectorProcess);
		if (forestSpec == null) {
			Long structureId = EffectorProcessParameters.getStructureId(effectorProcess);
			if (structureId != null)
				forestSpec = ForestSpec.structure(structureId, StructureUtil.getUserByKey(effectorProcess.getUserKey()));
		}
		EffectHandle handle = new EffectHandle(forestSpec, processDescription);
		// The handle is stored before it is returned, so an effect still in progress already shows
		// in the logs as running.
		buffer.add(handle);
		return handle;
	}

	public enum EffectHandleStatus {
		RUNNING("running"),
		STOPPED("stopped"),
		SUCCESS("finished successfully"),
		FAILED("finished with error");

		private final String myMessage;

		EffectHandleStatus(String message) {
			myMessage = message;
		}

		@Override
		public String toString() {
			return myMessage;
		}
	}

	public static class EffectHandle extends AbstractPerformanceObserverHandle<EffectHandleStatus> {
		private final Map<String, LongPair> myInnerData = new ConcurrentHashMap<>();
		private final ForestSpec myForestSpec;
		private final String myProcessDescription;
		/**
		 * Only one start time is held per handle, so start and finish calls must come in pairs,
		 * one sub-process at a time.
		 */
		private volatile long mySingleStartTime;
		private volatile EffectHandleStatus myStatus = EffectHandleStatus.RUNNING;

		EffectHandle(ForestSpec forestSpec, String processDescription) {
			myForestSpec = forestSpec;
			myProcessDescription = processDescription;
		}

		public void startSubProcess() {
			mySingleStartTime = System.nanoTime();
		}

		public void finishSubProcess(String moduleKey) {
			long duration = System.nanoTime() - mySingleStartTime;
			// compute replaces the module's pair atomically, adding one to the count and adding
			// the duration; two finishes of 3 ms and 5 ms for one key give count=2, duration=8ms.
			myInnerData.compute(moduleKey, (key, value) -> new LongPair(value, duration));
		}

		@Override
		protected void resolve0(EffectHandleStatus status) {
			myStatus = status;
		}

		@Override
		public String toString() {
			return formatDeltaTime() + "; " +
				formatStartDateTime() + "; " +
				"effects " + myProcessDescription + " for " + myForestSpec + " is " + myStatus + "; " +
				"times and counts: " + myInnerData;
		}
	}

	private static final class LongPair {
		private final long myCount;
		private final long myDuration;

		private LongPair(LongPair pair, long duration) {
			myCount = pair == null ? 1L : pair.myCount + 1L;
			myDuration = pair == null ? duration : pair.myDuration + duration;
		}

		@Override
		public String toString() {
			// Durations are kept in nanoseconds and divided down to whole milliseconds,
			// truncating: 2,999,999 ns prints as 2ms.
			return "(count=" + myCount + "; duration=" + myDuration / 1000_000L + "ms)";
		}
	}
}
