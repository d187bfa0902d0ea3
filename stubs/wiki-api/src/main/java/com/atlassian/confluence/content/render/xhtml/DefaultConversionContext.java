/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.content.render.xhtml;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext {
    private final Map<String, Object> myProperties = new HashMap<>();

    @Override
    public Object getProperty(String name) {
        return myProperties.get(name);
    }

    public void setProperty(String name, Object value) {
        myProperties.put(name, value);
    }
}
