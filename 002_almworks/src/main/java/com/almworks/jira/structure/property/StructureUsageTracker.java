package com.almworks.jira.structure.property;

import com.almworks.jira.structure.api.property.StructurePropertyService;

import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * Records when each structure was last opened (its forest asked for), as a structure property; the property is
 * written at most once a minute per structure.
 */
public class StructureUsageTracker {
  private static final String LAST_TOUCHED = "structure.lastTouched";
  private static final long WRITE_INTERVAL = TimeUnit.MINUTES.toMillis(1);

  private final StructurePropertyService myPropertyService;
  private final ConcurrentMap<Long, Long> myLastWritten = new ConcurrentHashMap<>();

  public StructureUsageTracker(StructurePropertyService propertyService) {
    myPropertyService = propertyService;
  }

  public void touch(long structureId) {
    long now = System.currentTimeMillis();
    Long written = myLastWritten.get(structureId);
    // Writes at most once a minute per structure, counted from this tracker's own last write. The
    // map is in memory only, so the first touch after a new instance is created always writes.
    if (written != null && now - written < WRITE_INTERVAL) return;
    // Check and put are not atomic, so two threads touching the same structure at once may both
    // pass the check and both write.
    myLastWritten.put(structureId, now);
    myPropertyService.setValue(structureId, LAST_TOUCHED, now);
  }

  /** @return when the structure was last opened, null if never */
  @Nullable
  public static Instant getLastTouchedTime(StructurePropertyService propertyService, long structureId) {
    long time = propertyService.getLong(structureId, LAST_TOUCHED, 0L);
    // A missing property reads as the default 0, so both "never written" and a stored 0 give null.
    return time > 0 ? Instant.ofEpochMilli(time) : null;
  }
}
