package com.almworks.jira.structure.extension.generator;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Sets an issue's parent in the advanced roadmaps hierarchy (the parent link), or clears it when the parent id is not
 * positive; written from its caller, {@code PortfolioChildrenExtender}. An issue given as an object (a new issue) is
 * only checked.
 */
public class ChangePortfolioParentEffect implements ActionEffect {
  private final PortfolioIntegration myPortfolio;
  private final GreenHopperIntegration myJiraAgile;
  private final ItemResolver myItemResolver;
  private final long myChildId;
  private final Issue myChild;
  private final long myParentId;

  public ChangePortfolioParentEffect(PortfolioIntegration portfolio, GreenHopperIntegration jiraAgile,
    ItemResolver itemResolver, long childId, Issue child, long parentId)
  {
    myPortfolio = portfolio;
    myJiraAgile = jiraAgile;
    myItemResolver = itemResolver;
    myChildId = childId;
    myChild = child;
    myParentId = parentId;
  }

  @Override
  public void apply(@NotNull StructureGenerator.EffectContext context) {
    // A given issue object (a new issue) is used as it is. Otherwise the child is resolved by id
    // when the effect is applied.
    Issue child = myChild != null ? myChild : myItemResolver.resolveItem(CoreIdentities.issue(myChildId), Issue.class);
    // A parent id of zero or less means clearing the parent, so no parent is looked up.
    Issue parent = myParentId > 0 ? myItemResolver.resolveItem(CoreIdentities.issue(myParentId), Issue.class) : null;
    // A positive parent id that no longer resolves blocks the effect, so a vanished parent is
    // never taken as a request to clear the link.
    if (child == null || myParentId > 0 && parent == null) {
      context.block(StructureUtil.getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
      return;
    }
    // Validation runs for new issues too, so an invalid hierarchy blocks the action in both cases.
    PortfolioIntegration.SetParentResult validation = myPortfolio.validateSetParent(parent, child);
    if (!validation.isValid()) {
      context.block(errors(validation.getErrorCollection()));
      return;
    }
    // For a given issue object only the check is done; the empty effect records nothing to change.
    if (myChild != null) {
      EmptyEffect.INSTANCE.apply(context);
      return;
    }
    String explanation = parent == null
      ? StructureUtil.getTextInCurrentUserLocale("s.ext.gen.portfolio.effect.parent.remove", child.getKey())
      : StructureUtil.getTextInCurrentUserLocale("s.ext.gen.portfolio.effect.parent.set", child.getKey(), parent.getKey());
    // setParent runs only when the effect is carried out, reusing the earlier validation. A
    // failure then throws with the collected messages.
    context.effect(explanation, () -> {
      PortfolioIntegration.SetParentResult result = myPortfolio.setParent(validation);
      if (!result.isValid()) throw StructureErrors.GENERIC_ERROR.withMessage(errors(result.getErrorCollection()));
    });
  }

  /**
   * General messages come first, then field errors, joined with "; ". An empty collection gives an
   * empty string.
   */
  private static String errors(ErrorCollection errors) {
    List<String> texts = new ArrayList<>(errors.getErrorMessages());
    texts.addAll(errors.getErrors().values());
    return String.join("; ", texts);
  }
}
