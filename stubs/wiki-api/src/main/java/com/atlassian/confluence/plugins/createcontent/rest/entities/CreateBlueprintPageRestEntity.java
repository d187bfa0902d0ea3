/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.plugins.createcontent.rest.entities;

import java.util.Map;

public class CreateBlueprintPageRestEntity {
    private final String mySpaceKey;
    private final String myContentBlueprintId;
    private final String myContentTemplateKey;
    private final String myTitle;
    private final String myViewPermissionsUsers;
    private final String myModuleCompleteKey;
    private final long myParentPageId;
    private final String mySourceContentId;
    private final Map<String, Object> myContext;

    public CreateBlueprintPageRestEntity(String spaceKey, String contentBlueprintId, String contentTemplateKey, String title,
                                         String viewPermissionsUsers, String moduleCompleteKey, long parentPageId,
                                         String sourceContentId, Map<String, Object> context) {
        mySpaceKey = spaceKey;
        myContentBlueprintId = contentBlueprintId;
        myContentTemplateKey = contentTemplateKey;
        myTitle = title;
        myViewPermissionsUsers = viewPermissionsUsers;
        myModuleCompleteKey = moduleCompleteKey;
        myParentPageId = parentPageId;
        mySourceContentId = sourceContentId;
        myContext = context;
    }

    public String getSpaceKey() {
        return mySpaceKey;
    }

    public String getContentBlueprintId() {
        return myContentBlueprintId;
    }

    /**
     * Only three fields get a getter here; unlike the real entity, the rest cannot be read back.
     */
    public long getParentPageId() {
        return myParentPageId;
    }
}
