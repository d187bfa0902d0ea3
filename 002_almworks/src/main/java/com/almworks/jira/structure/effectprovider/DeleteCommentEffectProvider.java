/*
 * Turns a stored delete-comment request, carrying a comment id, into an Effect on a resolved
 * issue. resolve fetches the comment and checks delete permission as the user from StructureAuth,
 * returning an error response on any failure. The deletion runs only when the returned effect is
 * applied. That effect yields a stored add-comment effect holding the deleted comment's body.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.effectprovider.parameter.LongParameter;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.comment.CommentService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;

public class DeleteCommentEffectProvider extends UpdateIssueEffectProvider {
  private final CommentService myCommentService;
  private final LongParameter myCommentIdParameter;

  public DeleteCommentEffectProvider(EffectProviderHelper providerHelper, CommentService commentService, ItemResolver itemResolver) {
    super(providerHelper);
    myCommentService = commentService;
    myCommentIdParameter = addParameter(new LongParameter("comment", true));
  }

  @Override
  protected Response<Effect> resolve(Issue issue, ResolvedParameters resolvedParameters) {
    ApplicationUser user = StructureAuth.getUser();
    // The display name is used only in error messages, and a null user is shown as "anonymous".
    String userName = user == null ? "anonymous" : user.getDisplayName();

    SimpleErrorCollection errorCollection = new SimpleErrorCollection();
    Comment comment = myCommentService.getCommentById(user, resolvedParameters.get(myCommentIdParameter), errorCollection);
    // Lookup errors are checked before the null check. Only the first message is reported, with
    // "unknown error" when there is none.
    if(errorCollection.hasAnyErrors()) {
      return Response.error("s.ext.effect.error.get-comment", errorCollection.getErrorMessages()
        .stream()
        .findFirst()
        .orElse("unknown error"));
    }
    if(comment == null) {
      return Response.error("s.ext.effect.error.delete-comment", userName);
    }

    // The same service context serves the permission check here and the deletion inside the
    // effect.
    JiraServiceContextImpl context = new JiraServiceContextImpl(user);
    if(!myCommentService.hasPermissionToDelete(context, comment.getId())) {
      return Response.error("s.ext.effect.error.delete-comment", userName);
    }

    // Nothing is deleted at resolve time. The comment fetched above is captured, so the body
    // passed to addIssueComment is the one read during resolve.
    return Response.value(() -> {
      myCommentService.delete(context, comment, true);
      return CoreEffects.addIssueComment(issue, comment.getBody());
    });
  }

  @Override
  protected I18nText describeEffect(ResolvedParameters rp) {
    return new I18nText("s.ext.effect.+delete-comment+.description.value", rp.describe(myCommentIdParameter));
  }

  @Override
  protected I18nText describeSuccess(ResolvedParameters rp) {
    return new I18nText("s.ext.effect.+delete-comment+.success.value", rp.describe(myCommentIdParameter));
  }
}
