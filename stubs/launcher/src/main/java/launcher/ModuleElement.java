/* Stand-in for the hosts' plug-in runtime (no registry serves it): a descriptor's element as the platform's Element. */
package launcher;

import com.atlassian.plugin.module.Element;

import java.util.ArrayList;
import java.util.List;

/** The platform's view of a module's XML element (name, attributes, text, child elements), over the DOM element. */
public class ModuleElement implements Element {
    private final org.w3c.dom.Element element;

    public ModuleElement(org.w3c.dom.Element element) {
        this.element = element;
    }

    @Override
    public String getName() {
        return element.getTagName();
    }

    @Override
    public List<Element> elements(String name) {
        List<Element> result = new ArrayList<>();
        for (org.w3c.dom.Element child : PluginDescriptor.children(element, name)) {
            result.add(new ModuleElement(child));
        }
        return result;
    }

    @Override
    public Element element(String name) {
        List<org.w3c.dom.Element> children = PluginDescriptor.children(element, name);
        return children.isEmpty() ? null : new ModuleElement(children.get(0));
    }

    @Override
    public String getTextTrim() {
        return element.getTextContent().trim();
    }

    @Override
    public String attributeValue(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
