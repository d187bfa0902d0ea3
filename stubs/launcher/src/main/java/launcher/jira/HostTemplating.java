/* Stand-in for the issue-tracker host's velocity templating engine (no registry serves it): renders a template fragment,
   or a plug-in's template file ("pluginKey:moduleKey/location", else a class-path location of an enabled plug-in), with
   the launcher's velocity and the parameters applied. */
package launcher.jira;

import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import launcher.Launcher;
import launcher.LoadedPlugin;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

class HostTemplating implements VelocityTemplatingEngine {
    private final Launcher launcher;
    private final VelocityEngine fragments = new VelocityEngine();

    HostTemplating(Launcher launcher) {
        this.launcher = launcher;
        fragments.init();
    }

    @Override
    public RenderRequest render(TemplateSource source) {
        Map<String, Object> params = new HashMap<>();
        return new RenderRequest() {
            @Override
            public RenderRequest applying(Map<String, Object> values) {
                params.putAll(values);
                return this;
            }

            @Override
            public String asHtml() {
                return asPlainText();
            }

            @Override
            public String asPlainText() {
                if (source instanceof TemplateSource.Fragment) {
                    StringWriter out = new StringWriter();
                    fragments.evaluate(new VelocityContext(new HashMap<>(params)), out, "fragment", ((TemplateSource.Fragment) source).getContent());
                    return out.toString();
                }
                String path = ((TemplateSource.File) source).getPath();
                int colon = path.indexOf(':'), slash = path.indexOf('/');
                LoadedPlugin plugin = null;
                if (colon > 0 && slash > colon) {
                    plugin = launcher.plugins().getPlugin(path.substring(0, colon));
                    path = path.substring(slash + 1);
                } else {
                    for (LoadedPlugin enabled : launcher.plugins().enabledPlugins()) {
                        if (enabled.classLoader.getResource(path.startsWith("/") ? path.substring(1) : path) != null) {
                            plugin = enabled;
                            break;
                        }
                    }
                }
                if (plugin == null) throw new IllegalArgumentException("No template " + path);
                return launcher.templates().render(plugin, path, params, "http://localhost:" + launcher.port());
            }
        };
    }
}
