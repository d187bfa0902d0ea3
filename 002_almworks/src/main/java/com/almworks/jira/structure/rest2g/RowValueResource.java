/*
 * A REST endpoint that takes a batch of sub-requests, each naming a forest, some rows and some
 * attributes, and returns the attribute values for those rows. The work runs as an async job. The
 * request-bound Velocity context is captured on the request thread, copied, and reinstalled on the
 * job thread around getData0. For each sub-request, rows the current user cannot see are removed
 * and listed separately. Values are then fetched from the attribute service and laid out per
 * attribute in row order. One ItemSerializer and one version holder are shared across all
 * sub-requests, so item types and the earliest items version are reported once for the whole
 * batch.
 */
package com.almworks.jira.structure.rest2g;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListIterator;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api2g.DataVersion;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.AttributeTrail;
import com.almworks.jira.structure.api2g.attribute.ItemSet;
import com.almworks.jira.structure.api2g.attribute.StructureAttributeService;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.api2g.attribute.VersionedRowValues;
import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.rest.AbstractStructurePluginResource;
import com.almworks.jira.structure.services.ForestPermissionsCache;
import com.almworks.jira.structure.services2g.typereg.ItemTypeRegistry;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.VelocitySessionCopy;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.atlassian.jira.util.http.JiraUrl;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("value")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes(MediaType.APPLICATION_JSON)
@AnonymousAllowed
public class RowValueResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(RowValueResource.class);

  // Suffix that getBaseUrl strips when the computed base URL ends with the REST root rather than
  // the application root.
  private static final String REST_CONTEXT_PATH = "/rest/structure/2.0";
  // Lookup from a client-supplied format id to its ValueFormat; an id missing here makes
  // toAttributeSpec drop that attribute.
  private static final Map<String, ValueFormat<?>> RECOGNIZED_FORMATS = createRecognizedFormatsMap();
  // Turns each sub-request into its model ForestSpec; a null sub-request maps to a null spec.
  private static final La<RestValueRequest.ForestRowValueRequest, ForestSpec> REQUEST_SPEC =
    new La<RestValueRequest.ForestRowValueRequest, ForestSpec>() {
      @Override
      public ForestSpec la(RestValueRequest.ForestRowValueRequest argument) {
        return argument == null ? null : ForestSpec.fromRest(argument.forestSpec);
      }
    };

  private final VelocityRequestContextFactory myRequestContextFactory;
  private final StructureAttributeService myAttributeService;
  private final ItemTypeRegistry myTypeRegistry;
  private final RowManager myRowManager;
  private final ForestPermissionsCache myPermissionsHelper;
  private final StructureJobManager myJobManager;

  public RowValueResource(StructurePluginHelper helper, VelocityRequestContextFactory requestContextFactory,
    StructureAttributeService attributeService, ItemTypeRegistry typeRegistry, RowManager rowManager,
    ForestPermissionsCache permissionsHelper, StructureJobManager jobManager)
  {
    super(helper);
    myRequestContextFactory = requestContextFactory;
    myAttributeService = attributeService;
    myTypeRegistry = typeRegistry;
    myRowManager = rowManager;
    myPermissionsHelper = permissionsHelper;
    myJobManager = jobManager;
  }

  // Keys the nine supported formats by their own format id; if two formats shared an id, the later
  // one in the array would win.
  private static Map<String, ValueFormat<?>> createRecognizedFormatsMap() {
    HashMap<String,ValueFormat<?>> r = new HashMap<String, ValueFormat<?>>();
    for (ValueFormat format : new ValueFormat[]{ValueFormat.HTML, ValueFormat.TEXT, ValueFormat.JSON_OBJECT, ValueFormat.JSON_ARRAY, ValueFormat.NUMBER, ValueFormat.BOOLEAN, ValueFormat.ID, ValueFormat.TIME, ValueFormat.DURATION}) {
      r.put(format.getFormatId(), format);
    }
    return r;
  }

  // Specs with an unknown format are skipped, so the result can be shorter than the source and
  // positions need not match it.
  public static List<AttributeSpec<?>> toAttributeSpecs(Collection<? extends RestAttributeSpec> source) {
    ArrayList<AttributeSpec<?>> r = new ArrayList<AttributeSpec<?>>();
    for (RestAttributeSpec s : source) {
      AttributeSpec<?> spec = toAttributeSpec(s);
      if (spec != null)
        r.add(spec);
    }
    return r;
  }

  // Returns null and logs a warning instead of throwing, so one bad attribute does not fail the
  // whole request.
  @Nullable
  public static AttributeSpec<?> toAttributeSpec(RestAttributeSpec s) {
    ValueFormat<?> format = RECOGNIZED_FORMATS.get(s.format);
    if (format == null) {
      logger.warn("bad attribute request for " + s + " - format " + s.format + " is not known");
      return null;
    } else {
      return new AttributeSpec(s.id, format, s.params);
    }
  }

  @POST
  public RestValueResponse getData(@Context final HttpServletRequest httpRequest, RestValueRequest request) throws StructureException,
    InvalidDataException, StructureJobException, ErrorResponseException
  {
    // The anonymous AsyncRequest does its request-thread work in callable() and returns the job
    // body that runs later.
    return async(request, myJobManager, "attribute", new AsyncRequest<RestValueRequest, RestValueResponse>() {
      @NotNull
      @Override
      public CallableE<RestValueResponse, ?> callable(@NotNull final RestValueRequest request) throws StructureException, InvalidDataException {
        // The base URL is set first so the Velocity context read next reflects this request; it is
        // copied and cleared before the job runs elsewhere.
        myRequestContextFactory.setVelocityRequestContext(getBaseUrl(httpRequest), httpRequest);
        final VelocityRequestContext velocityContext = VelocitySessionCopy.copyContext(myRequestContextFactory.getJiraVelocityRequestContext());
        myRequestContextFactory.clearVelocityRequestContext();
        // Forest specs are converted here, before the job starts, and are matched to
        // request.requests by position.
        final List<ForestSpec> specs = REQUEST_SPEC.arrayList(request.requests);
        return new CallableE<RestValueResponse, Exception>() {
          @Override
          public RestValueResponse call() throws Exception {
            // Reinstalls the copied context on the job thread; the finally block clears it again
            // so the thread does not carry it into later work.
            myRequestContextFactory.setVelocityRequestContext(velocityContext);
            try {
              return getData0(request, specs);
            } finally {
              myRequestContextFactory.clearVelocityRequestContext();
            }
          }
        };
      }
    });
  }

  private RestValueResponse getData0(RestValueRequest request, List<ForestSpec> specs) {
    ItemSerializer serializer = new ItemSerializer(myTypeRegistry, myRowManager);
    RestValueResponse r = new RestValueResponse();
    r.responses = new ArrayList<RestValueResponse.ForestRowValueResponse>();
    // One-element array used as a mutable holder, so every per-forest getData call can lower the
    // shared minimum items version.
    DataVersion[] itemsVersion = new DataVersion[] {null};
    // Advanced once per sub-request, in step with the loop, which assumes specs has exactly one
    // entry per element of request.requests.
    Iterator<ForestSpec> specIt = specs.iterator();
    for (RestValueRequest.ForestRowValueRequest req : request.requests) {
      RestValueResponse.ForestRowValueResponse response = getData(req, specIt.next(), serializer, itemsVersion);
      r.responses.add(response);
    }
    r.itemTypes = serializer.flushItemTypes();
    // If no sub-request recorded a version, because every one returned early, DataVersion.ZERO is
    // reported.
    r.itemsVersion = RestVersion.fromModel(StructureUtil.nnv(itemsVersion[0], DataVersion.ZERO));
    return r;
  }

  private RestValueResponse.ForestRowValueResponse getData(RestValueRequest.ForestRowValueRequest request, ForestSpec spec,
    ItemSerializer serializer, DataVersion[] minItemsVersion) {
    RestValueResponse.ForestRowValueResponse r = new RestValueResponse.ForestRowValueResponse();
    r.forestSpec = request.forestSpec;
    // With no rows or no attributes, the response carries only the forest spec and the shared
    // items version is left untouched.
    if (request.rows == null || request.rows.isEmpty())
      return r;

    if (request.attributes == null || request.attributes.isEmpty())
      return r;

    LongList rowsList = LongArray.create(request.rows);
    // Rows hidden from the current user are filtered out before any values are computed; they come
    // back only in inaccessibleRows.
    LongSet denied = getDeniedRows(rowsList);
    if (!denied.isEmpty())
      rowsList = excludeRows(rowsList, denied);

    List<AttributeSpec<?>> attributeSpecs = toAttributeSpecs(request.attributes);
    VersionedRowValues values = myAttributeService.getAttributeValues(spec, rowsList, attributeSpecs);
    r.rows = rowsList.toList();
    r.forestVersion = RestVersion.fromModel(values.getForestVersion());
    DataVersion itemsVersion = values.getItemsVersion();
    DataVersion prev = minItemsVersion[0];
    // Keeps the earliest version. If prev is A and the new B is comparable and before A, B
    // replaces it; a version not comparable to the held one never replaces it.
    if (prev == null || (itemsVersion.isComparable(prev) && itemsVersion.isBefore(prev)))
      minItemsVersion[0] = itemsVersion;
    r.data = buildRowData(values, attributeSpecs, rowsList, serializer, spec);

    // inaccessibleRows stays null when every requested row is visible.
    if (!denied.isEmpty())
      r.inaccessibleRows = denied.toArray().toList();
    return r;
  }

  // Keeps the requested order and any repeats of allowed rows, e.g. requested [5, 7, 9, 5] with
  // denied {7} gives [5, 9, 5].
  private LongList excludeRows(LongList requested, LongSet denied) {
    if (denied.isEmpty())
      return requested;
    // The size difference is only an initial capacity; the array grows as rows are added.
    LongArray r = new LongArray(requested.size() - denied.size());
    for (LongIterator rowCursor : requested) {
      long row = rowCursor.value();
      if (!denied.contains(row))
        r.add(row);
    }
    return r;
  }

  // Visibility is checked for the user of the current StructureAuth context, which on the job
  // thread is whatever context the async machinery provides.
  private LongSet getDeniedRows(LongList rowsList) {
    return myPermissionsHelper.getInvisibleRows(rowsList, StructureAuth.getUser());
  }

  // Builds one entry per attribute whose values and trails lists each hold exactly one element per
  // row, in rowsList order, so clients match them to rows by index.
  private List<RestValueResponse.AttributeResponseData> buildRowData(
    VersionedRowValues values, List<AttributeSpec<?>> attributeSpecs, LongList rowsList, final ItemSerializer serializer, ForestSpec forestSpec)
  {
    List<RestValueResponse.AttributeResponseData> list = new ArrayList<RestValueResponse.AttributeResponseData>();
    for (AttributeSpec<?> attribute : attributeSpecs) {
      final RestValueResponse.AttributeResponseData data = new RestValueResponse.AttributeResponseData();
      data.attribute = RestAttributeSpec.fromModel(attribute);
      AttributeTrail trail = values.getTrail(attribute);
      // Trail mode parts are sent as a single comma-separated string.
      data.trailMode = StringUtils.join(trail.getTrailMode(), ',');
      data.values = new ArrayList<Object>(rowsList.size());
      data.trails = new ArrayList<List<Long>>(rowsList.size());
      List<Long> nonCacheable = null;
      for (LongIterator rowCursor : rowsList) {
        // Non-cacheable rows are gathered only for the log line below; they do not change what is
        // returned.
        if (!trail.isCacheable(rowCursor.value()))
          nonCacheable = Util.createOrAppend(nonCacheable, rowCursor.value());
        data.values.add(values.get(rowCursor.value(), attribute));
        // A row gets a null trail when it has no extra item dependencies and also when it depends
        // on all items of a type; only specific item sets are serialized.
        ItemSet items = trail.getAdditionalItemDependencies(rowCursor.value());
        if (items != null) {
          items.accept(new ItemSet.Visitor() {
            @Override
            public void visit(ItemSet.SpecificItems set) {
              // Serializing item ids through the shared serializer also records their item types,
              // which getData0 later emits through flushItemTypes.
              data.trails.add(serializer.serializeItemIds(set.getItems()));
            }

            @Override
            public void visit(ItemSet.AllItemsOfType set) {
              data.trails.add(null);
            }
          });
        } else
          data.trails.add(null);
      }
      if (nonCacheable != null)
        logger.info("non-cacheable values returned to the client: spec=" + forestSpec + ", rows=" + nonCacheable + ", attribute=" + attribute);
      list.add(data);
    }
    return list;
  }

  // For a request whose computed base ends in /jira/rest/structure/2.0, this returns the base
  // ending in /jira; any other base is returned unchanged.
  private String getBaseUrl(HttpServletRequest request) {
    String baseUrl = JiraUrl.constructBaseUrl(request);
    if(baseUrl.endsWith(REST_CONTEXT_PATH)) {
      baseUrl = baseUrl.substring(0, baseUrl.length() - REST_CONTEXT_PATH.length());
    }
    return baseUrl;
  }
}
