/* Stand-in for the issue-tracker host (no registry serves it): what the JQL auto-complete offers, from the launcher's own JQL search. */
package launcher.jira;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * The fields, functions and reserved words of the JQL that {@link HostIssues} parses and searches, as the host's JQL
 * auto-complete lists them: the fields its search matches (with their operators), the query-language functions of the
 * enabled plug-ins (their {@code <fname>}s) and the words its parser reserves.
 */
class HostJqlAutoComplete implements AutoCompleteJsonGenerator {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<String> EQUALITY = List.of("=", "!=", "in", "not in");
    private static final List<String> FIELDS = List.of("project", "issuekey", "id", "status", "priority", "resolution", "issuetype", "summary");

    private final Supplier<List<String>> functionNames;

    HostJqlAutoComplete(Supplier<List<String>> functionNames) {
        this.functionNames = functionNames;
    }

    @Override
    public String getVisibleFieldNamesJson(ApplicationUser user, Locale locale) {
        ArrayNode fields = JSON.createArrayNode();
        for (String name : FIELDS) {
            ObjectNode field = fields.addObject().put("value", name).put("displayName", name)
                    .put("orderable", String.valueOf(List.of("project", "issuekey", "id", "summary").contains(name))).put("searchable", "true");
            ArrayNode operators = field.putArray("operators");
            (name.equals("summary") ? List.of("~", "!~") : EQUALITY).forEach(operators::add);
        }
        return fields.toString();
    }

    @Override
    public String getVisibleFunctionNamesJson(ApplicationUser user, Locale locale) {
        ArrayNode functions = JSON.createArrayNode();
        for (String name : functionNames.get()) {
            // Every function is flagged as a list here, while Jira takes the flag from each
            // function's own isList.
            functions.addObject().put("value", name + "()").put("displayName", name + "()").put("isList", "true");
        }
        return functions.toString();
    }

    @Override
    public String getJqlReservedWordsJson() {
        ArrayNode words = JSON.createArrayNode();
        // Only these eight words are reserved here, while Jira reserves many more.
        List.of("and", "or", "not", "in", "order", "by", "asc", "desc").forEach(words::add);
        return words.toString();
    }
}
