/*
 * Plugs Confluence pages into Structure as an item type keyed by KEY, with ConfluencePageId as the
 * resolved item. Item identities are resolved through ConfluencePageId's compound long id.
 * Visibility, page creation, title updates and bulk access checks are delegated to PageManager.
 * Input parameters come from a values map, and the helpers record each missing one in the shared
 * ErrorCollection and return a placeholder. Callers therefore check errors.hasAnyErrors() once,
 * after reading all parameters, and stop before touching PageManager. Connection failures from
 * PageManager become localized field errors instead of propagating.
 */
package com.almworks.structure.pages;

import com.almworks.integers.AbstractLongCollector;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CreatableItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.UpdatableItemType;
import com.almworks.jira.structure.api.row.DummyRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfluencePageItemType implements StructureItemType<ConfluencePageId>, CreatableItemType, UpdatableItemType,
        BulkAccessCheckingItemType {
    /**
     * The item type key that both this class and ConfluencePageId compare identities against.
     */
    public static final String KEY = "com.almworks.structure.pages:type-confluence-page";
    /**
     * updateItem matches this against the start of a connection error's display message to choose
     * the specific title-conflict error.
     */
    private static final String PAGE_ALREADY_EXISTS_PREFIX = "A page already exists with";

    private final StructurePluginHelper myHelper;
    private final PageManager myPageManager;

    public ConfluencePageItemType(StructurePluginHelper helper, PageManager pageManager) {
        myHelper = helper;
        myPageManager = pageManager;
    }

    @Nullable
    @Override
    public ConfluencePageId accessItem(@NotNull ItemIdentity itemId) {
        // Applies the same checks as ConfluencePageId.fromItemId; a non-positive long id also
        // yields null.
        if (!KEY.equals(itemId.getItemType()) || !itemId.isLongId())
            return null;
        return ConfluencePageId.fromCompoundId(itemId.getLongId());
    }

    @Override
    public boolean isVisible(@NotNull ConfluencePageId item, @Nullable ApplicationUser user) {
        // Dummy pages are visible to everyone, including a null user, without asking PageManager.
        return item.isDummy() || myPageManager.checkVisibility(item, user);
    }

    /**
     * Needs only a confluenceId; the row's item is the dummy page for that integration. Returns
     * null when the parameter is missing, and the dummy page constructor throws for ids outside
     * 1..2047.
     */
    public StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors)
            throws StructureException
    {
        int confluenceId = requireIntParameter("confluenceId", values, errors);
        if (errors.hasAnyErrors())
            return null;

        ConfluencePageId dummyPage = ConfluencePageId.dummyPage(confluenceId);
        return new DummyRow(rowId, dummyPage.getItemIdentity(), semantics, dummyPage);
    }

    /**
     * All three required parameters are read before the error check, so every blank one is
     * reported at once. parentId, contentId and contentType are optional and may be null.
     */
    public ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException {
        final String spaceKey = requireParameter("spaceKey", values, errors);
        int confluenceId = requireIntParameter("confluenceId", values, errors);
        final String name = requireParameter("summary", values, errors);
        String parent = StructureUtil.getSingleParameter(values, "parentId");
        String contentId = StructureUtil.getSingleParameter(values, "contentId");
        String contentType = StructureUtil.getSingleParameter(values, "contentType");

        if (errors.hasAnyErrors())
            return null;

        try {
            ConfluencePageId page = myPageManager.createPage(confluenceId, spaceKey, parent, name, contentId, contentType);
            // The new page is returned as a long-id identity of this type, the same form that
            // accessItem decodes.
            return ItemIdentity.longId(KEY, page.getItemId());
        } catch (ConfluenceConnectionException e) {
            // The message is passed to the localized text together with its length, which comes
            // first.
            Object[] errorParams = {e.getDisplayMessage().length(), e.getDisplayMessage()};
            errors.addError("summary", myHelper.getI18n().getText("s.ext.it.page.error.create", errorParams));
            return null;
        }
    }

    @NotNull
    private String requireParameter(String name, Map<String, Object> values, ErrorCollection errors) {
        String value = StructureUtil.getSingleParameter(values, name);
        if (StringUtils.isBlank(value)) {
            errors.addErrorMessage(myHelper.getI18n().getText("s.ext.it.page.error.blank." + name));
            return "";
        }
        return value;
    }

    /**
     * When no integer value is found, records an error and returns 0, which both encoders reject
     * as an integration id.
     */
    private int requireIntParameter(String name, Map<String, Object> values, ErrorCollection errors) {
        Integer value = StructureUtil.getSingleParameterInteger(values, name);
        if (value == null) {
            errors.addErrorMessage(myHelper.getI18n().getText("s.ext.it.page.error.blank." + name));
            return 0;
        }
        return value;
    }

    public void updateItem(ItemIdentity itemId, Map<String, Object> values, ErrorCollection errors)
            throws StructureException
    {
        // Throws rather than adding to errors, because the identity itself is unusable.
        ConfluencePageId pageId = accessItem(itemId);
        if (pageId == null)
            throw StructureErrors.INVALID_PARAMETER.withMessage(itemId.toString() + " is not a confluence page ID");

        String newTitle = requireParameter("summary", values, errors);
        if (errors.hasAnyErrors())
            return;

        try {
            // true means the update is done; false falls through to the generic error below.
            if (myPageManager.updateTitle(pageId, newTitle)) {
                return;
            }
        } catch (ConfluenceConnectionException e) {
            String displayMessage = e.getDisplayMessage();
            // Only a title conflict gets the detailed message; any other connection failure falls
            // through to the generic error.
            if (displayMessage.startsWith(PAGE_ALREADY_EXISTS_PREFIX)) {
                Object[] errorParams = {displayMessage.length(), displayMessage};
                errors.addError("summary", myHelper.getI18n().getText("s.ext.it.page.error.title.update.arg", errorParams));
                return;
            }
        }

        errors.addError("summary", myHelper.getI18n().getText("s.ext.it.page.error.title.update"));
    }

    public void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity,
        ItemIdentitySet inaccessibleCollector)
    {
        // Dummy pages and ids that decode to null are left out, so PageManager checks only real
        // pages.
        List<ConfluencePageId> pageIds = new ArrayList<>();
        for (LongIterator it : items.longIds(KEY)) {
            ConfluencePageId pageId = ConfluencePageId.fromCompoundId(it.value());
            if (pageId != null && !pageId.isDummy())
                pageIds.add(pageId);
        }
        // PageManager reports inaccessible pages as compound long ids, and each one is wrapped
        // back into an identity of this type for the caller's collector.
        myPageManager.filterInaccessiblePages(pageIds, user, overrideSecurity, new AbstractLongCollector() {
            @Override
            public void add(long value) {
                inaccessibleCollector.add(ItemIdentity.longId(KEY, value));
            }
        });
    }
}
