package launcher.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import launcher.HostServices;
import launcher.Launcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The issue-tracker host's issue, link, project constant and search services answer from the seed. */
class HostServicesTest {
  /**
   * Only the host is started; no plugin is added to the config.
   */
  @TempDir
  Path home;

  @Test
  void servicesAnswerFromTheSeed() throws Exception {
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/host-seed.json");
    config.home = home;
    Launcher launcher = Launcher.start(config);
    try {
      HostServices host = launcher.host();
      IssueManager issues = ComponentAccessor.getIssueManager();
      // Keys are looked up without regard to case: "des-1" finds DES-1.
      Issue logo = issues.getIssueObject("des-1");
      assertEquals("Logo", logo.getSummary());
      assertEquals("DES-1", issues.getIssueObject(logo.getId()).getKey());
      assertNull(issues.getIssueObject("DES-3"));
      UserManager users = host.get(UserManager.class);
      assertTrue(issues.isEditable(logo, users.getUserByName("alice")));
      // Edit rights come from the seed: alice may edit DES-1 and admin may not.
      assertFalse(issues.isEditable(logo, users.getUserByName("admin")));

      assertEquals("OPS-1", host.get(IssueLinkManager.class).getOutwardLinks(logo.getId()).get(0).getDestinationObject().getKey());
      assertEquals("blocks", host.get(IssueLinkManager.class).getInwardLinks(issues.getIssueObject("OPS-1").getId()).get(0).getIssueLinkType().getOutward());
      assertEquals("Web", host.get(ProjectComponentManager.class).findAllActiveForProject(10000L).iterator().next().getName());
      assertEquals(List.of("1.0", "2.0"), host.get(VersionManager.class).getVersions(10000L).stream().map(v -> v.getName()).collect(Collectors.toList()));

      // JQL: a project's issues in key order (DES-10 after DES-2), only those the searcher may browse, one page
      JqlQueryParser parser = host.get(JqlQueryParser.class);
      SearchService search = host.get(SearchService.class);
      // Keys sort by their number, not as text: descending gives DES-10, DES-2, DES-1.
      assertEquals(List.of("DES-10", "DES-2", "DES-1"), keys(search, "alice", "project = DES ORDER BY key DESC", new PagerFilter<>()));
      // bob may browse only OPS, so the DES issues drop out of the results.
      assertEquals(List.of("OPS-1"), keys(search, "bob", "project in (DES, Operations)", new PagerFilter<>()));
      assertEquals(List.of("DES-2", "OPS-1"), keys(search, "alice", "key in (OPS-1, \"DES-2\") order by issuekey", new PagerFilter<>()));
      assertEquals(List.of("DES-10"), keys(search, "alice", "issuekey = DES-10 or (project = OPS and not summary ~ serv)", new PagerFilter<>(0, 5)));
      // PagerFilter(1, 1) starts at index 1 with one result. In key order DES-1, DES-2, DES-10
      // that is DES-2.
      assertEquals(List.of("DES-2"), keys(search, "alice", "project = DES order by key", new PagerFilter<>(1, 1)));
      assertEquals(List.of("DES-2", "DES-10"), keys(search, "alice", "project = DES and status != Done", new PagerFilter<>()));
      assertEquals("Sub-task", host.get(ConstantsManager.class).getSubTaskIssueTypeObjects().iterator().next().getName());
      // mistakes: an unclosed list, a field the search does not know
      JqlParseException error = assertThrows(JqlParseException.class, () -> parser.parseQuery("key in (DES-1, DES-2"));
      // "key in (DES-1, DES-2" is 20 characters long, so column 21 is just past the end, where the
      // ")" is missing.
      assertEquals(21, error.getColumnNumber());
      // "assignee = alice" parses, so the error comes from the search as SearchException and not
      // as JqlParseException.
      assertThrows(SearchException.class, () -> keys(search, "alice", "assignee = alice", new PagerFilter<>()));
    } finally {
      launcher.stop();
    }
  }

  /**
   * Parses the JQL and searches as the named user, returning the result keys in order.
   */
  private static List<String> keys(SearchService search, String user, String jql, PagerFilter<?> pager) throws SearchException {
    com.atlassian.jira.user.ApplicationUser searcher = ComponentAccessor.getUserManager().getUserByName(user);
    return search.search(searcher, ComponentAccessor.getComponent(JqlQueryParser.class).parseQuery(jql), pager)
      .getResults().stream().map(Issue::getKey).collect(Collectors.toList());
  }
}
