/*
 * Maps the bars of a Gantt chart to caller-computed values keyed by row id, either for a structure
 * (via its main Gantt id) or for a Gantt id directly. The structure path resolves the Gantt id and
 * then runs the same code as the Gantt path. The Gantt path fetches a chart update from
 * GanttService, requires it to be a full update, and collects only shown bars, skipping hidden
 * ones. It then calls the callback once per shown bar, passing the map of all shown bars, and
 * keeps only the non-null results. Failures are rethrown as runtime exceptions, except a not-ready
 * chart on one branch, which yields an empty map.
 */
package com.almworks.structure.gantt.services;

import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.i18n.I18nProvider;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.structure.gantt.GanttBar;
import com.almworks.structure.gantt.HiddenBar;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.exception.GanttRuntimeException;
import com.almworks.structure.gantt.gantt.GanttExtensionsKt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.settings.GanttServerDarkFeatures;
import com.almworks.structure.gantt.util.Either;

import java.time.Duration;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;

public class GanttServiceBasedBarMapper implements GanttBarMapper {
    private final GanttService myGanttService;
    private final GanttManager myGanttManager;
    private final I18nProvider myI18nProvider;
    /**
     * Read through DarkFeatures.getInteger; when the key is absent, DEFAULT_ATTRIBUTES_TIMEOUT
     * applies, so the wait is Duration.ofSeconds(30).
     */
    private static final String ATTRIBUTES_TIMEOUT_KEY = "structure.gantt.settings.attributesTimeLimit";
    //seconds to wait until result is obtained
    private static final int DEFAULT_ATTRIBUTES_TIMEOUT = 30;
    private final GanttServerDarkFeatures myDarkFeatures;

    public GanttServiceBasedBarMapper(
            GanttService ganttService,
            GanttManager ganttManager,
            I18nProvider i18nProvider,
            GanttServerDarkFeatures darkFeatures
    ) {
        this.myGanttService = ganttService;
        this.myGanttManager = ganttManager;
        this.myI18nProvider = i18nProvider;
        this.myDarkFeatures = darkFeatures;
    }

    @Override
    public <T> LongObjMap<T> mapBarsByStructure(long structureId, @NotNull GanttBarMapperCallback<T> mapFunction) {
        // Any failure while resolving the Gantt id, checked or not, is wrapped in a
        // StructureRuntimeException carrying the structure id.
        final Result<Long> ganttIdResult;
        try {
            ganttIdResult = GanttExtensionsKt.getMainGanttId(
                    myGanttManager,
                    structureId,
                    myI18nProvider.forCurrentUser()
            );
        } catch (Exception exception) {
            throw new StructureRuntimeException(
                    "Failed to get gantt chart attributes for structure: " + structureId,
                    exception
            );
        }

        // An invalid result, such as a structure with no main Gantt chart, is also turned into an
        // exception rather than an empty map.
        if (!ganttIdResult.isValid()) {
            throw new StructureRuntimeException("Error occurred during chart update calculation");
        }
        return mapBarsByGantt(ganttIdResult.getResult(), mapFunction);
    }

    @Override
    public <T> LongObjMap<T> mapBarsByGantt(long ganttId, @NotNull GanttBarMapperCallback<T> mapFunction) {
        final Result<UpdateWithPermissions> ganttChart;
        try {
            // This branch computes the chart on the calling thread, waiting up to the configured
            // time. The other branch only reads the latest chart already available.
            if (!myDarkFeatures.doNotCalculateGanttInAttributeThreads()) {
                int timeout = DarkFeatures.getInteger(ATTRIBUTES_TIMEOUT_KEY, DEFAULT_ATTRIBUTES_TIMEOUT);
                // Asking from DataVersion.ZERO is meant to return a full update; the Validate
                // check below enforces that before the cast.
                ganttChart = myGanttService.tryGetGanttChart(ganttId, DataVersion.ZERO, Duration.ofSeconds(timeout));
            } else {
                ganttChart = myGanttService.getLatestChart(ganttId);
                // On this branch, a chart that is not ready yet gives an empty result instead of
                // an error. Any other invalid result falls through to the exception below.
                if (!ganttChart.isValid()
                        && ganttChart.getErrorType() == Result.ErrorType.CHART_NOT_READY
                ) {
                    return LongObjHppcOpenHashMap.EMPTY;
                }
            }
        } catch (GanttException exception) {
            throw new GanttRuntimeException("Failed to get gantt chart attributes for ganttId: " + ganttId, exception);
        }

        if (!ganttChart.isValid()) {
            throw new GanttRuntimeException("Error occurred during chart update calculation");
        }

        final UpdateWithPermissions updateWithPermissions = ganttChart.getResult();
        final VersionedGanttChartUpdate chartUpdate = updateWithPermissions.getUpdate();

        // Guards the FullUpdate cast on the next line. An incremental update would carry only
        // changed bars, not the whole chart.
        Validate.isTrue(
                chartUpdate.isFull(),
                "Chart update for GanttBarAttributeProvider has to be full!"
        );
        final VersionedGanttChartUpdate.FullUpdate fullUpdate = (VersionedGanttChartUpdate.FullUpdate) chartUpdate;
        final LongObjMap<VersionedGanttBar> versionedBars = fullUpdate.getBars();
        // Sized for every versioned bar, so no rehashing occurs even if none are hidden.
        final WritableLongObjMap<GanttBar> allBars =
                LongObjHppcOpenHashMap.createForAdd(versionedBars.size());
        for (LongObjIterator<VersionedGanttBar> entry : versionedBars.iterator()) {
            final long rowId = entry.left();
            final Either<HiddenBar, GanttBar> eitherBar = entry.right().getBar();
            // Hidden bars (the left side of the Either) are skipped. They are neither mapped nor
            // visible to the callback through allBars.
            if (eitherBar.isRight()) {
                allBars.put(rowId, eitherBar.right());
            }
        }

        final WritableLongObjMap<T> result = LongObjHppcOpenHashMap.createForAdd(allBars.size());
        for (LongObjIterator<GanttBar> barEntry : allBars.iterator()) {
            final long rowId = barEntry.left();
            final GanttBar bar = barEntry.right();

            // The callback receives the full allBars map so it can look at other rows' bars, for
            // example dependencies or parents.
            final T value = mapFunction.apply(bar, allBars);
            // A null from the callback means the row gets no value and is left out of the result.
            if (value != null) {
                result.add(rowId, value);
            }
        }
        return result;
    }
}
