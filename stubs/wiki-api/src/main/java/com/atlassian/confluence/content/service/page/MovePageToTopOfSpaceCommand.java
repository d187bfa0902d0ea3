/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.content.service.page;

import com.atlassian.confluence.content.service.space.SpaceLocator;
import com.atlassian.confluence.core.service.AbstractServiceCommand;
import com.atlassian.confluence.core.service.ValidationError;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.List;

/** Moves a page, with its children, to the top level of a space. */
public class MovePageToTopOfSpaceCommand extends AbstractServiceCommand implements MovePageCommand {
    private final PageManager myPageManager;
    private final PermissionManager myPermissionManager;
    private final PageLocator myPage;
    private final SpaceLocator mySpace;

    public MovePageToTopOfSpaceCommand(PageManager pageManager, PermissionManager permissionManager, PageLocator page, SpaceLocator space) {
        myPageManager = pageManager;
        myPermissionManager = permissionManager;
        myPage = page;
        mySpace = space;
    }

    @Override
    public boolean isAuthorized() {
        Page page = myPage.getPage();
        Space space = mySpace.getSpace();
        if (page == null || space == null) return true; // reported by validation
        return myPermissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)
            && myPermissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, space);
    }

    @Override
    protected void validateInternal(List<ValidationError> errors) {
        if (myPage.getPage() == null) errors.add(new ValidationError("move.page.source.not.found"));
        if (mySpace.getSpace() == null) errors.add(new ValidationError("move.page.space.not.found"));
    }

    @Override
    protected void executeInternal() {
        myPageManager.movePageToTopLevel(myPage.getPage(), mySpace.getSpace());
    }
}
