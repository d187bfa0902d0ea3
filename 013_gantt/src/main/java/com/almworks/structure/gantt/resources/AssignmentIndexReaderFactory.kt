package com.almworks.structure.gantt.resources

import com.almworks.structure.commons.lucene.reader.BasicReaders
import com.almworks.structure.commons.lucene.reader.IssueIndexReader

/**
 * Readers of the issue index fields that hold a resource: the assignee (its user key) and a custom field's text.
 * A new reader on every call, as a reader keeps the values of the issues it last read.
 */
class AssignmentIndexReaderFactory {
  fun assignee(): IssueIndexReader<String> = BasicReaders.StringValueReader(ASSIGNEE_FIELD)

  /**
   * The field name is built from the numeric id: field 10100 is read as "customfield_10100".
   */
  fun customfield(fieldId: Long): IssueIndexReader<String> = BasicReaders.StringValueReader("customfield_$fieldId")

  companion object {
    private const val ASSIGNEE_FIELD = "issue_assignee"
  }
}
