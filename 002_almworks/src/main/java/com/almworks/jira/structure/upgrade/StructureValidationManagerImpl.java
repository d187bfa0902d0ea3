/*
 * Runs a fixed set of validators against the structure backend and records each success as a
 * counter property. validate() first asks the backend which validators are due, skipping run-once
 * validators that already have a recorded property. It then sorts them by build number and class
 * name and runs them in that order. A validator that returns false or throws is only logged, and
 * the loop moves on to the next one. Each successful run increments a property keyed by a fixed
 * prefix plus the validator key, so a run-once validator is skipped on every later call.
 */
package com.almworks.jira.structure.upgrade;

import com.almworks.jira.structure.services.StructureBackend;
import com.almworks.jira.structure.services.StructureBackendManager;
import com.almworks.jira.structure.services.StructureBackendOperation;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.exception.DataAccessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureValidationManagerImpl implements StructureValidationManager {
  private static final Logger logger = LoggerFactory.getLogger(StructureValidationManager.class);
  private static final String PREFIX = "validate:";

  private final StructureBackendManager myBackendManager;
  private final List<StructureValidator> myValidators;

  public StructureValidationManagerImpl(StructureBackendManager backendManager, StructureValidator[] validators) {
    myBackendManager = backendManager;
    // A null array becomes an empty list; otherwise the list is backed by the given array rather
    // than copied.
    myValidators = validators == null ? Collections.<StructureValidator>emptyList() : Arrays.asList(validators);
  }

  @Override
  public int getBuildNumber() {
    // Starting at zero means that no validators, or only validators with non-positive build
    // numbers, yield 0.
    int r = 0;
    for (StructureValidator validator : myValidators)
      r = Math.max(r, validator.getBuildNumber());
    return r;
  }

  protected void upgrade() throws Exception {
    validate();
  }

  @Override
  public String toString() {
    return "StructureValidationManager";
  }

  @Override
  public void validate() {
    logger.warn(this + " starts validation");
    List<StructureValidator> validators = getValidators();
    for (StructureValidator validator : validators) {
      logger.warn(this + " runs validator " + validator);
      try {
        boolean success;
          success = validator.validate();
        if (success) {
          recordValidatorExecution(validator);
        } else {
          logger.warn(this + " validator failed: " + validator);
        }
      } catch (Exception e) {
        logger.warn(this + " failed with " + validator, e);
      }
    }
    logger.warn(this + " finished validation");
  }

  private void recordValidatorExecution(final StructureValidator validator) {
    final String key = PREFIX + validator.getKey();
    myBackendManager.execute(new StructureBackendOperation<Object>() {
      @Override
      public Object operation(StructureBackend backend) throws DataAccessException {
        // The stored count, with 0 as its fallback, is incremented and written back as a decimal
        // string within one backend operation.
        long count = Util.lv(backend.getProperty(key), 0L);
        count++;
        backend.setProperty(key, String.valueOf(count));
        return null;
      }
    });
  }

  private List<StructureValidator> getValidators() {
    final List<StructureValidator> validators = new ArrayList<StructureValidator>();
    myBackendManager.execute(new StructureBackendOperation<Object>() {
      @Override
      public Object operation(StructureBackend backend) throws DataAccessException {
        for (StructureValidator validator : myValidators) {
          // Any stored value, whatever count it holds, marks a run-once validator as done;
          // validators that are not run-once are always included.
          if (validator.isRunOnce() && backend.getProperty(PREFIX + validator.getKey()) != null)
            continue;
          validators.add(validator);
        }
        return null;
      }
    });
    // Sorting happens after the backend operation, so only the validators that are due get
    // ordered.
    Collections.sort(validators, ValidatorComparator.INSTANCE);
    return validators;
  }

  private static class ValidatorComparator implements Comparator<StructureValidator> {
    public static final ValidatorComparator INSTANCE = new ValidatorComparator();

    public int compare(StructureValidator o1, StructureValidator o2) {
      if (o1 == o2)
        return 0;
      else if (o1 == null)
        return 1;
      else if (o2 == null)
        return -1;
      else {
        int b1 = o1.getBuildNumber();
        int b2 = o2.getBuildNumber();
        return b1 < b2 ? -1 : b1 > b2 ? 1 : o1.getClass().getName().compareTo(o2.getClass().getName());
      }
    }
  }

}
