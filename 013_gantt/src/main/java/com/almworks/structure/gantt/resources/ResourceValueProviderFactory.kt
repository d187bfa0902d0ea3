/*
 * Builds functions that map a row id to the resource identity assigned to that row, for the
 * attribute named by a slice's resourcesSpec parameter. Assignee and custom-field specs read issue
 * values through an index reader and keep a cache per provider. Non-issue rows, and any other
 * spec, go through the attribute service. Each returned function holds its own preloaded data, so
 * build it once for a set of rows and reuse it.
 */
package com.almworks.structure.gantt.resources

import com.almworks.integers.LongArray
import com.almworks.integers.LongList
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.lucene.StructureLuceneHelper
import com.almworks.structure.commons.lucene.reader.IssueIndexReader
import com.almworks.structure.commons.util.RowIssueCache
import com.almworks.structure.gantt.config.Slice
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.util.asResourceSpec
import com.atlassian.jira.user.util.UserManager
import com.google.common.collect.Maps
import java.util.HashMap

class ResourceValueProviderFactory(
  private val indexReaderFactory: AssignmentIndexReaderFactory,
  private val rowManager: RowManager,
  private val luceneHelper: StructureLuceneHelper,
  private val forestSpec: ForestSpec,
  private val attributeService: StructureAttributeService,
  private val userManager: UserManager
) {
  /**
   * Covers every row of the slice. When the slice has no resourcesSpec, or the spec does not
   * parse, every row maps to null through EmptyResourceProvider.
   */
  fun getStringResourceProvider(slice: Slice<SliceParams>): (Long) -> ItemIdentity? {
    return getResourceSpec(slice)?.let {
      getStringResourceProviderInternal(it, slice.rows)
    } ?: EmptyResourceProvider
  }

  /**
   * Loads data only for the one given row, so the returned function is meant to be called with
   * that row id.
   */
  fun getStringResourceProvider(slice: Slice<SliceParams>, rowId: Long): (Long) -> ItemIdentity? {
    return getResourceSpec(slice)?.let {
      getStringResourceProviderInternal(it, LongArray.create(rowId))
    } ?: EmptyResourceProvider
  }

  private fun getStringResourceProviderInternal(spec: AttributeSpec<String>, rows: LongList): (Long) -> ItemIdentity? {
    val indexReader = spec.let {
      when {
        // Only assignee specs, and custom-field specs that carry a fieldId, get an index reader.
        // Any other spec resolves all rows through the attribute service.
        it.id == "assignee" -> indexReaderFactory.assignee()
        it.id == "customfield" && it.params.has("fieldId") -> indexReaderFactory.customfield(it.params.getLong("fieldId"))
        else -> null
      }
    }

    return indexReader?.let {
      createValueProvider(rows, spec, it)
    } ?: createAttributeValueProvider(rows, spec)
  }

  // Issue rows are resolved through the index reader, all other rows through the attribute service
  private fun createValueProvider(rows: LongList, attributeSpec: AttributeSpec<String>, indexReader: IssueIndexReader<String>): (Long) -> ItemIdentity? {
    // Runs before the split and the lookups, because it hands the rows' issues to the index reader
    // before any value is read from it.
    val getIssueId = issueIdProvider(rows, indexReader)
    val (issueRows, nonIssueRows) = splitIssueAndNonIssueRows(rows, getIssueId)
    val attributeProvider = createAttributeValueProvider(nonIssueRows, attributeSpec)

    // Shared by all calls of the returned function, so rows with the same index value resolve it
    // only once.
    val cache: HashMap<String, ItemIdentity> = Maps.newHashMapWithExpectedSize(issueRows.size())
    return fun(rowId: Long): ItemIdentity? {
      val issueId = getIssueId(rowId)
      // A non-positive id marks a non-issue row. Those rows go to the attribute provider, which
      // was loaded only with non-issue rows.
      return if (issueId > 0)
        getCachedResourceIdentity(issueId, cache, indexReader)
      else
        attributeProvider(rowId)
    }
  }

  /**
   * Uses the same issue-id test as the returned provider, so each row lands in exactly one list.
   */
  private fun splitIssueAndNonIssueRows(rows: LongList, getIssueId: (Long) -> Long): Pair<LongArray, LongArray> {
    val issueRows = LongArray()
    val nonIssueRows = LongArray()
    rows.forEach {
      val rowId = it.value()
      if (getIssueId(rowId) > 0) {
        issueRows.add(rowId)
      } else {
        nonIssueRows.add(rowId)
      }
    }
    return Pair(issueRows, nonIssueRows)
  }

  internal fun getCachedResourceIdentity(issueId: Long, cache: HashMap<String, ItemIdentity>, indexReader: IssueIndexReader<String>): ItemIdentity? {
    val key = indexReader.getValue(issueId)
    // A blank or missing index value gives null. Only non-null identities are stored, so a value
    // that fails to resolve is looked up again on every call.
    return if (key.isNullOrBlank()) null else cache[key] ?: getResourceIdentity(key)?.also { cache[key] = it }
  }

  private fun createAttributeValueProvider(rows: LongList, attributeSpec: AttributeSpec<String>): (Long) -> ItemIdentity? {
    // Lazy, so the attribute service is queried once, on the first call, and never if no non-issue
    // row is requested.
    val attributeValues by lazy { attributeService.getAttributeValues(forestSpec, rows, setOf(attributeSpec)) }
    return fun(rowId: Long): ItemIdentity? {
      val value = attributeValues.get(rowId, attributeSpec)
      return if (value != null) userManager.toResource(value) else null
    }
  }

  private fun issueIdProvider(rows: LongList, indexReader: IssueIndexReader<String>): (Long) -> Long {
    // The returned method reference keeps this cache alive and answers lookups from the issue ids
    // collected here.
    val rowIssueMapper = RowIssueCache(rowManager)
    val issues = LongArray(rows.size())
    rowIssueMapper.collectIssueIds(rows.iterator(), issues)

    // Passes the collected issue ids to the reader before the provider built from it is used.
    indexReader.readIssues(issues, luceneHelper)
    return rowIssueMapper::getIssueId
  }

  internal fun getResourceIdentity(text: String) = userManager.toResource(text)

  private fun getResourceSpec(slice: Slice<SliceParams>): AttributeSpec<String>? {
    // Returns null when the parameter is missing or does not parse. Otherwise it requests the
    // value in text format.
    return slice.value.getString("resourcesSpec", null)?.let { spec ->
      spec.asResourceSpec()?.`as`(ValueFormat.TEXT)
    }
  }

  object EmptyResourceProvider : (Long) -> ItemIdentity? {
    override fun invoke(p1: Long): ItemIdentity? {
      return null
    }
  }
}
