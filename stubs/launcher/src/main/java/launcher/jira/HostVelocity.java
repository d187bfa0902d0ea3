/* Stand-in for the issue-tracker host (no registry serves it): its velocity templating engine over the plug-ins' templates. */
package launcher.jira;

import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.VelocityTemplatingEngine;

import java.util.HashMap;
import java.util.Map;

import launcher.Launcher;
import launcher.LoadedPlugin;

/**
 * Renders a template file of a plug-in: a path "pluginKey:moduleKey/location" is the location in that
 * plug-in, any other path the first enabled plug-in's resource of that name; a fragment is the template's text.
 */
class HostVelocity implements VelocityTemplatingEngine {
    private final Launcher launcher;

    HostVelocity(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public RenderRequest render(TemplateSource source) {
        if (source instanceof TemplateSource.Fragment) {
            // a template's text: rendered with the enabled plug-ins' texts
            Map<String, Object> values = new HashMap<>();
            return new RenderRequest() {
                @Override
                public RenderRequest applying(Map<String, Object> more) {
                    values.putAll(more);
                    return this;
                }

                @Override
                public String asHtml() {
                    return launcher.templates().renderText(((TemplateSource.Fragment) source).getContent(), values, "http://localhost:" + launcher.port());
                }

                // In both requests plain text is simply the HTML rendering, whereas the host's own
                // engine renders the two forms differently.
                @Override
                public String asPlainText() {
                    return asHtml();
                }
            };
        }
        if (!(source instanceof TemplateSource.File)) {
            throw new UnsupportedOperationException("only template files are rendered: " + source);
        }
        String path = ((TemplateSource.File) source).getPath();
        Map<String, Object> params = new HashMap<>();
        return new RenderRequest() {
            @Override
            public RenderRequest applying(Map<String, Object> values) {
                params.putAll(values);
                return this;
            }

            @Override
            public String asHtml() {
                String location = path.startsWith("/") ? path.substring(1) : path;
                int slash = location.indexOf('/');
                int colon = location.indexOf(':');
                LoadedPlugin plugin = null;
                if (colon > 0 && slash > colon) {
                    plugin = launcher.plugins().getPlugin(location.substring(0, colon));
                    location = location.substring(slash + 1);
                } else {
                    for (LoadedPlugin enabled : launcher.plugins().enabledPlugins()) {
                        if (enabled.classLoader.getResource(location) != null) {
                            plugin = enabled;
                            break;
                        }
                    }
                }
                if (plugin == null || plugin.classLoader.getResource(location) == null) {
                    throw new IllegalArgumentException("no template " + path);
                }
                return launcher.templates().render(plugin, location, params, "http://localhost:" + launcher.port());
            }

            @Override
            public String asPlainText() {
                return asHtml();
            }
        };
    }
}
