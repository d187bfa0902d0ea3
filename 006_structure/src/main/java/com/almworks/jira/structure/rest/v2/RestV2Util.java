package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.attribute.AttributeErrorInfo;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.LoadedValue;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscription;
import com.almworks.jira.structure.api.attribute.subscription.AttributeSubscriptionUpdate;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.jira.structure.rest.v2.data.RestSubscriptionUpdate;
import com.almworks.structure.commons.rest.RestStructureError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns models of the v2 REST into their REST form.
 */
public class RestV2Util {
  /**
   * The values of the subscription's update as the REST gives them: per attribute, the rows' values, the rows
   * whose value is empty and the rows whose value is outdated; the rows the user may not see; the attributes
   * that failed; the error, if the update could not be made.
   */
  @NotNull
  public static RestSubscriptionUpdate createSubscriptionUpdate(long subscriptionId, @Nullable StructureException error,
    @NotNull AttributeSubscription subscription, @NotNull DataVersion fromVersion,
    @Nullable AttributeSubscriptionUpdate update, boolean stillLoading)
  {
    RestSubscriptionUpdate r = new RestSubscriptionUpdate();
    r.id = subscriptionId;
    // fromVersion and stillLoading are always set, even when there is no update or there is an
    // error.
    r.fromVersion = RestVersion.fromModel(fromVersion);
    r.stillLoading = stillLoading;
    // An error and an update can both be present; one does not exclude the other.
    if (error != null) {
      r.error = RestStructureError.structureException(error);
    }
    if (update != null) {
      r.full = update.isFull();
      r.version = RestVersion.fromModel(update.getVersion());
      // data is only created with an update; without one, it stays null.
      r.data = new ArrayList<>();
      Collection<AttributeSpec<?>> attributes = subscription.getAttributes();
      update.getValues().consume(spec -> {
        // Returning null skips this attribute, so values of attributes the subscription no longer
        // watches are dropped.
        if (!attributes.contains(spec)) return null;
        RestSubscriptionUpdate.AttributeData data = new RestSubscriptionUpdate.AttributeData();
        data.attribute = RestAttributeSpec.toRest(spec);
        data.values = new LinkedHashMap<>();
        // The entry is added before its rows are read, so an attribute with no rows still appears
        // with an empty values map.
        r.data.add(data);
        return (rows, values) -> {
          for (LongIterator it : rows) {
            long row = it.value();
            LoadedValue<?> loaded = values.apply(row);
            // A row with no loaded value is left out of values, outdated and emptyValueRows alike.
            if (loaded == null) continue;
            AttributeValue<?> value = loaded.getValue();
            // An outdated row still reports its value, so it also appears in values or
            // emptyValueRows.
            if (loaded.isOutdated()) {
              if (data.outdated == null) data.outdated = new ArrayList<>();
              data.outdated.add(row);
            }
            Object restValue = value == null ? null : toRestValue(value.getValue());
            // A row whose value or inner value is null goes to emptyValueRows instead of values.
            // Both lists are created lazily and stay null when nothing is added.
            if (restValue == null) {
              if (data.emptyValueRows == null) data.emptyValueRows = new ArrayList<>();
              data.emptyValueRows.add(row);
            } else {
              data.values.put(row, restValue);
            }
          }
        };
      });
    }
    // Inaccessible rows are reported whether or not there is an update. The field stays null when
    // there are none.
    if (!subscription.getInaccessibleRows().isEmpty()) {
      r.inaccessibleRows = subscription.getInaccessibleRows().toArray().toList();
    }
    List<RestSubscriptionUpdate.AttributeError> errors = new ArrayList<>();
    for (AttributeErrorInfo info : subscription.drainAttributeErrors()) {
      RestSubscriptionUpdate.AttributeError e = new RestSubscriptionUpdate.AttributeError();
      e.attribute = RestAttributeSpec.toRest(info.getAttributeSpec());
      e.error = RestStructureError.text(info.getMessage());
      errors.add(e);
    }
    // attributeErrors is null rather than an empty list when no attribute failed.
    if (!errors.isEmpty()) r.attributeErrors = errors;
    return r;
  }

  /** A value in its JSON form: item identities as their text, other values as they are. */
  @Nullable
  private static Object toRestValue(@Nullable Object value) {
    // An ItemIdentity becomes its toString text. Other values, including null, pass through
    // unchanged.
    return value instanceof ItemIdentity ? value.toString() : value;
  }
}
