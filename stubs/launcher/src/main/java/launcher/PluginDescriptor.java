/* Stand-in for the hosts' plug-in runtime (no registry serves it): reads a plug-in's atlassian-plugin.xml. */
package launcher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;

/** A plug-in's key, name and modules, each module kept as its element so that any module type can be read. */
public class PluginDescriptor {
    public final String key;
    public final String name;
    /** plugin-info/version, or null. */
    public final String version;
    public final List<Module> modules = new ArrayList<>();

    public PluginDescriptor(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // the modules' elements are read later from several threads: a deferred DOM expands its nodes on first read,
        // which is not thread-safe (a node read while another thread expands it has no tag name)
        factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        Document document = factory.newDocumentBuilder().parse(in);
        Element root = document.getDocumentElement();
        key = root.getAttribute("key");
        name = root.getAttribute("name");
        String pluginVersion = null;
        for (Element info : children(root, "plugin-info")) {
            for (Element v : children(info, "version")) {
                pluginVersion = v.getTextContent().trim();
            }
        }
        version = pluginVersion;
        for (Element element : children(root, null)) {
            if (!element.getTagName().equals("plugin-info")) {
                modules.add(new Module(this, element));
            }
        }
    }

    public List<Module> modules(String type) {
        List<Module> result = new ArrayList<>();
        for (Module module : modules) {
            if (module.type.equals(type)) {
                result.add(module);
            }
        }
        return result;
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (tag == null || ((Element) node).getTagName().equals(tag))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    public static class Module {
        public final PluginDescriptor plugin;
        public final String type;
        public final String key;
        public final Element element;

        Module(PluginDescriptor plugin, Element element) {
            this.plugin = plugin;
            this.type = element.getTagName();
            this.key = element.getAttribute("key");
            this.element = element;
        }

        public String completeKey() {
            return plugin.key + ":" + key;
        }

        /** The attribute's value, or null when it is missing or empty. */
        public String attr(String name) {
            String value = element.getAttribute(name);
            return value.isEmpty() ? null : value;
        }

        public List<Element> children(String tag) {
            return PluginDescriptor.children(element, tag);
        }

        public List<String> texts(String tag) {
            List<String> result = new ArrayList<>();
            for (Element child : children(tag)) {
                result.add(child.getTextContent().trim());
            }
            return result;
        }

        public int weight() {
            String weight = attr("weight");
            return weight == null ? 100 : Integer.parseInt(weight.trim());
        }

        /** The module's resource of the given name (e.g. a web panel's "view"), as its location. */
        public String resource(String resourceName) {
            for (Element resource : children("resource")) {
                if (resourceName.equals(resource.getAttribute("name"))) {
                    return resource.getAttribute("location");
                }
            }
            return null;
        }
    }
}
