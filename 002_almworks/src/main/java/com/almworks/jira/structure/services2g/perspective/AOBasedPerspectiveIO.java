/*
 * Stores perspectives, each an id plus a spec string, as Active Objects rows with a last-used
 * timestamp. create picks a random id and retries the insert on constraint violations, such as an
 * id collision. get refreshes the last-used time on each successful read, and deleteBefore purges
 * rows whose last-used time is older than a cutoff. forAll streams every row through a predicate
 * and stops at the first false; restore replaces the whole table with the given beans.
 */
package com.almworks.jira.structure.services2g.perspective;

import com.almworks.jira.structure.services2g.entity.AOUtil;
import com.almworks.jira.structure.services2g.entity.PerspectiveAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.atlassian.fugue.Option;
import com.atlassian.fugue.retry.ExceptionHandler;
import com.atlassian.fugue.retry.RetryFactory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;

import java.util.concurrent.atomic.AtomicBoolean;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedPerspectiveIO implements PerspectiveIO {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedPerspectiveIO.class);
  private static final int MAX_INSERT_ATTEMPTS = 10;
  /**
   * It reads AO_TO_BEAN only when applied, after class initialisation, so the declaration order of
   * the two constants does not matter.
   */
  private static final Function<PerspectiveAO, Option<PerspectiveBean>> AO_TO_BEAN_OPTION = new Function<PerspectiveAO, Option<PerspectiveBean>>() {
    @Override
    public Option<PerspectiveBean> apply(PerspectiveAO ao) {
      return Option.some(AO_TO_BEAN.apply(ao));
    }
  };
  private static final Function<PerspectiveAO, PerspectiveBean> AO_TO_BEAN = new Function<PerspectiveAO, PerspectiveBean>() {
    @Override
    public PerspectiveBean apply(PerspectiveAO entity) {
      return PerspectiveBean.of(entity);
    }
  };
  /**
   * Only constraint violations are swallowed and retried; any other failure is rethrown at once
   * and ends the retries.
   */
  private static final ExceptionHandler RETHROW_NOT_CONSTRAINT_VIOLATION = new ExceptionHandler() {
    @Override
    public void handle(RuntimeException e) {
      if (!AOUtil.isConstraintViolationException(e)) {
        throw e;
      }
    }
  };

  private final AOHelper myActiveObjects;
  private final IdGenerator myIdGenerator = new RandomIdGenerator();

  public AOBasedPerspectiveIO(AOHelper ao) {
    myActiveObjects = ao;
  }

  @NotNull
  @Override
  public PerspectiveBean create(@NotNull String spec, long lastUsed) {
    if (StringUtils.isEmpty(spec)) {
      throw new IllegalArgumentException("Cannot create perspective with empty spec");
    }
    try {
      // A StorageSubsystemException reaching this point is rewrapped with a message stating the
      // attempt count.
      return PerspectiveBean.of(tryCreate(spec, lastUsed));
    } catch (StorageSubsystemException e) {
      throw new StorageSubsystemException("Cannot save structure perspective: insert fails " + MAX_INSERT_ATTEMPTS + " times", e);
    }
  }

  private PerspectiveAO tryCreate(@NotNull final String spec, final long lastUsed) {
    // Each attempt draws a new random id, so a retry after an id collision usually succeeds; the
    // retry supplier allows at most MAX_INSERT_ATTEMPTS attempts.
    return RetryFactory.create(new Supplier<PerspectiveAO>() {
      @Override
      public PerspectiveAO get() {
        return myActiveObjects.create(PerspectiveAO.class,
          new DBParam("C_ID", myIdGenerator.nextId()),
          new DBParam("C_LAST_USED", lastUsed),
          new DBParam("C_SPEC", spec));
      }
    }, MAX_INSERT_ATTEMPTS, RETHROW_NOT_CONSTRAINT_VIOLATION).get();
  }

  @NotNull
  @Override
  public Option<PerspectiveBean> get(long id, final long lastUsed) {
    // A found row is touched and saved before conversion, so reading a perspective keeps
    // deleteBefore from purging it; a missing id yields none.
    return get(id).flatMap(updateLastUsed(lastUsed))
     .flatMap(AO_TO_BEAN_OPTION);
  }

  @NotNull
  private Option<PerspectiveAO> get(long id) {
    return Option.option(myActiveObjects.get(PerspectiveAO.class, id));
  }

  @NotNull
  private Function<PerspectiveAO, Option<PerspectiveAO>> updateLastUsed(final long lastUsed) {
    return new Function<PerspectiveAO, Option<PerspectiveAO>>() {
      @Override
      public Option<PerspectiveAO> apply(PerspectiveAO entity) {
        entity.setLastUsed(lastUsed);
        AOHelper.save(entity);
        return Option.some(entity);
      }
    };
  }

  @Override
  public void deleteBefore(long deleteBefore) {
    // The comparison is strict: with deleteBefore = 1000, a row last used at 1000 is kept and one
    // at 999 is deleted.
    myActiveObjects.delete(PerspectiveAO.class, AOHelper.whereLt("C_LAST_USED", deleteBefore));
  }

  @Override
  public int count() {
    return myActiveObjects.count(PerspectiveAO.class);
  }

  @Override
  public boolean forAll(@NotNull final Predicate<PerspectiveBean> predicate) {
    // The callback can't assign a local variable, so the result is held in a mutable box; an empty
    // table leaves it true.
    final AtomicBoolean result = new AtomicBoolean(true);
    myActiveObjects.stream(PerspectiveAO.class, myActiveObjects.selectAllFields(PerspectiveAO.class), new EntityStreamCallback<PerspectiveAO, Long>() {
      @Override
      public void onRowRead(PerspectiveAO entity) {
        result.set(predicate.apply(AO_TO_BEAN.apply(entity)));
        if (!result.get()) {
          // Throwing Enough ends the stream at the first row the predicate rejects, so result
          // stays false.
          throw new AOHelper.Enough();
        }
      }
    });
    return result.get();
  }

  @Override
  public void restore(@NotNull Iterable<PerspectiveBean> perspectives, long lastUsed) {
    // Every existing row is deleted first, so the table ends up holding only the given
    // perspectives, with their original ids.
    myActiveObjects.delete(PerspectiveAO.class);
    for (final PerspectiveBean p : perspectives) {
      try {
        myActiveObjects.create(PerspectiveAO.class,
          new DBParam("C_ID", p.getId()),
          new DBParam("C_LAST_USED", lastUsed),
          new DBParam("C_SPEC", p.getSpec()));
      } catch (StorageSubsystemException e) {
        // A failed insert is logged and skipped, so restore can finish with only part of the input
        // stored.
        logger.warn("Failed to restore perspective " + p + ": " + e);
      }
    }
  }
}
