/*
 * Runs a REST request as a background job and waits a bounded time for its result. A request
 * without a job id starts a new job, while a request carrying one reattaches to that job, so a
 * client can poll. If the result arrives within getRestAsyncTimeout() milliseconds it is returned;
 * otherwise the call ends with an ErrorResponseException whose response carries the job id. Job
 * failures are rethrown as their own type when this method can throw it, otherwise wrapped as a
 * generic error.
 */
package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.rest.RestJobId;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.structure.commons.util.CommonHacks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public abstract class AsyncAwareResource extends AbstractResource {
  /**
   * Read once per instance from the system property; a positive value makes new jobs sleep before
   * running.
   */
  private final boolean myForceDelay = getForcedDelay() > 0;

  public AsyncAwareResource(StructurePluginHelper helper) {
    super(helper);
  }

  public <R extends RestJobId, S> S async(
    R request,
    StructureJobManager jobManager,
    String executorId,
    AsyncRequest<R, S> async
  ) throws StructureException, InvalidDataException, StructureJobException, ErrorResponseException {
    Long jobId = request.jobId;
    if (jobId == null) {
      // Only a new job builds the callable; a polled job reuses the one already running.
      CallableE<S, ?> code = async.callable(request);
      if (myForceDelay) code = delayedCallable(code);
      jobId = jobManager.execute(code, executorId);
    }

    Future<S> future = jobManager.getFuture(jobId);
    if (future == null) {
      // An id the job manager has no future for is reported as JOB_NOT_EXISTS.
      throw StructureErrors.JOB_NOT_EXISTS.withMessage("Job " + jobId + " is not found.");
    }

    // Type argument at index 1 of the request class, that is S; when null, no cast is made.
    Class<S> sClass = CommonHacks.getClassArgument(async, 1);

    try {
      // Waits up to getRestAsyncTimeout() ms; once a result comes back, the job is cancelled
      // through the manager before returning.
      S response = future.get(getRestAsyncTimeout(), TimeUnit.MILLISECONDS);
      if (response != null && sClass != null) {
        // A job id from another resource can yield a result of another type; the cast then fails
        // and becomes INVALID_PARAMETER below.
        response = sClass.cast(response);
      }
      //noinspection ResultOfMethodCallIgnored
      jobManager.cancel(jobId);
      return response;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw StructureErrors.GENERIC_ERROR.causedBy(e).withoutMessage();
    } catch (ClassCastException e) {
      throw StructureErrors.INVALID_PARAMETER.withMessage("Incorrect job ID for this resource");
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      // Checked types this method declares and all unchecked throwables pass through unchanged;
      // anything else becomes GENERIC_ERROR with the cause's message.
      if (cause instanceof StructureException) throw (StructureException) cause;
      if (cause instanceof InvalidDataException) throw (InvalidDataException) cause;
      if (cause instanceof ErrorResponseException) throw (ErrorResponseException) cause;
      if (cause instanceof RuntimeException) throw (RuntimeException) cause;
      if (cause instanceof Error) throw (Error) cause;
      throw StructureErrors.GENERIC_ERROR.causedBy(cause).withMessage(cause.getMessage());
    } catch (TimeoutException e) {
      // The client gets the job id through ok() and can repeat the request with it to keep
      // waiting.
      RestJobId response = new RestJobId();
      response.jobId = jobId;
      throw new ErrorResponseException(ok(response));
    }
  }

  private static <T, E extends Exception> CallableE<T, E> delayedCallable(CallableE<T, E> code) {
    long delay = getForcedDelay();
    // Re-reads the property; a zero or negative delay returns the code unchanged.
    if (delay <= 0) return code;
    return () -> {
      try {
        logger.info("Sleeping {}ms", delay);
        Thread.sleep(delay);
      } catch (InterruptedException e) {
        // An interrupted sleep is logged and the code still runs.
        logger.warn("Interrupted while sleeping");
      }
      return code.call();
    };
  }

  private static long getForcedDelay() {
    // System property in milliseconds, 0 when unset.
    return Long.getLong("structure.testing.rest.async.forceDelay", 0L);
  }

  /**
   * Milliseconds async() waits before answering with the job id.
   */
  protected abstract long getRestAsyncTimeout();

  /**
   * Turns a REST request into the callable run as a job; async() reads its result type S
   * reflectively.
   */
  public abstract static class AsyncRequest<R extends RestJobId, S> {
    /** Made by the resource that runs it, as the resources write it. */
    protected AsyncRequest(AsyncAwareResource resource) {
    }

    protected AsyncRequest() {
    }

    @NotNull
    public abstract CallableE<S, ?> callable(@NotNull R request) throws StructureException, InvalidDataException;
  }
}
