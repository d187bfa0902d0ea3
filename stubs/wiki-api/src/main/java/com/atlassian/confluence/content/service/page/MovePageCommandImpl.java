/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.content.service.page;

import com.atlassian.confluence.core.service.AbstractServiceCommand;
import com.atlassian.confluence.core.service.ValidationError;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.List;

/** Moves a page above or below another page, or appends it as that page's last child. */
public class MovePageCommandImpl extends AbstractServiceCommand implements MovePageCommand {
    private final PageManager myPageManager;
    private final PermissionManager myPermissionManager;
    private final PageLocator mySource;
    private final PageLocator myTarget;
    private final String myPosition;

    public MovePageCommandImpl(PageManager pageManager, PermissionManager permissionManager, PageLocator source, PageLocator target, String position) {
        myPageManager = pageManager;
        myPermissionManager = permissionManager;
        mySource = source;
        myTarget = target;
        myPosition = position;
    }

    @Override
    public boolean isAuthorized() {
        Page page = mySource.getPage();
        Page target = myTarget.getPage();
        if (page == null || target == null) return true; // reported by validation
        return myPermissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)
            && myPermissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, target);
    }

    @Override
    protected void validateInternal(List<ValidationError> errors) {
        Page page = mySource.getPage();
        Page target = myTarget.getPage();
        if (page == null) errors.add(new ValidationError("move.page.source.not.found"));
        if (target == null) errors.add(new ValidationError("move.page.target.not.found"));
        if (!"above".equals(myPosition) && !"below".equals(myPosition) && !"append".equals(myPosition))
            errors.add(new ValidationError("move.page.invalid.position", myPosition));
        for (Page p = target; p != null && page != null; p = p.getParent()) {
            if (p == page) {
                errors.add(new ValidationError("move.page.into.itself"));
                break;
            }
        }
    }

    @Override
    protected void executeInternal() {
        Page page = mySource.getPage();
        Page target = myTarget.getPage();
        if ("above".equals(myPosition)) myPageManager.movePageBefore(page, target);
        else if ("below".equals(myPosition)) myPageManager.movePageAfter(page, target);
        else myPageManager.movePageAsChild(page, target);
    }
}
