/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {
    String execute(Map<String, String> parameters, String body, ConversionContext context);

    BodyType getBodyType();

    OutputType getOutputType();

    /**
     * Only NONE and BLOCK here; the real enums also have PLAIN_TEXT, RICH_TEXT and INLINE.
     */
    enum BodyType { NONE }

    enum OutputType { BLOCK }
}
