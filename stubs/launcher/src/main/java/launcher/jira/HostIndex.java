/* Stand-in for the issue-tracker host (no registry serves it): its issue index, a small Lucene index of the seed's issues. */
package launcher.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.search.DocumentWithId;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchQuery;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * The issue index. Each search indexes the seed's issues as they are now (fields issue_id, key, projid, and the issue
 * constants' ids type, status, priority, resolution, "-1" for none; fixfor: each fix version's id), so the
 * index never goes stale and re-indexing has nothing to do; the JQL query picks the issues (through the host's
 * search), and the Lucene query of a search narrows them further.
 */
class HostIndex implements SearchProvider, IssueIndexManager {
    private static final List<String> FIELDS = List.of("issue_id", "key", "projid", "type", "status", "priority", "resolution");
    private final HostIssues issues;
    private final HostData data;
    /** What program parts of the host (e.g. the agile add-on) index of an issue, for their custom fields. */
    final List<java.util.function.BiConsumer<HostData.SeedIssue, Document>> indexers = new java.util.concurrent.CopyOnWriteArrayList<>();

    HostIndex(HostIssues issues, HostData data) {
        this.issues = issues;
        this.data = data;
    }

    /** The seed's issues in one index, in the seed's order; the document number is the issue's place there. */
    private DirectoryReader index() throws SearchException {
        // The index is built anew on every search from the seed's issues as they are now; Jira
        // searches a lasting index that re-indexing keeps current.
        ByteBuffersDirectory directory = new ByteBuffersDirectory();
        try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(new StandardAnalyzer()))) {
            for (HostData.SeedIssue issue : data.issues.values()) {
                Document document = new Document();
                List<String> values = List.of(String.valueOf(issue.getId()), issue.getKey(), String.valueOf(issue.getProjectObject().getId()),
                    constant(issue.getIssueTypeId()), constant(issue.getStatusId()),
                    constant(issue.getPriority() == null ? null : issue.getPriority().getId()), constant(issue.getResolutionId()));
                for (int i = 0; i < FIELDS.size(); i++) {
                    document.add(new StringField(FIELDS.get(i), values.get(i), Field.Store.YES));
                    document.add(new SortedDocValuesField(FIELDS.get(i), new BytesRef(values.get(i))));
                }
                for (com.atlassian.jira.project.version.Version version : issue.getFixVersions()) {
                    document.add(new StringField("fixfor", String.valueOf(version.getId()), Field.Store.YES));
                }
                if (issue.getAssigneeId() != null) {
                    document.add(new StringField("issue_assignee", issue.getAssigneeId(), Field.Store.YES));
                    document.add(new SortedDocValuesField("issue_assignee", new BytesRef(issue.getAssigneeId())));
                }
                for (java.util.function.BiConsumer<HostData.SeedIssue, Document> indexer : indexers) {
                    indexer.accept(issue, document);
                }
                writer.addDocument(document);
            }
            writer.commit();
            return DirectoryReader.open(directory);
        } catch (IOException e) {
            throw new SearchException("Cannot index the issues: " + e);
        }
    }

    private static String constant(String id) {
        return id == null ? "-1" : id;
    }

    /** The ids of the issues that the JQL query finds, in its order. */
    private List<String> found(SearchQuery searchQuery) throws SearchException {
        List<String> ids = new ArrayList<>();
        boolean override = searchQuery.getPermissions().isOverrideSecurity();
        for (Issue issue : issues.found(searchQuery.getPermissions().getSearcher(), searchQuery.getQuery(), override)) {
            ids.add(String.valueOf(issue.getId()));
        }
        return ids;
    }

    /** The found issues' documents that also match the search's Lucene query, as a Lucene query. */
    private org.apache.lucene.search.Query luceneQuery(SearchQuery searchQuery, List<String> ids) {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        List<BytesRef> terms = new ArrayList<>();
        ids.forEach(id -> terms.add(new BytesRef(id)));
        builder.add(new org.apache.lucene.search.TermInSetQuery("issue_id", terms), BooleanClause.Occur.FILTER);
        if (searchQuery.getAndQuery() != null) {
            builder.add(searchQuery.getAndQuery(), BooleanClause.Occur.FILTER);
        }
        return builder.build();
    }

    @Override
    public void search(SearchQuery searchQuery, Collector collector) throws SearchException {
        List<String> ids = found(searchQuery);
        try (DirectoryReader reader = index()) {
            new IndexSearcher(reader).search(luceneQuery(searchQuery, ids), collector);
        } catch (IOException e) {
            throw new SearchException("Cannot search the index: " + e);
        }
    }

    @Override
    public SearchResults<DocumentWithId> search(SearchQuery searchQuery, PagerFilter pager) throws SearchException {
        return search(searchQuery, pager, Set.copyOf(FIELDS));
    }

    /** One page of the found documents, in the JQL query's order. */
    @Override
    public SearchResults<DocumentWithId> search(SearchQuery searchQuery, PagerFilter pager, Set<String> fieldsToLoad) throws SearchException {
        List<String> ids = found(searchQuery);
        List<DocumentWithId> results = new ArrayList<>();
        try (DirectoryReader reader = index()) {
            IndexSearcher searcher = new IndexSearcher(reader);
            List<Integer> docs = new ArrayList<>();
            searcher.search(luceneQuery(searchQuery, ids), new org.apache.lucene.search.SimpleCollector() {
                @Override
                public void collect(int doc) {
                    docs.add(doc);
                }

                @Override
                public boolean needsScores() {
                    return false;
                }
            });
            List<String> seedIds = new ArrayList<>();
            data.issues.values().forEach(issue -> seedIds.add(String.valueOf(issue.getId())));
            docs.sort(java.util.Comparator.comparingInt(doc -> ids.indexOf(seedIds.get(doc))));
            int start = pager == null ? 0 : Math.min(pager.getStart(), docs.size());
            int max = pager == null || pager.getMax() < 0 ? Integer.MAX_VALUE : pager.getMax();
            for (int doc : docs.subList(start, (int) Math.min(docs.size(), (long) start + max))) {
                results.add(new DocumentWithId(reader.document(doc, fieldsToLoad), doc));
            }
        } catch (IOException e) {
            throw new SearchException("Cannot search the index: " + e);
        }
        return new SearchResults<>(results);
    }

    // the older hosts' calls, the same searches

    @Override
    public void search(Query query, ApplicationUser searcher, Collector collector) throws SearchException {
        search(SearchQuery.create(query, searcher), collector);
    }

    @Override
    public void search(Query query, ApplicationUser searcher, Collector collector, org.apache.lucene.search.Query andQuery) throws SearchException {
        search(SearchQuery.create(query, searcher).luceneQuery(andQuery), collector);
    }

    @Override
    public void searchOverrideSecurity(Query query, ApplicationUser searcher, Collector collector) throws SearchException {
        search(SearchQuery.create(query, searcher).overrideSecurity(true), collector);
    }

    @Override
    public SearchResults search(Query query, ApplicationUser searcher, PagerFilter pager) throws SearchException {
        return search(SearchQuery.create(query, searcher), pager);
    }

    /**
     * The pager is ignored here and every match reaches the collector unsorted; Jira's call sorts
     * by the query's order and keeps to the pager's page.
     */
    @Override
    public void searchAndSort(Query query, ApplicationUser searcher, Collector collector, PagerFilter pager) throws SearchException {
        search(SearchQuery.create(query, searcher), collector);
    }

    @Override
    public void searchAndSortOverrideSecurity(Query query, ApplicationUser searcher, Collector collector, PagerFilter pager) throws SearchException {
        search(SearchQuery.create(query, searcher).overrideSecurity(true), collector);
    }

    // the index manager: each search indexes the issues afresh, so the index is always there and up to date

    @Override
    public boolean isIndexAvailable() {
        return true;
    }

    /**
     * Does nothing here, since each search indexes all issues afresh; Jira rewrites these issues'
     * documents.
     */
    @Override
    public void reIndexIssues(Collection<org.ofbiz.core.entity.GenericValue> issues) {
    }

    @Override
    public boolean isIndexConsistent() {
        return true;
    }

    @Override
    public boolean isIndexingEnabled() {
        return true;
    }
}
