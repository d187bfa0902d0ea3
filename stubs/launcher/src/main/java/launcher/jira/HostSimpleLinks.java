/* Stand-in for the issue-tracker host (no registry serves it): the simple link manager, the sections and links of a location from the web modules. */
package launcher.jira;

import com.atlassian.jira.plugin.webfragment.SimpleLinkManager;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkSection;
import com.atlassian.jira.user.ApplicationUser;
import launcher.Launcher;
import launcher.LoadedPlugin;
import launcher.PluginDescriptor;
import launcher.Templates;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A location's sections: the host's own (the issue operations bar's), then the enabled web-section modules at the
 * location whose conditions hold in the helper's context, by weight. A section's links: the enabled web items of that
 * section, by weight, conditions not asked (label from the plug-ins' texts, the link as written).
 */
class HostSimpleLinks implements SimpleLinkManager {
    /** The host's own sections by location; the host's own links in them are not served here. */
    private static final Map<String, List<String>> HOST_SECTIONS = Map.of("opsbar-operations", List.of("operations-top-level",
            "operations-work", "operations-attachments", "operations-voteswatchers", "operations-subtasks", "operations-operations", "operations-delete"));

    private final Launcher launcher;

    HostSimpleLinks(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public List<SimpleLinkSection> getSectionsForLocation(String location, ApplicationUser user, JiraHelper helper) {
        List<SimpleLinkSection> sections = new ArrayList<>();
        for (String key : HOST_SECTIONS.getOrDefault(location, List.of())) sections.add(() -> key);
        Map<String, Object> context = new HashMap<>(helper.getContextParams());
        context.put("user", user);
        context.put("helper", helper);
        for (PluginDescriptor.Module section : modules("web-section", "location", location)) {
            LoadedPlugin plugin = launcher.plugins().getPlugin(section.plugin.key);
            if (launcher.web().conditionsHold(plugin, section.element, context)) sections.add(() -> section.key);
        }
        return sections;
    }

    @Override
    public List<SimpleLink> getLinksForSectionIgnoreConditions(String section, ApplicationUser user, JiraHelper helper) {
        // Labels come in the JVM's default locale here, not in the user's locale as Jira gives
        // them.
        Templates.I18n i18n = new Templates.I18n(launcher.plugins(), java.util.Locale.getDefault());
        List<SimpleLink> links = new ArrayList<>();
        for (PluginDescriptor.Module item : modules("web-item", "section", section)) {
            List<Element> labels = item.children("label");
            List<Element> link = item.children("link");
            String id = link.isEmpty() || !link.get(0).hasAttribute("linkId") ? item.key : link.get(0).getAttribute("linkId");
            List<String> styleClass = item.texts("styleClass");
            links.add(new SimpleLinkImpl(id, labels.isEmpty() ? item.key : i18n.getText(labels.get(0).getAttribute("key")), null, null,
                    styleClass.isEmpty() ? null : styleClass.get(0), link.isEmpty() ? null : link.get(0).getTextContent().trim(), null));
        }
        return links;
    }

    /** The enabled modules of the type whose attribute has the value, by weight. */
    private List<PluginDescriptor.Module> modules(String type, String attribute, String value) {
        List<PluginDescriptor.Module> result = new ArrayList<>();
        for (LoadedPlugin plugin : launcher.plugins().enabledPlugins()) {
            for (PluginDescriptor.Module module : plugin.enabledModules(type)) {
                if (value.equals(module.attr(attribute))) result.add(module);
            }
        }
        result.sort(Comparator.comparingInt(PluginDescriptor.Module::weight));
        return result;
    }
}
