/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders Velocity templates found on the class path. */
public final class VelocityUtils {
    private static final VelocityEngine ENGINE = createEngine();

    private VelocityUtils() {
    }

    private static VelocityEngine createEngine() {
        Properties p = new Properties();
        p.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        p.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        VelocityEngine engine = new VelocityEngine(p);
        engine.init();
        return engine;
    }

    public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
        Template template = ENGINE.getTemplate(templateName, "UTF-8");
        StringWriter out = new StringWriter();
        template.merge(new VelocityContext(context), out);
        return out.toString();
    }
}
