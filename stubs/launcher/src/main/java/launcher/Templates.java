/* Stand-in for the hosts' plug-in runtime (no registry serves it): renders plug-in velocity templates with the i18n texts. */
package launcher;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Velocity templates from the plug-ins' class paths; each template gets $i18n, $esc and $baseurl beside its context. */
public class Templates {
    private final VelocityEngine engine = new VelocityEngine();
    private final PluginSystem plugins;

    public Templates(PluginSystem plugins) {
        this.plugins = plugins;
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    public String render(LoadedPlugin plugin, String location, Map<String, Object> context, String baseUrl) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(plugin.classLoader);
        try {
            Template template = engine.getTemplate(location.startsWith("/") ? location.substring(1) : location, "UTF-8");
            Map<String, Object> values = new LinkedHashMap<>(context);
            // Every render uses the JVM default locale, whereas the host's i18n follows the
            // logged-in user's locale.
            values.putIfAbsent("i18n", new I18n(plugins, Locale.getDefault()));
            values.putIfAbsent("esc", new Escaper());
            values.putIfAbsent("baseurl", baseUrl);
            StringWriter out = new StringWriter();
            template.merge(new VelocityContext(values), out);
            return out.toString();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** A template's text rendered as render() renders a template file. */
    public String renderText(String text, Map<String, Object> context, String baseUrl) {
        Map<String, Object> values = new LinkedHashMap<>(context);
        values.putIfAbsent("i18n", new I18n(plugins, Locale.getDefault()));
        values.putIfAbsent("esc", new Escaper());
        values.putIfAbsent("baseurl", baseUrl);
        StringWriter out = new StringWriter();
        engine.evaluate(new VelocityContext(values), out, "fragment", text);
        return out.toString();
    }

    /** Texts of the enabled plug-ins' i18n resources, then the host's own; a missing key shows as itself. */
    public static class I18n {
        private final PluginSystem plugins;
        private final Locale locale;

        public I18n(PluginSystem plugins, Locale locale) {
            this.plugins = plugins;
            this.locale = locale;
        }

        public String getText(String key, Object... args) {
            for (LoadedPlugin plugin : plugins.enabledPlugins()) {
                String text = plugin.text(key, locale);
                if (text != null) {
                    return args.length == 0 ? text : MessageFormat.format(text, args);
                }
            }
            String hostText = plugins.hostText(key);
            if (hostText != null) {
                return args.length == 0 ? hostText : MessageFormat.format(hostText, args);
            }
            return key;
        }
    }

    public static class Escaper {
        public String html(Object value) {
            return escape(value);
        }
    }

    public static String escape(Object value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
