/*
 * Creates Confluence pages under a given parent page in a space, either from a blueprint or from a
 * stored page template, and returns the new page's id or null. The blueprint path makes two calls
 * in order: the create-content plugin service first builds a draft for the current user, then the
 * Confluence API blueprint service publishes that draft. The template path reads the template's
 * body and creates the page with a single call to the content service. Both paths attach the same
 * one-entry ancestor list from buildAncestors.
 */
package com.almworks.structure.confluence.helper.service;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentBody;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugins.createcontent.api.exceptions.BlueprintIllegalArgumentException;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.confluence.plugins.createcontent.rest.entities.CreateBlueprintPageRestEntity;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructurePageService {
    /**
     * The create-content plugin service, used only to turn a blueprint into a draft. The next
     * field is the Confluence API service with the same simple name, used only to publish that
     * draft.
     */
    private final ContentBlueprintService myContentBlueprintService;
    private final com.atlassian.confluence.api.service.content.ContentBlueprintService myContentBlueprintServiceConfluence;
    private final ContentService myContentService;
    private final PageTemplateManager myPageTemplateManager;

    public StructurePageService(ContentBlueprintService contentBlueprintService,
                                com.atlassian.confluence.api.service.content.ContentBlueprintService contentBlueprintServiceConfluence,
                                ContentService contentService,
                                PageTemplateManager pageTemplateManager)
    {
        myContentBlueprintService = contentBlueprintService;
        myContentBlueprintServiceConfluence = contentBlueprintServiceConfluence;
        myContentService = contentService;
        myPageTemplateManager = pageTemplateManager;
    }

    @Nullable
    public Long createBlueprintPage(
            @NotNull String title, @NotNull String blueprintId, @NotNull String spaceKey, long parentPageId)
            throws BlueprintIllegalArgumentException
    {
        // Only the space, blueprint and parent are filled in. The other text fields are empty
        // strings, the following argument is null and the context map is empty. The draft is
        // created as the user bound to the current thread, and this method does not catch its
        // declared BlueprintIllegalArgumentException.
        CreateBlueprintPageRestEntity restEntity = new CreateBlueprintPageRestEntity(
                spaceKey, blueprintId, "", "", "", "", parentPageId, null, new HashMap<>());
        ContentEntityObject draft = myContentBlueprintService.createContentDraft(restEntity, AuthenticatedUserThreadLocal.get());

        // The draft's id goes into both the body's content reference and the content being
        // published, which ties the publish call to the draft just created.
        ContentId draftId = ContentId.of(ContentType.PAGE, draft.getId());
        Content draftContent = Content.builder()
                .id(draftId)
                .status(ContentStatus.CURRENT)
                .build();
        // Published as version 1, with the caller's title and the draft's body passed on as
        // storage-format markup.
        Version version = Version.builder().number(1).build();
        Content publishContent = Content.builder()
                .status(ContentStatus.CURRENT)
                .title(title)
                .id(draftId)
                .type(ContentType.PAGE)
                .space(spaceKey)
                .version(version)
                .body(ContentBody.contentBodyBuilder()
                        .value(draft.getBodyAsString()).representation(ContentRepresentation.STORAGE)
                        .content(draftContent)
                        .build())
                .ancestors(buildAncestors(parentPageId))
                .build();

        Content content = myContentBlueprintServiceConfluence.publishInstance(publishContent, new Expansion[0]);

        // A result without an id yields null instead of calling asLong() on null.
        return content.getId() == null ? null : content.getId().asLong();
    }

    @Nullable
    public Long createTemplatePage(@NotNull String title, long templateId, @NotNull String spaceKey, long parentPageId) {
        // The template's content is used as-is as the page body in storage format. No id or
        // version is set on the new content.
        PageTemplate pageTemplate = myPageTemplateManager.getPageTemplate(templateId);

        Content content = Content.builder()
                .type(ContentType.PAGE)
                .title(title)
                .space(spaceKey)
                .body(ContentBody.contentBodyBuilder()
                        .value(pageTemplate.getContent())
                        .representation(ContentRepresentation.STORAGE)
                        .build())
                .ancestors(buildAncestors(parentPageId))
                .build();

        Content newPage = myContentService.create(content);
        // Same null-id rule as in createBlueprintPage.
        return newPage.getId() == null ? null : newPage.getId().asLong();
    }

    /**
     * Only the direct parent is listed as an ancestor. For parentPageId 12345, the result is a
     * one-element immutable list holding a PAGE reference with id 12345.
     */
    @NotNull
    private List<Content> buildAncestors(long parentPageId) {
        return Collections.singletonList(Content.builder(ContentType.PAGE, parentPageId).build());
    }
}
