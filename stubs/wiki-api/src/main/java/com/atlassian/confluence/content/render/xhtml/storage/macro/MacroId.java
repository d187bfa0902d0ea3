/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.content.render.xhtml.storage.macro;

public final class MacroId {
    private final String myId;

    private MacroId(String id) {
        myId = id;
    }

    public static MacroId fromString(String id) {
        return new MacroId(id);
    }

    public String getId() {
        return myId;
    }
}
