/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;

import java.util.Map;
import java.util.Optional;

/** A macro as stored in a page: its name, parameters and identifier. */
public class MacroDefinition {
    private final String myName;
    private final Map<String, String> myParameters;
    private final MacroId myMacroId;

    public MacroDefinition(String name, Map<String, String> parameters, MacroId macroId) {
        myName = name;
        myParameters = parameters;
        myMacroId = macroId;
    }

    public Optional<MacroId> getMacroIdentifier() {
        return Optional.ofNullable(myMacroId);
    }
}
