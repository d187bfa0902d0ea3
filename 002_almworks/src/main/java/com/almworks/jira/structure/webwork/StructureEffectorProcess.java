/*
 * Serves the web pages and form posts that start, show and finish an effector process. The default
 * action has three branches. A positive processId picks a view from the process status. A form
 * submission reads the runParams JSON, starts a process and then redirects to it. Any other
 * request validates the runParams and renders the "start" view. The JSON is bound first as an
 * instance run, then as a one-off run, and either one becomes an EffectorProcessLauncher. The
 * command methods apply, dismiss, acknowledge or resume an existing process by id, and the fields
 * filled by the action feed the view getters.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.instance.EffectorInstanceManager;
import com.almworks.jira.structure.api.effector.process.EffectRecord;
import com.almworks.jira.structure.api.effector.process.EffectorPreview;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.effector.process.EffectorProcessManager;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effector.EffectorPreviewImpl;
import com.almworks.jira.structure.effector.EffectorProcessIO;
import com.almworks.jira.structure.effector.EffectorProcessParameters;
import com.almworks.jira.structure.effector.EffectorUIUtil;
import com.almworks.jira.structure.effectprovider.ConflictSupportingEffectProvider;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.UrlBuilder;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webwork.action.ResultException;

import static com.almworks.jira.structure.api.effector.process.EffectorProcess.Status.*;
import static com.almworks.jira.structure.api.util.StructureUtil.defaultMapper;
import static com.almworks.jira.structure.api.util.StructureUtil.fromJson;
import static com.almworks.jira.structure.api.util.StructureUtil.nnv;
import static java.lang.Math.toIntExact;
import static java.util.stream.Collectors.toList;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureEffectorProcess extends StructureActionSupport {
  // Statuses that still count as running. waitForQuickCompletion keeps polling while the status is
  // in this set; the enum constant of the same name has to be qualified because this field hides
  // the static import.
  private static final EnumSet<EffectorProcess.Status> IN_PROGRESS =
          EnumSet.of(PENDING, CALCULATING, QUEUED, EffectorProcess.Status.IN_PROGRESS);
  // Statuses for which doAcknowledge deletes the calculated process instead of calling
  // acknowledgeFinished.
  private static final EnumSet<EffectorProcess.Status> CALCULATION_ABORTED =
          EnumSet.of(CALCULATION_STOPPED, CALCULATION_FAILED);
  // Dark feature key; when it is on, isPreviewEnabled is false and startProcess ignores the
  // showPreview request parameter.
  private static final String DISABLE_PREVIEW = "structure.effectors.disablePreview";

  private final EffectorInstanceManager myInstanceManager;
  private final EffectorProcessManager myProcessManager;
  private final EffectorProcessIO myEffectorProcessIO;
  private final ExtensionService myExtensionService;

  // Set only by showProcess; getProcess and getCalculationError read it for the status views.
  private EffectorProcess myProcess;
  // Set by validateStart so the "start" view can post the same JSON back when the user confirms.
  private String myRunParams;
  private String myEffectorsTitle;

  public StructureEffectorProcess(StructurePluginHelper helper, EffectorInstanceManager instanceManager,
                                  EffectorProcessManager processManager, EffectorProcessIO effectorProcessIO,
                                  ExtensionService extensionService)
  {
    super(helper);
    myInstanceManager = instanceManager;
    myProcessManager = processManager;
    myEffectorProcessIO = effectorProcessIO;
    myExtensionService = extensionService;
  }

  // A positive processId takes priority over a submission, so posting with a processId only shows
  // that process; starting requires the XSRF check first, while validation does not.
  protected String action() throws ResultException {
    requireStructureAccessible();
    long processId = getLong("processId");
    if (processId > 0) {
      return showProcess(processId);
    }
    if (isExecuted()) {
      requireXsrfChecked();
      return startProcess();
    }
    return validateStart();
  }

  @RequiresXsrfCheck
  public String doApplyEffects() throws ResultException {
    return run(() -> {
      requireStructureAccessible();
      long processId = getProcessId();

      // get adjusted effects if present
      EffectorPreview adjustedPreview = getAdjustedEffectorPreview(processId);
      if (adjustedPreview != null) {
        myEffectorProcessIO.updatePreview(processId, adjustedPreview, CALCULATED);
      }

      myProcessManager.confirm(processId);
      // Polls for up to two seconds so that a fast process redirects straight to its result view
      // instead of the progress view.
      waitForQuickCompletion(processId);
      return redirectToProcess(processId);
    });
  }

  @RequiresXsrfCheck
  public String doDismiss() throws ResultException {
    return run(() -> {
      requireStructureAccessible();
      myProcessManager.deleteCalculated(getProcessId());
      return returnComplete();
    });
  }

  @RequiresXsrfCheck
  public String doAcknowledge() throws ResultException {
    return run(() -> {
      requireStructureAccessible();
      long processId = getProcessId();
      // A stopped or failed calculation has nothing to acknowledge, so its calculated data is
      // deleted; any other status is acknowledged as finished.
      if (CALCULATION_ABORTED.contains(getProcess(processId).getStatus())) {
        myProcessManager.deleteCalculated(processId);
      } else {
        myProcessManager.acknowledgeFinished(processId);
      }
      return returnComplete();
    });
  }

  @RequiresXsrfCheck
  public String doResume() throws ResultException {
    return run(() -> {
      requireStructureAccessible();
      long processId = getProcessId();
      myProcessManager.resumeInterrupted(processId);
      return redirectToProcess(processId);
    });
  }

  @Nullable
  private EffectorPreview getAdjustedEffectorPreview(long processId) throws StructureException {
    List<Integer> previewIndexes = getPreviewIndexes(); // null means everything is selected
    Map<Integer, Map<String, Object>> adjustedParameters = getAdjustedParameters(previewIndexes);
    if (previewIndexes == null && adjustedParameters.isEmpty()) {
      return null;
    }

    EffectorPreview preview = myProcessManager.getProcess(processId).getEffectorPreview();
    List<StoredEffect> effects = Objects.requireNonNull(preview).getPreviewEffects();

    IntStream indexStream = previewIndexes == null
            ? IntStream.range(0, effects.size())
            : previewIndexes.stream().mapToInt(i -> i);

    List<StoredEffect> newEffects = indexStream.filter(idx -> idx >=0 && idx < effects.size())
            .mapToObj(id -> resolveAdjustedEffect(effects.get(id), adjustedParameters.get(id)))
            .collect(toList());

    return new EffectorPreviewImpl(newEffects, preview.getErrors());
  }

  // Only a provider that implements ConflictSupportingEffectProvider can apply an adjustment; for
  // any other provider, or an unknown module key, the adjustment is ignored and the base effect is
  // kept.
  private StoredEffect resolveAdjustedEffect(StoredEffect base, Map<String, Object> adjustment) {
    if (adjustment == null) {
      return base;
    }

    String moduleKey = base.getModuleKey();
    EffectProvider provider = myExtensionService.getStructureEffectProviders().getEffectProvider(moduleKey);
    if (provider instanceof ConflictSupportingEffectProvider) {
      ConflictSupportingEffectProvider aep = (ConflictSupportingEffectProvider) provider;
      return aep.adjustEffect(base, adjustment);
    }
    return base;
  }

  // Maps each status to a view name: running statuses to "progress", CALCULATED to "preview",
  // terminal ones to "result". Any status not listed becomes an error result.
  private String showProcess(long processId) throws ResultException {
    EffectorProcess process = getProcess(processId);
    myProcess = process;
    myEffectorsTitle = getEffectorsTitle(process);
    switch (process.getStatus()) {
      case PENDING:
      case CALCULATING:
      case QUEUED:
      case IN_PROGRESS:
        return "progress";
      case CALCULATED:
        return "preview";
      case COMPLETED:
      case COMPLETED_WITH_ERRORS:
      case CALCULATION_STOPPED:
      case APPLY_INTERRUPTED:
      case APPLY_STOPPED:
      case CALCULATION_FAILED:
        return "result";
      default:
        throw new ResultException("error", "Unknown status");
    }
  }

  private String startProcess() throws ResultException {
    // A preview is requested only when the dark feature does not disable it and the request asks
    // for one.
    boolean showPreview = isPreviewEnabled() && getBoolean("showPreview");

    long processId;
    try {
      EffectorProcessLauncher launcher = createProcessLauncher(getString("runParams"));
      processId = launcher.startProcess(showPreview);
      // A StructureException thrown while the process is parsed, started or polled is turned into
      // an error result with its localized message.
      waitForQuickCompletion(processId);
    } catch (StructureException e) {
      throw new ResultException("error", e.getLocalizedMessage());
    }

    return redirectToProcess(processId);
  }

  // Checks the status every 200 ms for about two seconds and returns once it leaves IN_PROGRESS.
  // Reaching the timeout is not an error, since the caller redirects either way. The last sleep
  // can run past the two seconds by up to one pause. On interrupt it sets the interrupt flag again
  // and stops waiting.
  private void waitForQuickCompletion(long processId) throws StructureException {
    final long timeoutNs = TimeUnit.SECONDS.toNanos(2);
    final long pauseMs = 200;
    long start = System.nanoTime();
    while ((System.nanoTime() - start) < timeoutNs) {
      EffectorProcess process = myProcessManager.getProcess(processId);
      EffectorProcess.Status status = process.getStatus();
      if (!IN_PROGRESS.contains(status)) {
        break;  // no longer in progress
      } else {
        try {
          Thread.sleep(pauseMs);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
  }

  private String redirectToProcess(long processId) {
    return redirectTo("/secure/StructureEffectorProcess.jspa?processId=" + processId);
  }

  private String redirectTo(String url) {
    // In inline dialog mode the redirect target gets the inline and dialog decorator parameters,
    // so the next page renders inside the dialog again.
    if (isInlineDialogMode()) {
      url = new UrlBuilder(url)
              .addParameter("inline", "true")
              .addParameter("decorator", "dialog")
              .asUrlString();
    }
    return getRedirect(url);
  }

  private String validateStart() throws ResultException {
    String runParams = getString("runParams");
    // A missing or unparseable runParams value fails here with an error result, before any
    // validation by the process manager.
    EffectorProcessLauncher launcher = createProcessLauncher(runParams);
    try {
      launcher.validateStartProcess();
    } catch (StructureException e) {
      throw new ResultException("error", e.getLocalizedMessage());
    }
    myRunParams = runParams;
    myEffectorsTitle = launcher.getTitle();
    return "start";
  }

  // either runs a one off effector or effector instances
  @NotNull private EffectorProcessLauncher createProcessLauncher(String runParams) throws ResultException {
    // Both JSON shapes are tried against the same string. Input that fails to bind as
    // InstanceRunParams falls through to OneOffRunParams, and input that binds as neither gives
    // the invalid-run-params error.
    if (runParams == null) {
      throw new ResultException("error", getText("s.effector.process.error.no-run-params"));
    }
    InstanceRunParams instances = readJson(runParams, InstanceRunParams.class);
    if (instances != null) {
      return createInstanceLauncher(instances);
    }
    OneOffRunParams oneOff = readJson(runParams, OneOffRunParams.class);
    if (oneOff != null) {
      return createOneOffLauncher(oneOff);
    }
    throw new ResultException("error", getText("s.effector.process.error.invalid-run-params"));
  }

  @Nullable
  private <T> T readJson(String json, Class<T> expectedClass) {
    try {
      return defaultMapper().readValue(json, expectedClass);
    } catch (IOException e) {
      // ignore, wrong actual class
    }
    return null;
  }

  // The structure id must be positive and at least one effector id must be given. Each id is
  // resolved in order, and the first one that cannot be loaded fails the whole request with that
  // id in the message.
  @NotNull private EffectorProcessLauncher createInstanceLauncher(@NotNull InstanceRunParams params) throws ResultException {
    if (params.structureId <= 0) {
      throw new ResultException("error", "No structure ID");
    }

    if (params.effectorIds == null || params.effectorIds.length == 0) {
      throw new ResultException("error", getText("s.effector.process.error.no-instances"));
    }

    List<EffectorInstance> instances = new ArrayList<>();
    for (long id : params.effectorIds) {
      try {
        instances.add(myInstanceManager.getEffectorInstance(id));
      } catch (StructureException e) {
        throw new ResultException("error", getText("s.effector.process.error.no-instance", id));
      }
    }

    return new InstanceLauncher(instances, params.structureId);
  }

  // The module key is required. Any exception thrown while converting the REST forest spec becomes
  // an error result with its localized message.
  @NotNull private EffectorProcessLauncher createOneOffLauncher(@NotNull OneOffRunParams params) throws ResultException {
    if (params.moduleKey == null) {
      throw new ResultException("error", "No effector module key");
    }
    ForestSpec forestSpec;
    try {
      forestSpec = ForestSpec.fromRest(params.forestSpec);
    } catch (Exception e) {
      throw new ResultException("error", e.getLocalizedMessage());
    }
    return new OneOffLauncher(params.moduleKey, params.params, forestSpec);
  }

  @NotNull private EffectorProcess getProcess(long processId) throws ResultException {
    try {
      return myProcessManager.getProcess(processId);
    } catch (StructureException e) {
      throw new ResultException("error", e.getLocalizedMessage());
    }
  }

  // Returns null when fromJson yields nothing, which callers read as "all effects selected". The
  // sort means the new preview keeps the original effect order whatever order the client sent.
  @Nullable private List<Integer> getPreviewIndexes() {
    Integer[] selected = fromJson(getString("selectedIndexes"), Integer[].class);
    if (selected == null) {
      // nothing passed = everything selected
      return null;
    }

    Arrays.sort(selected);
    return Arrays.asList(selected);
  }

  // JSON object keys arrive as strings and are turned into Integer indexes. With no selection
  // every key is parsed, so a non-numeric key throws NumberFormatException. With a selection only
  // the selected indexes that have an entry are kept: selection [1,3] and keys "1","2" give {1:
  // ...}.
  @NotNull private Map<Integer, Map<String, Object>> getAdjustedParameters(List<Integer> previewIndexes) {
    // JSON object keys are strings
    @SuppressWarnings("unchecked")
    Map<String, Map<String, Object>> parsed = fromJson(getString("adjustedParameters"), Map.class);
    if (parsed == null) {
      return Collections.emptyMap();
    }

    Stream<Integer> stream = previewIndexes == null
            ? parsed.keySet().stream().map(Integer::parseInt)
            : previewIndexes.stream().filter(index -> parsed.containsKey(index.toString()));
    return stream.collect(Collectors.toMap(Function.identity(), index -> parsed.get(index.toString())));
  }

  // An instance run is titled by its instance names and a one-off run by its effector name; a
  // process that has neither gets an empty title.
  @NotNull private String getEffectorsTitle(@NotNull EffectorProcess process) {
    List<EffectorInstance> instances = EffectorProcessParameters.getEffectorInstances(process);
    if (instances != null) {
      return EffectorUIUtil.getInstanceNames(myExtensionService, instances);
    }
    String moduleKey = EffectorProcessParameters.getOneOffEffectorModuleKey(process);
    if (moduleKey != null) {
      return EffectorUIUtil.getEffectorName(myExtensionService, moduleKey,
              EffectorProcessParameters.getOneOffParameters(process));
    }
    return "";
  }

  // Required by the command methods; a missing, zero or negative id is an error result.
  public long getProcessId() throws ResultException {
    long processId = getLong("processId");
    if (processId <= 0) {
      throw new ResultException("error", "No process ID");
    }
    return processId;
  }

  public EffectorProcess getProcess() {
    return myProcess;
  }

  public String getRunParams() {
    return myRunParams;
  }

  @HtmlSafe
  public String getEffectorsTitle() {
    return myEffectorsTitle;
  }

  // Marked HtmlSafe so the markup from EffectorUIUtil is not escaped again by the Velocity
  // template.
  @HtmlSafe
  public String statusHtml(EffectorProcess.Status status) {
    return EffectorUIUtil.getStatusHtml(status);
  }

  @HtmlSafe
  public String getLabelClass(EffectorProcess.Status status) {
    return "s-process-" + EffectorUIUtil.getStatusNameForCss(status);
  }

  // Counts error records, and everything else counts as applied: 10 records with 3 errors give
  // applied 7 and errors 3. toIntExact throws if the error count does not fit in an int.
  public ApplyTotals getApplyTotals() throws ResultException {
    try {
      ApplyTotals totals = new ApplyTotals();
      List<EffectRecord> records = myProcessManager.getEffectRecords(getProcessId());
      totals.errors = toIntExact(records.stream().filter(EffectRecord::isError).count());
      totals.applied = records.size() - totals.errors;
      return totals;
    } catch (StructureException e) {
      throw new ResultException("error", e.getLocalizedMessage());
    }
  }

  // Value holder for the result view, with public fields set directly by getApplyTotals and
  // getters for template access.
  public static class ApplyTotals {
    public int applied;
    public int errors;

    public int getApplied() {
      return applied;
    }

    public int getErrors() {
      return errors;
    }
  }

  // Shows only the first preview error, localized. It returns null when there is no preview or no
  // errors, and relies on myProcess having been set by showProcess.
  public String getCalculationError() {
    EffectorPreview preview = getProcess().getEffectorPreview();
    if (preview == null) {
      return null;
    }
    List<I18nText> errors = preview.getErrors();
    if (errors.isEmpty()) {
      return null;
    }
    return getText(errors.get(0));
  }

  public boolean isPreviewEnabled() {
    return !DarkFeatures.getBoolean(DISABLE_PREVIEW);
  }

  // Hides the two kinds of run behind one interface, so validateStart and startProcess work the
  // same way for both; each launcher passes the same arguments to validate and to start.
  private interface EffectorProcessLauncher {
    void validateStartProcess() throws StructureException;
    long startProcess(boolean showPreview) throws StructureException;
    String getTitle();
  }

  // Runs saved effector instances against one structure, and takes its title from the instance
  // names.
  private class InstanceLauncher implements EffectorProcessLauncher {
    private final List<EffectorInstance> myInstances;
    private final long myStructureId;

    private InstanceLauncher(@NotNull List<EffectorInstance> instances, long structureId) {
      myInstances = instances;
      myStructureId = structureId;
    }

    @Override
    public void validateStartProcess() throws StructureException {
      myProcessManager.validateStartProcess(myInstances, myStructureId);
    }

    @Override
    public long startProcess(boolean showPreview) throws StructureException {
      return myProcessManager.startProcess(myInstances, myStructureId, showPreview);
    }

    @Override
    public String getTitle() {
      return EffectorUIUtil.getInstanceNames(myExtensionService, myInstances);
    }
  }

  // Runs a single effector module, given by its key, with ad hoc parameters on a forest spec and
  // no saved instance.
  private class OneOffLauncher implements EffectorProcessLauncher {
    private final String myModuleKey;
    private final Map<String, Object> myParameters;
    private final ForestSpec myForestSpec;

    private OneOffLauncher(@NotNull String moduleKey, @NotNull Map<String, Object> parameters, @NotNull ForestSpec forestSpec) {
      myModuleKey = moduleKey;
      myParameters = parameters;
      myForestSpec = forestSpec;
    }

    @Override
    public void validateStartProcess() throws StructureException {
      myProcessManager.validateStartProcess(myModuleKey, myParameters, myForestSpec);
    }

    @Override
    public long startProcess(boolean showPreview) throws StructureException {
      return myProcessManager.startProcess(myModuleKey, myParameters, myForestSpec, showPreview);
    }

    @Override
    public String getTitle() {
      return EffectorUIUtil.getEffectorName(myExtensionService, myModuleKey, myParameters);
    }
  }

  // JSON shape for an instance run; the ids array is read from the property named "effectorId".
  static class InstanceRunParams {
    final long[] effectorIds;
    final long structureId;

    @JsonCreator
    InstanceRunParams(@JsonProperty("effectorId") long[] effectorIds, @JsonProperty("structureId") long structureId) {
      this.effectorIds = effectorIds;
      this.structureId = structureId;
    }
  }

  static class OneOffRunParams {
    final String moduleKey;
    final Map<String, Object> params;
    final RestForestSpec forestSpec;

    @JsonCreator
    OneOffRunParams(@JsonProperty("moduleKey") String moduleKey,
                    @JsonProperty("params") Map<String, Object> parameters,
                    @JsonProperty("forestSpec") RestForestSpec forestSpec)
    {
      this.moduleKey = moduleKey;
      // A missing "params" object becomes an empty map, which keeps the @NotNull contract of
      // OneOffLauncher.
      this.params = nnv(parameters, Collections.emptyMap());
      this.forestSpec = forestSpec;
    }
  }
}
