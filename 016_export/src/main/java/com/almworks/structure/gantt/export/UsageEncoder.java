package com.almworks.structure.gantt.export;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.Nullable;

public class UsageEncoder<T> {

    private final boolean myEnableCompaction;
    private final List<T> myAllEntities;
    private final List<T> myUsedEntities;
    private final List<Integer> myPayload;

    public UsageEncoder(boolean enableCompaction, List<T> allEntities, List<T> usedEntities, List<Integer> payload) {
        // Compaction applies only when exactly one entity is used.
        myEnableCompaction = enableCompaction && usedEntities.size() == 1;
        myAllEntities = allEntities;
        myUsedEntities = usedEntities;
        myPayload = payload;
        // Payload i belongs to used entity i, so both lists must have the same length.
        Validate.isTrue(myPayload.size() == myUsedEntities.size(), "Payload and Used arrays should have the same size");
    }

    /*
    Encodes the used entities as pairs (payload, index of the entity in all entities).
    With compaction, only the index of the single used entity is written, and nothing
    at all if it is the first of all entities.
    Returns null if there are no entities or no used entities.
     */
    @Nullable
    public List<Integer> encode() {
        List<Integer> result = new ArrayList<>();
        // Returns null when either list is empty.
        if (myAllEntities.size() == 0 || myUsedEntities.size() == 0) {
            return null;
         }

        if (myEnableCompaction) {
            // Only the first element is used, no point to mark used inners
            if (!myUsedEntities.get(0).equals(myAllEntities.get(0))) {
                result.add(myAllEntities.indexOf(myUsedEntities.get(0)));
            }
        } else {
            // The index is -1 for a used entity that is missing from the full list.
            final List<Integer> idx = myUsedEntities.stream().map(myAllEntities::indexOf).collect(Collectors.toList());
            for (int i = 0; i < myPayload.size(); i++) {
                // Encoded flat, for example payload [5, 9] with indexes [2, 0] gives [5, 2, 9, 0].
                result.add(myPayload.get(i));
                result.add(idx.get(i));
            }
        }
        return result;
    }
}
