/*
 * Computes a summary of one structure's contents: row counts by item kind, a breakdown of
 * generator rows by driver type, and the sorted names of the projects its rows belong to. The POST
 * handler validates the structure id and then hands the work to an asynchronous job through the
 * inherited async helper. The job loads the latest skeleton forest, fetches the PROJECT attribute
 * for all its rows in one call, and walks the rows once. Access requires a system administrator.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.rest.RestJobId;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureCallable;
import com.almworks.jira.structure.forest.gfs.ExtenderDriver;
import com.almworks.jira.structure.forest.gfs.FilterDriver;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.GrouperDriver;
import com.almworks.jira.structure.forest.gfs.InserterDriver;
import com.almworks.jira.structure.forest.gfs.SorterDriver;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.rest.AdminRequired;
import com.almworks.structure.commons.rest.AsyncAwareResource;
import com.atlassian.jira.project.Project;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@Path("/cloudmigration")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@AdminRequired(systemAdmin = true)
public class CloudMigrationResource extends AbstractStructurePluginResource {
  private final ForestService myForestService;
  private final StructureAttributeService myAttributeService;
  private final StructureJobManager myJobManager;
  private final RowManager myRowManager;

  public CloudMigrationResource(StructurePluginHelper helper, ForestService forestService,
    StructureAttributeService attributeService, StructureJobManager jobManager, RowManager rowManager)
  {
    super(helper);
    myForestService = forestService;
    myAttributeService = attributeService;
    myJobManager = jobManager;
    myRowManager = rowManager;
  }

  @POST
  @Path("/stats/{id}")
  public Response getStructureStats(@PathParam("id") Long structureId, RestJobId jobId) throws Exception {
    // A missing, zero or negative id is rejected before any job is started.
    if (structureId == null || structureId <= 0)
      return badRequest();
    // The body's RestJobId is passed to the async helper together with the job manager; the
    // statistics themselves are built inside the callable returned below.
    return async(jobId, myJobManager, "attribute", new AsyncAwareResource.AsyncRequest<RestJobId, Response>(this) {
      @Override
      @NotNull
      public CallableE<Response, ?> callable(@NotNull RestJobId jobId)
      {
        return new StructureCallable() {
          @Override
          public Response call() throws Exception {
            StructureStats stats = new StructureStats();
            stats.id = structureId;

            ForestSpec spec = ForestSpec.skeleton(structureId);
            Forest forest = myForestService.getForestSource(spec).getLatest().getForest();
            // Project values are requested for all rows in a single batch, so the loop below only
            // has to look them up by row id.
            RowValues values = myAttributeService.getAttributeValues(spec, forest.getRows(), Collections.singletonList(CoreAttributeSpecs.PROJECT));

            Set<String> projectKeys = new HashSet<>();
            List<String> projectNames = new ArrayList<>();
            // Each row goes into at most one kind counter: the checks run in order and the first
            // match wins. Rows that match none of the checks are reflected only in size.
            for (LongIterator it : forest.getRows()) {
              StructureRow row = myRowManager.getRow(it.value());
              ItemIdentity itemId = row.getItemId();
              if (CoreIdentities.isIssue(itemId)) {
                stats.issues++;
              } else if (CoreIdentities.isGenerator(itemId)) {
                stats.generators++;
                GeneratorDriver<?> driver = row.getItem(GeneratorDriver.class);
                // A generator row whose driver is none of these five types still counts in
                // generators but in no sub-counter, so the sub-counters can add up to less than
                // generators.
                if (driver instanceof InserterDriver) {
                  stats.inserters++;
                } else if (driver instanceof ExtenderDriver) {
                  stats.extenders++;
                } else if (driver instanceof GrouperDriver) {
                  stats.groupers++;
                } else if (driver instanceof FilterDriver) {
                  stats.filters++;
                } else if (driver instanceof SorterDriver) {
                  stats.sorters++;
                }
              } else if (CoreIdentities.isEffector(itemId)) {
                stats.effectors++;
              } else if (CoreIdentities.isFolder(itemId)) {
                stats.folders++;
              } else if (CoreIdentities.isMemo(itemId)) {
                stats.memos++;
              } else if (Util.isConfluencePage(itemId)) {
                stats.pages++;
              }

              Project project = values.get(it.value(), CoreAttributeSpecs.PROJECT);
              String key = JiraFunc.PROJECT_KEY.la(project);
              // Projects are deduplicated by key, not by name. A name is recorded only the first
              // time its key is seen, so two rows in the same project add one name, while two
              // distinct projects that share a name both appear. Rows with no project key add
              // nothing.
              if (key != null) {
                if (projectKeys.add(key)) {
                  projectNames.add(project.getName());
                }
              }
            }
            stats.size = forest.size();
            // Names are sorted with a Collator for the helper's locale, which gives locale-aware
            // alphabetical order rather than plain String ordering.
            projectNames.sort(Collator.getInstance(myHelper.getLocale()));
            stats.projects = projectNames;
            
            return ok(stats);
          }
        };
      }
    });
  }

  /**
   * JSON payload of the stats endpoint: id is the requested structure id, size is the forest's row
   * count, and the per-kind counters are filled by the row walk above.
   */
  @XmlRootElement
  public final static class StructureStats {
    @XmlElement
    public long id;
    @XmlElement
    public int size;
    @XmlElement
    public int issues;
    @XmlElement
    public int folders;
    @XmlElement
    public int memos;
    @XmlElement
    public int pages;
    @XmlElement
    public int generators;
    @XmlElement
    public int inserters;
    @XmlElement
    public int extenders;
    @XmlElement
    public int groupers;
    @XmlElement
    public int filters;
    @XmlElement
    public int sorters;
    @XmlElement
    public int effectors;
    @XmlElement
    public List<String> projects;
  }
}
