/* Stand-in for the issue-tracker host (no registry serves it): issue properties from the seed file, in memory. */
package launcher.jira;

import com.atlassian.fugue.Option;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService.PropertyResult;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Seed file (JSON): an issue's "properties" (property key to any JSON value, kept as its JSON text). An issue without
 * the property answers a valid result with none.
 */
class HostIssueProperties implements IssuePropertyService {
    private final Map<Long, Map<String, String>> properties = new HashMap<>();

    HostIssueProperties(Path seed, HostData data) throws IOException {
        JsonNode root = seed == null ? new ObjectMapper().createObjectNode() : new ObjectMapper().readTree(seed.toFile());
        for (JsonNode i : root.path("issues")) {
            if (!i.has("properties")) continue;
            HostData.SeedIssue issue = data.issues.get(i.path("key").asText());
            Map<String, String> own = properties.computeIfAbsent(issue.getId(), id -> new HashMap<>());
            i.path("properties").fields().forEachRemaining(e -> own.put(e.getKey(), e.getValue().toString()));
        }
    }

    /** Sets an issue's property to the JSON text (null removes it), as a program part of the host writes its own. */
    synchronized void put(long issueId, String propertyKey, String json) {
        Map<String, String> own = properties.computeIfAbsent(issueId, id -> new HashMap<>());
        if (json == null) own.remove(propertyKey);
        else own.put(propertyKey, json);
    }

    /**
     * The values of an issue property clause ({@code issue.property[key].path}) of an issue: the property's value at the
     * clause's path, as text (each element of an array); none when the issue has no such property or value.
     */
    synchronized java.util.List<String> values(long issueId, com.atlassian.query.clause.Property clause) {
        String value = properties.getOrDefault(issueId, Map.of()).get(clause.getKeysAsString());
        java.util.List<String> found = new java.util.ArrayList<>();
        if (value == null) return found;
        try {
            JsonNode node = new ObjectMapper().readTree(value);
            for (String name : clause.getObjectReferences()) node = node.path(name);
            for (JsonNode element : node.isArray() ? node : java.util.List.of(node)) {
                if (element.isValueNode() && !element.isNull()) found.add(element.asText());
            }
        } catch (IOException e) {
            // not JSON: no value at any path
        }
        return found;
    }

    @Override
    public synchronized PropertyResult getProperty(ApplicationUser user, Long issueId, String propertyKey) {
        String value = properties.getOrDefault(issueId, Map.of()).get(propertyKey);
        EntityProperty property = value == null ? null : new EntityProperty() {
            public String getValue() { return value; }
            public String getKey() { return propertyKey; }
            public Long getEntityId() { return issueId; }
        };
        return new PropertyResult() {
            public Option<EntityProperty> getEntityProperty() { return Option.option(property); }
            public boolean isValid() { return true; }
        };
    }
}
