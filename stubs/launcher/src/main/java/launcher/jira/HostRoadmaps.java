/* Stand-in for the issue tracker's roadmaps add-on (no registry serves it): the issue hierarchy and the parent links from the seed file, in memory, with the add-on's OSGi bundle and Spring beans. */
package launcher.jira;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.query.IssuePropertyClauseQueryFactory;
import com.atlassian.query.clause.Property;
import com.atlassian.rm.jpo.core.hierarchy.HierarchyService;
import com.atlassian.rm.jpo.customfields.parent.DefaultParentCustomFieldService;
import com.atlassian.rm.jpo.customfields.parent.ParentCustomFieldHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The roadmaps add-on of the issue tracker, as the launcher's plug-in {@value #PLUGIN_KEY} (descriptor
 * {@code launcher/jira/roadmaps/atlassian-plugin.xml}, loaded when the seed has "roadmaps"). Seed file (JSON):
 * <pre>"roadmaps": {"parentLink": 10500, "hierarchy": [["10001"], ["10003"], ["10004"]], "parents": {"DES-3": "DES-1"}}</pre>
 * The hierarchy's levels from the lowest (stories) up, each the issue types on it; an issue's parent (its parent link)
 * is kept as the add-on keeps it, in the issue property {@value #PROPERTY} ({@code {"parent_id": "10100"}}), indexed
 * as {@code issue.property[jpo-issue-properties].parent_id}. The parent link field (custom field {@code parentLink},
 * type key {@code com.atlassian.jpo:jpo-custom-field-parent}) shows the parent issue; an edit sets it by the parent's
 * key (none clears it). The main plug-in reaches the add-on as on the host: its OSGi bundle (symbolic name the plug-in
 * key, its classes the launcher's) and its Spring application context, published while the plug-in is enabled, with
 * the beans {@code ParentCustomFieldHelper}, {@code DefaultParentCustomFieldService} (by their class names) and the
 * {@link HierarchyService}.
 */
public class HostRoadmaps {
    public static final String PLUGIN_KEY = "com.atlassian.jpo";
    static final String PROPERTY = "jpo-issue-properties";
    private static final String CONTEXT_SERVICE_NAME = "org.springframework.context.service.name";

    private final HostData data;
    private final HostIssueProperties properties;
    private final BooleanSupplier enabled;
    /** The issue types of each level of the hierarchy, from the lowest up. */
    private final List<List<String>> levels = new ArrayList<>();
    private final GenericApplicationContext context = new GenericApplicationContext();
    private final Bundle bundle;
    private final ServiceReference<?> contextReference;

    HostRoadmaps(Path seed, HostData data, HostFields fields, HostIssueProperties properties, HostIndex index,
                 BooleanSupplier enabled) throws IOException {
        this.data = data;
        this.properties = properties;
        this.enabled = enabled;
        JsonNode roadmaps = new ObjectMapper().readTree(seed.toFile()).path("roadmaps");
        for (JsonNode level : roadmaps.path("hierarchy")) {
            List<String> types = new ArrayList<>();
            level.forEach(type -> types.add(type.asText()));
            levels.add(types);
        }
        roadmaps.path("parents").fields().forEachRemaining(e -> setParent(data.issue(e.getKey()), data.issue(e.getValue().asText())));
        long fieldId = roadmaps.path("parentLink").asLong();
        fields.addPluginField(fieldId, "Parent Link", PLUGIN_KEY + ":jpo-custom-field-parent", this::parentOf,
            (issue, value) -> setParent(issue, value == null ? null : data.issue(String.valueOf(value))));
        String indexField = IssuePropertyClauseQueryFactory.getLuceneFieldName(new Property(List.of(PROPERTY), List.of("parent_id")));
        index.indexers.add((issue, document) -> {
            Issue parent = parentOf(issue);
            if (parent != null) document.add(new StringField(indexField, String.valueOf(parent.getId()), Field.Store.YES));
        });
        context.registerBean(ParentCustomFieldHelper.class.getName(), ParentCustomFieldHelper.class, () -> new ParentCustomFieldHelper(this));
        context.registerBean(DefaultParentCustomFieldService.class.getName(), DefaultParentCustomFieldService.class,
            () -> new DefaultParentCustomFieldService(fields, fieldId));
        context.registerBean(HierarchyService.class, Hierarchy::new);
        context.refresh();
        bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Bundle.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSymbolicName": return PLUGIN_KEY;
                case "loadClass": return Class.forName((String) args[0], false, HostRoadmaps.class.getClassLoader());
                case "getState": return enabled.getAsBoolean() ? Bundle.ACTIVE : Bundle.RESOLVED;
                case "toString": return "Bundle " + PLUGIN_KEY + " (host stand-in)";
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                // Any other Bundle method throws here, while an OSGi bundle implements all of
                // them, such as getBundleContext and getHeaders.
                default: throw new UnsupportedOperationException(method.getName() + ": not a member of the stand-in's bundle");
            }
        });
        contextReference = (ServiceReference<?>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ServiceReference.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getBundle": return bundle;
                    // Only this property is set here. An OSGi framework also gives every service
                    // reference objectClass and service.id.
                    case "getProperty": return CONTEXT_SERVICE_NAME.equals(args[0]) ? PLUGIN_KEY : null;
                    case "toString": return "ApplicationContext of " + PLUGIN_KEY;
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    // Other ServiceReference methods throw here, unlike an OSGi framework's
                    // references, which implement them all.
                    default: throw new UnsupportedOperationException(method.getName() + ": not a member of the stand-in's service reference");
                }
            });
    }

    /** The add-on's OSGi bundle. */
    Bundle bundle() {
        return bundle;
    }

    /**
     * The references of the services of a class and filter: the add-on's application context, published under its
     * bundle's name while the plug-in is enabled ({@code (org.springframework.context.service.name=NAME)}); else none.
     */
    ServiceReference<?>[] serviceReferences(String className, String filter) {
        boolean asked = ApplicationContext.class.getName().equals(className)
            && ("(" + CONTEXT_SERVICE_NAME + "=" + PLUGIN_KEY + ")").equals(filter);
        return asked && enabled.getAsBoolean() ? new ServiceReference<?>[]{contextReference} : null;
    }

    /** The service of a reference: the application context for its reference while the plug-in is enabled. */
    Object service(ServiceReference<?> reference) {
        return reference == contextReference && enabled.getAsBoolean() ? context : null;
    }

    /** The issue's level in the hierarchy (0: the lowest), or -1 for a type on none. */
    private int level(Issue issue) {
        return level(issue.getIssueTypeId());
    }

    private int level(String issueTypeId) {
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).contains(issueTypeId)) return i;
        }
        return -1;
    }

    /** An issue has a parent link when its type is on a level above the lowest (which takes its epic by the epic link) and below the top. */
    public boolean isParentEditable(Issue issue) {
        int level = level(issue);
        return level > 0 && level < levels.size() - 1;
    }

    /** The issue's parent by its parent link, or null. */
    Issue parentOf(Issue issue) {
        List<String> parent = properties.values(issue.getId(), new Property(List.of(PROPERTY), List.of("parent_id")));
        if (parent.isEmpty()) return null;
        long id = Long.parseLong(parent.get(0));
        return data.issues.values().stream().filter(i -> i.getId() == id).findFirst().orElse(null);
    }

    /** Sets the issue's parent link (null clears it). */
    void setParent(Issue issue, Issue parent) {
        properties.put(issue.getId(), PROPERTY, parent == null ? null : "{\"parent_id\":\"" + parent.getId() + "\"}");
    }

    /** The add-on's hierarchy service: a parent's type is on the level just above the child's. */
    public class Hierarchy implements HierarchyService {
        @Override
        public boolean isValidParentRelationship(String childIssueTypeId, boolean childFlag, String parentIssueTypeId, boolean parentFlag) {
            int child = level(childIssueTypeId);
            return child >= 0 && level(parentIssueTypeId) == child + 1;
        }
    }
}
