/*
 * Applies a stored effect that sets an issue's due date. The nested parameter turns stored epoch
 * milliseconds into a Timestamp. resolve compares old and new dates in date-picker format and
 * skips the update when they match. The update writes the picker string. Undo records the current
 * due date, and descriptions use the display date format.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.util.DateFieldFormat;

import java.sql.Timestamp;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class DueDateEffectProvider extends SingleValueEffectProvider {
  /**
   * Field initializers run before the constructor body, so the parameter exists before
   * myDateFieldFormat is set. The format is only used later, in resolve and describe.
   */
  private final EffectProviderParameter<Timestamp> myValueParameter = addParameter(new DateTimestampParameter());
  private final DateFieldFormat myDateFieldFormat;

  public DueDateEffectProvider(ItemResolver itemResolver, IssueService issueService, DateFieldFormat dateFieldFormat) {
    super(itemResolver, issueService, "dueDate", "duedate");
    myDateFieldFormat = dateFieldFormat;
  }

  @Override
  protected StoredEffect createUndo(Issue issue, ResolvedParameters resolvedParameters) {
    return CoreEffects.setIssueDueDate(issue, issue.getDueDate());
  }

  @Override
  protected Response<RunnableE<StructureException>> resolve(Issue issue, ResolvedParameters resolvedParameters) {
    final Timestamp value = resolvedParameters.get(myValueParameter);
    final Timestamp oldValue = issue.getDueDate();
    // Compares in date-picker form, so two timestamps that format to the same picker text count as
    // unchanged. Two nulls also match, and null against a date does not.
    String stringValue = value == null ? null : myDateFieldFormat.formatDatePicker(value);
    String oldStringValue = oldValue == null ? null : myDateFieldFormat.formatDatePicker(oldValue);

    if (Objects.equals(stringValue, oldStringValue))
      return Response.value(null);
    // The picker-formatted string is written, not the Timestamp. A null value clears the due date.
    return updateIssueRunnable(issue, resolvedParameters, iip -> iip.setDueDate(stringValue));
  }

  @Override
  protected EffectProviderParameter<?> getValueParameter() {
    return myValueParameter;
  }

  private class DateTimestampParameter extends AbstractParameter<Timestamp> {
    DateTimestampParameter() {
      // Uses the same "dueDate" key that the constructor passes to the superclass as the value
      // key.
      super("dueDate");
    }

    @Override
    public Response<Timestamp> resolve(StoredEffect effect) {
      final Long value = getSingleParameterLong(effect);
      // A missing parameter resolves to a null Timestamp.
      return Response.value(value == null ? null : new Timestamp(value));
    }

    @Override
    protected String describeExistingValue(@NotNull Timestamp value) {
      // Descriptions use the display format, not the picker format used for comparison.
      return myDateFieldFormat.format(value);
    }
  }
}
