package com.almworks.jira.structure.perspective;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.util.MailSender;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Sends a link to a shared perspective to other users, from the current user, with the sender's message
 * (template "perspective").
 */
public class PerspectiveMailSender {
  private final PerspectiveManager myPerspectiveManager;
  private final MailSender myMailSender;

  public PerspectiveMailSender(PerspectiveManager perspectiveManager, MailSender mailSender) {
    myPerspectiveManager = perspectiveManager;
    myMailSender = mailSender;
  }

  /**
   * @throws StructureException when there is no perspective with the id
   */
  public void sendEmail(long perspectiveId, List<ApplicationUser> recipients, @Nullable String message)
    throws StructureException
  {
    // This check runs before any mail is sent, so an unknown id sends nothing. Per the manager's
    // contract, this read also marks the perspective as used now.
    if (!myPerspectiveManager.getPerspective(perspectiveId).isDefined()) {
      throw InternalErrors.ENTITY_NOT_EXISTS_OR_INACCESSIBLE.withMessage("perspective " + perspectiveId + " is not found");
    }
    // One map serves every recipient. The sender is the user current at call time, and a null
    // message becomes an empty string for the template.
    Map<String, Object> params = new HashMap<>();
    params.put("perspectiveId", perspectiveId);
    params.put("message", message == null ? "" : message);
    params.put("sender", StructureAuth.getUser());
    for (ApplicationUser recipient : recipients) {
      myMailSender.sendMail(recipient, "perspective", params);
    }
  }
}
