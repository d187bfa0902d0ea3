/*
 * Turns a stored add-comment request into an Effect for a resolved issue. The comment is validated
 * through CommentService when the effect is resolved, but it is only created when the effect is
 * applied. Two parameters are registered with the UpdateIssueEffectProvider base: the comment text
 * and a conflicts list. optimize merges several effects for the same issue into one and can attach
 * the comment texts that lost as conflicts. getDescriptionHTML and describeEffect read that list
 * back to show either a selectable choice or a conflict message.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.effectprovider.parameter.ConflictsParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.TextParameter;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.bc.issue.comment.CommentService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Effect provider that adds a comment to an existing issue in JIRA.
 * @see UpdateIssueEffectProvider
 */
public class AddCommentEffectProvider extends UpdateIssueEffectProvider implements ConflictSupportingEffectProvider {
  /**
   * Key of the comment text parameter. optimize reads raw stored parameters by this key, so it
   * must match the key given to the TextParameter registered in the constructor.
   */
  private static final String COMMENT_PARAMETER_KEY = "comment";
  private final CommentService myCommentService;
  private final TextParameter myCommentParameter;
  private final ConflictsParameter myConflictsParameter;

  public AddCommentEffectProvider(EffectProviderHelper providerHelper, CommentService commentService) {
    super(providerHelper);
    myCommentService = commentService;
    myCommentParameter = addParameter(new TextParameter(COMMENT_PARAMETER_KEY, false));
    myConflictsParameter = addParameter(new ConflictsParameter());
  }

  @Override protected Response<Effect> resolve(Issue issue, ResolvedParameters rp) {
    // Blank or missing text gives a successful Response holding a null effect rather than an error
    // response.
    if(StringUtils.isBlank(rp.get(myCommentParameter))) return Response.value(null);
    ApplicationUser author = StructureAuth.getUser();
    CommentService.CommentParameters parameters = new CommentService.CommentParameters
      .CommentParametersBuilder()
      .issue(issue)
      .author(author)
      .body(rp.get(myCommentParameter))
      .build();
    // The user from StructureAuth is both the validating user and the author. The validation
    // result is kept and passed to create later, so creation uses exactly the parameters validated
    // here.
    CommentService.CommentCreateValidationResult validationResult = myCommentService.validateCommentCreate(author, parameters);
    if(validationResult.isValid()) {
      // comment is validated at this moment but not created yet
      // creating effect lambda that will create comment at the time of applying the effect
      return Response.value(() -> {
        // The validation result captured at resolve time is reused here, and true asks Jira to
        // dispatch the comment event. The stored effect returned is built from the comment just
        // created.
        Comment newComment = myCommentService.create(author, validationResult, true);
        return CoreEffects.deleteIssueComment(issue, newComment);
      });
    }
    // Only the first validation message is reported, and "unknown error" is used when there is
    // none.
    return Response.error("s.ext.effect.error.add-comment", validationResult.getErrorCollection().getErrorMessages()
      .stream()
      .findFirst()
      .orElse("unknown error"));
  }

  @Override
  @NotNull
  public List<StoredEffect> optimize(@NotNull List<StoredEffect> effects) {
    // Stored effects are grouped by the issue parameter, and the lambda reduces each group to a
    // single effect.
    return myProviderHelper.optimizeGrouped(effects, Collections.singletonList(myIssueParameter), rawEffects -> {
      if(rawEffects.isEmpty()) return null;
      if(rawEffects.size() == 1) return rawEffects.get(0);
      // look for effects with non-empty comment parameter
      List<StoredEffect> nonEmptyValuesList = rawEffects.stream()
        .filter(effect -> !StringUtils.isBlank((String) effect.getParameters().get(COMMENT_PARAMETER_KEY)))
        .collect(Collectors.toList());
      if(nonEmptyValuesList.isEmpty()) return rawEffects.get(rawEffects.size() - 1); // all effects have no comment text
      // The last non-blank comment wins. Example: texts "a", "", "b" give the list [a, b], so the
      // effect with "b" is final and both are passed to getConflictsList.
      StoredEffect finalEffect = nonEmptyValuesList.get(nonEmptyValuesList.size() - 1);
      if(nonEmptyValuesList.size() == 1) return finalEffect;
      List<Object> otherValues = myProviderHelper.getConflictsList(nonEmptyValuesList, COMMENT_PARAMETER_KEY);
      // A null list from the helper means there is nothing to record, so the winning effect is
      // returned unchanged.
      if(otherValues == null) return finalEffect;
      // The builder copies the winning effect and adds the list under the "conflicts" parameter.
      return new StoredEffect.Builder(finalEffect).setParameter("conflicts", otherValues).build();
    });
  }

  @NotNull
  @Override
  public String getDescriptionHTML(@NotNull StoredEffect effect, @NotNull I18nText descriptionText) {
    List<Object> conflicts = myConflictsParameter.resolve(effect).getValue();
    // With no conflicts, the plain description is only HTML-encoded.
    if(conflicts == null || conflicts.isEmpty()) {
      return myProviderHelper.htmlEncode(descriptionText);
    }
    String descriptionKey = "s.ext.effect.+add-comment+.description.value";
    EffectProviderParameter valueParameter = myCommentParameter;
    // The select gets the effect's current comment text as the selected value and the conflicting
    // texts as alternatives. Its data-effect-parameter attribute carries the comment key, and each
    // option is labelled through describeSingleConflictValue.
    String selectHTML = myConflictsParameter.createSelectHTML(Collections.singletonList(effect.getParameters().get(myCommentParameter.getKey())), conflicts,
      String.format("class=\"s-aui-select2\" data-effect-parameter=\"%s\"", valueParameter.getKey()),
      v -> myConflictsParameter.describeSingleConflictValue(v, valueParameter));
    return myProviderHelper.getAsHTMLWithConflicts(descriptionKey, new Object[] { selectHTML });
  }

  /**
   * Describes the effect, mentioning conflicting comment values if there are any.
   * @param rp Resolved parameters
   * @return an {@link I18nText} object describing what happens if the effect is applied
   */
  @Override
  protected I18nText describeEffect(ResolvedParameters rp) {
    List<Object> conflictsList = rp.get(myConflictsParameter);
    String conflicts = myConflictsParameter.describeConflicts(conflictsList, myCommentParameter);
    String commentBody = rp.get(myCommentParameter);
    // A null result from describeConflicts selects the plain message. Otherwise the conflict
    // message receives both the comment text and the conflicts description.
    if (conflicts == null) {
      return new I18nText("s.ext.effect.+add-comment+.description.value", commentBody);
    }
    else {
      return new I18nText("s.ext.effect.+add-comment+.conflict.value", commentBody, conflicts);
    }
  }

  @Override protected I18nText describeSuccess(ResolvedParameters rp) {
    String commentBody = rp.get(myCommentParameter);
    return new I18nText("s.ext.effect.+add-comment+.success.value", commentBody);
  }
}
