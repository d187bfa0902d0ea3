/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.content.service.page;

import com.atlassian.confluence.core.service.ServiceCommand;

public interface MovePageCommand extends ServiceCommand {
}
