/*
 * Supports issue-link based structure generators on Jira: it lists link types for forms, turns
 * form input into stored parameters and back, and turns row actions into link changes. Parameters
 * carry a link type id and a direction, which getDirection and getIssueLinkTypeOrNull decode and
 * validate, both when the form is saved and again at execution time. handleAction wraps each
 * action in a LinkEffectPair whose effect computes, once, the links to remove and add and then
 * applies them in a bulk link transaction, while its inverse applies the same two lists swapped.
 * Failures surface as BlockException or YieldException, whose message the handling context blocks
 * or yields with.
 */
package com.almworks.jira.structure.extension.generator;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.generator.GeneratorUnavailableException;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.util.HiddenLinksHelper;
import com.almworks.structure.commons.issuelink.BulkLinkProcessor;
import com.almworks.structure.commons.issuelink.LinkBean;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.almworks.structure.commons.util.EmptyEffect;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.concurrent.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api.util.StructureUtil.*;

/**
 * Holds only injected Jira and plugin services; all per-action state lives in LinkEffectPair
 * instances.
 */
public class IssueLinksSupport {
  private final StructurePluginHelper myHelper;
  private final IssueLinkManager myLinkManager;
  private final IssueLinkTypeManager myLinkTypeManager;
  private final BulkLinkProcessor myLinkProcessor;
  private final ItemResolver myItemResolver;
  private final HiddenLinksHelper myHiddenLinksHelper;

  public IssueLinksSupport(StructurePluginHelper helper, IssueLinkManager linkManager, IssueLinkTypeManager linkTypeManager, BulkLinkProcessor linkProcessor, ItemResolver itemResolver, HiddenLinksHelper hiddenLinksHelper) {
    myHelper = helper;
    myLinkManager = linkManager;
    myLinkTypeManager = linkTypeManager;
    myLinkProcessor = linkProcessor;
    myItemResolver = itemResolver;
    myHiddenLinksHelper = hiddenLinksHelper;
  }

  /**
   * Wraps each link type from the link type manager in a LinkTypeOption carrying per-direction
   * labels.
   */
  public Collection<LinkTypeOption> getLinkTypes() {
    return myLinkTypeManager.getIssueLinkTypes().stream().
      map(LinkTypeOption::new).collect(Collectors.toList());
  }

  public Collection<IssueLinksSupport.LinkTypeOption> getHiddenLinkTypes() {
    return myHiddenLinksHelper.getHiddenLinkTypes().stream()
      .map(IssueLinksSupport.LinkTypeOption::new)
      .collect(Collectors.toList());
  }

  public boolean isLinkSystemEnabled() {
    return myLinkManager.isLinkingEnabled();
  }

  public void checkLinkSystemEnabled() throws GeneratorUnavailableException {
    if (!isLinkSystemEnabled()) {
      throw new GeneratorUnavailableException("linking is disabled",
        getTextInCurrentUserLocale("s.gen.links.error.links-disabled"));
    }
  }

  /**
   * Reads the linkTypeId parameter as a Long; callers treat null as no type selected.
   */
  public static Long getLinkTypeId(Map<String, Object> formOrParams) {
    return getSingleParameterLong(formOrParams, "linkTypeId");
  }

  @NotNull
  public static LinkDirection getDirection(Map<String, Object> formOrParams) {
    // A true inward flag takes precedence over the direction string.
    if (getSingleParameterBoolean(formOrParams, "inward"))
      return LinkDirection.INWARD;
    // A missing direction defaults to outward, lowercasing with the root locale keeps the lookup
    // independent of the server locale, and an unrecognised name also falls back to OUTWARD.
    String direction = nnv(getSingleParameter(formOrParams, "direction"), "outward").toLowerCase(Locale.ROOT);
    return nnv(LinkDirection.forName(direction), LinkDirection.OUTWARD);
  }

  /**
   * Returns {@code null} either if input is {@code null} or if such link type does not exist or is hidden from users
   */
  @Nullable
  public IssueLinkType getIssueLinkTypeOrNull(@Nullable Long linkTypeId) {
    if (linkTypeId == null)
      return null;

    IssueLinkType linkType = myLinkTypeManager.getIssueLinkType(linkTypeId, false);

    // The visibility check decides the result, so a hidden type is reported as absent just like a
    // missing one.
    if (!myHiddenLinksHelper.isLinkTypeVisibleToUsers(linkType)) {
      return null;
    } else {
      return linkType;
    }
  }

  /**
   * Returns {@code null} either if there is no link id in parameters map or if such link type does not exist or is hidden from users
   */
  public IssueLinkType getIssueLinkTypeOrNull(@NotNull Map<String, Object> formOrParams) {
    return getIssueLinkTypeOrNull(getLinkTypeId(formOrParams));
  }

  // REGION:  Generator Implementation

  public void addDefaultFormParameters(@NotNull Map<String, Object> form)
    throws GeneratorUnavailableException
  {
    // Fails fast with a localized unavailability message when Jira linking is turned off;
    // otherwise the form gets this object so it can reach the link type options.
    checkLinkSystemEnabled();
    form.put("issueLinksSupport", this);
  }

  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form)
    throws GeneratorUnavailableException
  {
    checkLinkSystemEnabled();
    form.put("linkTypeId", getLinkTypeId(parameters));
    // Direction is put as the decoded enum, so a form opened from stored parameters always holds a
    // valid direction even if the raw value was unknown.
    form.put("direction", getDirection(parameters));
    form.put("issueLinksSupport", this);
  }

  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors)
    throws GeneratorUnavailableException
  {
    checkLinkSystemEnabled();

    // in addition to storing raw values, we also validate them –  however, link type should be re-checked anyway when executing because something could be changed in Jira
    Long typeId = getLinkTypeId(form);
    // Each validation error returns an empty map, so no partial parameters are produced.
    if (typeId == null) {
      errors.addError("linkTypeId", getTextInCurrentUserLocale("s.gen.links.error.no-type-selected"));
      return Collections.emptyMap();
    }

    if (getIssueLinkTypeOrNull(typeId) == null) {
      errors.addError("linkTypeId", getTextInCurrentUserLocale("s.gen.links.error.no-type", typeId));
      return Collections.emptyMap();
    }

    Map<String, Object> result = new HashMap<>();
    result.put("linkTypeId", typeId);
    // The raw direction string is stored, not the enum; getDirection decodes it again on every
    // read.
    result.put("direction", getSingleParameter(form, "direction"));
    // Only a direction resolving to ANY adds shortestPaths, giving for example {linkTypeId,
    // direction, shortestPaths=true}.
    if (getDirection(result).isAny()) {
      result.put("shortestPaths", true);
    }
    return result;
  }

  public void addParametersForSummary(@NotNull Map<String, Object> params, @NotNull Map<String, Object> summaryParameters) {
    // Adds nothing when the stored type no longer exists or is hidden, so the summary omits link
    // details instead of failing.
    IssueLinkType type = getIssueLinkTypeOrNull(params);
    if (type != null) {
      summaryParameters.put("linkTypeName", type.getName());
      summaryParameters.put("linkDirectionName", new LinkTypeOption(type).getNameFor(getDirection(params)));
    }
  }

  public void handleAction(long issueId, long fromId, long toId, boolean removeAllLinks, long linkTypeId, LinkDirection direction, StructureGenerator.HandlingContext context) {
    // An issue without an id maps to the NEW_ISSUE id in getLinkableIssueId; such actions get an
    // empty effect and no inverse.
    if (issueId == CoreIdentities.NEW_ISSUE.getLongId()) {
      context.effect(EmptyEffect.INSTANCE, null);
    } else if (issueId == toId) {
      context.block(getTextInCurrentUserLocale("s.gen.links.error.link-to-self"));
    } else {
      LinkEffectPair pair = new LinkEffectPair(issueId, fromId, toId, removeAllLinks, linkTypeId, direction);
      // One LinkEffectPair backs both directions, so the inverse undoes exactly the links its
      // effect computed.
      context.effect(pair::effect, pair::inverse);
    }
  }

  public long getLinkableIssueId(@NotNull StructureRow row) throws BlockException {
    // A row that is not an issue makes the action yield rather than block.
    if (!CoreIdentities.isIssue(row.getItemId())) {
      throw new IssueLinksSupport.YieldException(getTextInCurrentUserLocale("s.ext.gen.links.yield.not-an-issue"));
    }
    // checkIssue throws a BlockException when the item cannot be resolved or the user may not link
    // it.
    Issue issue = checkIssue(row.getItem(Issue.class));
    return nn(issue.getId(), CoreIdentities.NEW_ISSUE.getLongId());
  }

  @NotNull
  private Issue getLinkableIssue(long issueId) throws BlockException {
    return checkIssue(getIssue(issueId));
  }

  @Nullable
  private Issue getIssue(long issueId) {
    return myItemResolver.resolveItem(CoreIdentities.issue(issueId), Issue.class);
  }

  @NotNull
  private LinkableIssues getLinkableIssues(long issueId, long unlinkFrom, long linkTo) throws BlockException {
    // An id of zero or below means that end is absent and yields a null field without a lookup, so
    // adds, removes and moves share one shape.
    return new LinkableIssues(getLinkableIssue(issueId),
      unlinkFrom > 0 ? getLinkableIssue(unlinkFrom) : null,
      linkTo > 0 ? getLinkableIssue(linkTo) : null);
  }

  @NotNull
  private Issue checkIssue(@Nullable Issue issue) {
    // Turns a null issue into a no-issue block and a permission failure into a no-link-permission
    // block, so callers get either a non-null issue or an exception.
    if (issue == null) {
      throw new BlockException(getTextInCurrentUserLocale("s.ext.gen.block.no-issue"));
    } else if (!hasPermission(issue)) {
      throw new BlockException(getTextInCurrentUserLocale("s.ext.gen.links.block.no-link-perm"));
    } else {
      return issue;
    }
  }

  private boolean hasPermission(@Nullable Issue issue) {
    if (issue == null)
      return false;
    // When StructureAuth reports security overridden, the permission manager is not consulted at
    // all.
    return StructureAuth.isSecurityOverridden() || myHelper.getPermissionManager()
      .hasPermission(ProjectPermissions.LINK_ISSUES, issue, StructureAuth.getUser());
  }

  @NotNull private IssueLinkType getIssueLinkType(long linkTypeId) throws BlockException {
    // Re-checked at execution time because linking can be switched off after the generator was
    // configured.
    if (!isLinkSystemEnabled()) {
      throw new BlockException(getTextInCurrentUserLocale("s.gen.links.error.links-disabled"));
    }

    IssueLinkType linkType = getIssueLinkTypeOrNull(linkTypeId);
    if (linkType == null) {
      throw new BlockException(getTextInCurrentUserLocale("s.gen.links.block.no-link-type"));
    }
    return linkType;
  }

  @NotNull
  private static String describeLink(Issue parent, Issue child, IssueLinkType linkType, boolean inward) {
    // Builds "PARENT verb CHILD" from the issue keys with the inward description when inward is
    // set and the outward one otherwise; e.g. keys A-1 and B-2 with outward "blocks" give "A-1
    // blocks B-2".
    return String.format("%s %s %s", parent.getKey(), inward ? linkType.getInward() : linkType.getOutward(), child.getKey());
  }

  // ENDREGION:  Generator Implementation

  public static class LinkTypeOption {
    private final Long myId;
    private final String myName;
    private final String myOutward;
    private final String myInward;
    private final String myAny;

    public LinkTypeOption(IssueLinkType linkType) {
      myId = linkType.getId();
      myName = linkType.getName();
      String outward = linkType.getOutward();
      String inward = linkType.getInward();
      // When inward and outward descriptions are equal the two directions would read alike, so
      // each gets a localized label around the description and ANY shows the plain description;
      // otherwise the raw descriptions are used and ANY gets a localized label combining both.
      if (Objects.equals(outward, inward)) {
        myOutward = getTextInCurrentUserLocale("s.gen.links.direction.outward", outward);
        myInward = getTextInCurrentUserLocale("s.gen.links.direction.inward",  inward);
        myAny = outward;
      } else {
        myOutward = outward;
        myInward = inward;
        myAny = getTextInCurrentUserLocale("s.gen.links.direction.any", outward, inward);
      }
    }

    public Long getId() {
      return myId;
    }

    public String getName() {
      return myName;
    }

    public String getOutward() {
      return myOutward;
    }

    public String getInward() {
      return myInward;
    }

    public String getAny() {
      return myAny;
    }

    public String getNameFor(LinkDirection direction) {
      switch (direction) {
        case OUTWARD: return getOutward();
        case INWARD: return getInward();
        case ANY: return getAny();
      }
      // Reached only for a direction outside the three handled cases.
      return null;
    }
  }

  /**
   * Holds one action's inputs and, after the first effect, the computed link lists that the
   * inverse replays reversed.
   */
  private final class LinkEffectPair {
    private final long myIssueId;
    private final long myUnlinkFromId;
    private final long myLinkToId;
    private final boolean myRemoveAllLinks;
    private final long myLinkTypeId;
    private final LinkDirection myDirection;

    /**
     * Both lists stay null until prepareLinks runs; effect and inverse are synchronized on this
     * object to guard them.
     */
    @GuardedBy("this") private List<LinkBean> myRemovedLinks;
    @GuardedBy("this") private List<LinkBean> myAddedLinks;

    public LinkEffectPair(long issueId, long unlinkFromId, long linkToId, boolean removeAllLinks,
      long linkTypeId, LinkDirection direction)
    {
      // Exactly one mode must hold: an unlink or link target is given, or removeAllLinks is set;
      // e.g. unlinkFromId 5 with removeAllLinks true fails the xor.
      assert issueId > 0;
      assert linkTypeId > 0;
      assert (unlinkFromId > 0 || linkToId > 0) ^ removeAllLinks : unlinkFromId + " " + linkToId + " " + removeAllLinks;

      myIssueId = issueId;
      myUnlinkFromId = unlinkFromId;
      myLinkToId = linkToId;
      myRemoveAllLinks = removeAllLinks;
      myLinkTypeId = linkTypeId;
      myDirection = direction;
    }

    public synchronized void effect(StructureGenerator.EffectContext context) {
      // A BlockException from resolving the type or issues becomes a block message on the context
      // instead of propagating.
      try {
        effect0(context);
      } catch (BlockException e) {
        context.block(e.getMessage());
      }
    }

    private void effect0(StructureGenerator.EffectContext context) {
      // Type and issues are resolved on every call, so availability and permissions are rechecked
      // even when the link lists are cached.
      IssueLinkType linkType = getIssueLinkType(myLinkTypeId);
      LinkableIssues issues = getLinkableIssues(myIssueId, myUnlinkFromId, myLinkToId);
      // Link lists are computed only once, so repeated effects reuse the first snapshot and the
      // inverse mirrors it.
      if (myRemovedLinks == null || myAddedLinks == null) {
        prepareLinks();
      }
      // When nothing changes, e.g. the requested link already exists, an empty effect is applied.
      if (myRemovedLinks.isEmpty() && myAddedLinks.isEmpty()) {
        EmptyEffect.INSTANCE.apply(context);
        return;
      }
      changeLinks(myRemovedLinks, myAddedLinks, linkType, issues, context);
    }

    private void prepareLinks() {
      myRemovedLinks = new ArrayList<>();
      myAddedLinks = new ArrayList<>();
      // This transaction, opened as the current user, is only read from here and committed at the
      // end.
      BulkLinkProcessor.BulkLinkTransaction tx = myLinkProcessor.begin(StructureAuth.getUser());
      if (myUnlinkFromId > 0) {
        // Outward links are stored with the parent as source and this issue as destination, inward
        // ones the reverse, so each direction looks up its own orientation.
        if (myDirection.includesOutward()) {
          LinkBean link = tx.getLink(myLinkTypeId, myUnlinkFromId, myIssueId);
          if (link != null) {
            myRemovedLinks.add(link.setLink(null));
          }
        }
        if (myDirection.includesInward()) {
          LinkBean link = tx.getLink(myLinkTypeId, myIssueId, myUnlinkFromId);
          if (link != null) {
            myRemovedLinks.add(link.setLink(null));
          }
        }
      }
      if (myLinkToId > 0) {
        LinkBean outward = myDirection.includesOutward()
          ? tx.getLink(myLinkTypeId, myLinkToId, myIssueId)
          : null;
        LinkBean inward = myDirection.includesInward()
          ? tx.getLink(myLinkTypeId, myIssueId, myLinkToId)
          : null;
        // A link is added only if none exists in the requested orientation; for ANY either
        // orientation counts and the new link is created parent to issue. E.g. OUTWARD with an
        // existing linkTo-to-issue link adds nothing.
        if (myDirection.isAny() && outward == null && inward == null ||
          myDirection.isOutward() && outward == null)
        {
          myAddedLinks.add(new LinkBean(0, myLinkTypeId, myLinkToId, myIssueId));
        } else if (myDirection.isInward() && inward == null) {
          // Inward links are created with this issue as source and the target as destination.
          myAddedLinks.add(new LinkBean(0, myLinkTypeId, myIssueId, myLinkToId));
        }
      }
      if (myRemoveAllLinks) {
        Stream<LinkBean> beans = Stream.empty();
        // With inward direction the issue is the source, so its outward links are gathered, and
        // the reverse for outward; ANY gathers both.
        if (myDirection.includesInward()) {
          beans = Stream.concat(beans, tx.getOutwardLinks(myIssueId).stream());
        }
        if (myDirection.includesOutward()) {
          beans = Stream.concat(beans, tx.getInwardLinks(myIssueId).stream());
        }
        // Only links of this type whose other ends the user may link are removed.
        beans
          .filter(bean -> bean.getType() == myLinkTypeId && checkLink(bean))
          .forEach(myRemovedLinks::add);
      }
      tx.commit();
    }

    private boolean checkLink(LinkBean linkBean) {
      long source = linkBean.getSource();
      // The issue itself is checked by getLinkableIssues, so only the opposite end needs a check;
      // an unresolvable end counts as not permitted.
      if (source != myIssueId && !hasPermission(getIssue(source))) {
        return false;
      }
      long destination = linkBean.getDestination();
      if (destination != myIssueId && !hasPermission(getIssue(destination))) {
        return false;
      }
      return true;
    }

    public synchronized void inverse(StructureGenerator.EffectContext context) {
      // Mirrors effect with the lists swapped: links that effect removed are recreated and links
      // it added are removed.
      if (myRemovedLinks.isEmpty() && myAddedLinks.isEmpty()) {
        EmptyEffect.INSTANCE.apply(context);
        return;
      }
      try {
        IssueLinkType linkType = getIssueLinkType(myLinkTypeId);
        // unlinkFrom and linkTo are swapped so the explanation reads in reverse, e.g. an add is
        // explained as a remove and a move as the move back.
        LinkableIssues issues = getLinkableIssues(myIssueId, myLinkToId, myUnlinkFromId);
        changeLinks(myAddedLinks, myRemovedLinks, linkType, issues, context);
      } catch (BlockException e) {
        context.block(e.getMessage());
      }
    }

    private void changeLinks(List<LinkBean> removedLinks, List<LinkBean> addedLinks, IssueLinkType linkType, LinkableIssues issues, StructureGenerator.EffectContext context) {
      // The explanation is built immediately and may throw BlockException, which callers turn into
      // a block; the link changes run later inside the action handed to the context.
      String explanation = getExplanation(removedLinks, addedLinks, linkType, issues);
      context.effect(explanation, () -> {
        BulkLinkProcessor.BulkLinkTransaction tx = myLinkProcessor.begin(StructureAuth.getUser());
        for (LinkBean bean : removedLinks) {
          // Each removal is looked up again in the new transaction, and a link that is already
          // gone is simply skipped.
          LinkBean link = tx.getLink(bean.getType(), bean.getSource(), bean.getDestination());
          if (link != null) {
            tx.removeLink(link);
          }
        }
        for (LinkBean bean : addedLinks) {
          tx.createLink(bean.getType(), bean.getSource(), bean.getDestination());
        }
        tx.commit();
      });
    }

    private String getExplanation(List<LinkBean> removedLinks, List<LinkBean> addedLinks, IssueLinkType linkType, LinkableIssues issues) throws BlockException {
      // The case is chosen by which ends are present: only linkTo is an add, only unlinkFrom a
      // remove, both a move.
      if (issues.unlinkFrom == null && issues.linkTo != null) {
        return getTextInCurrentUserLocale("s.ext.gen.links.effect.add", describeLink(issues.linkTo, issues.issue, linkType));
      } else if (issues.unlinkFrom != null && issues.linkTo == null) {
        return getTextInCurrentUserLocale("s.ext.gen.links.effect.remove", describeLink(issues.unlinkFrom, issues.issue, linkType));
      } else if (issues.unlinkFrom != null) {
        return getTextInCurrentUserLocale("s.ext.gen.links.effect.move",
          describeLink(issues.unlinkFrom, issues.issue, linkType),
          describeLink(issues.linkTo, issues.issue, linkType));
      } else if (myRemoveAllLinks) {
        if (!removedLinks.isEmpty()) {
          return getTextInCurrentUserLocale("s.ext.gen.links.effect.removeAllOfType", linkType.getName(), issues.issue.getKey());
        } else if (!addedLinks.isEmpty()) {
          LinkBean firstLink = addedLinks.get(0);
          // The parent is whichever end of the link is not this issue, and it must pass the same
          // existence and permission checks.
          Issue firstParent = getLinkableIssue(firstLink.getSource() == myIssueId ? firstLink.getDestination() : firstLink.getSource());
          String firstLinkDesc = describeLink(firstParent, issues.issue, linkType);
          if (addedLinks.size() == 1)
            return getTextInCurrentUserLocale("s.ext.gen.links.effect.add", firstLinkDesc);
          // Describes the first restored link plus a count of the rest; e.g. three added links
          // give the first description and 2.
          return getTextInCurrentUserLocale("s.ext.gen.links.effect.add.n", firstLinkDesc, addedLinks.size() - 1, issues.issue.getKey());
        }
      }
      assert false : removedLinks + " " + addedLinks + " " + linkType + " " + issues.issue;
      return "";
    }

    @NotNull private String describeLink(Issue parent, Issue child, IssueLinkType linkType) {
      // The verb follows whether the direction includes inward.
      return IssueLinksSupport.describeLink(parent, child, linkType, myDirection.includesInward());
    }
  }

  private static class LinkableIssues {
    public final Issue issue;
    public final Issue unlinkFrom;
    public final Issue linkTo;

    public LinkableIssues(Issue issue, Issue unlinkFrom, Issue linkTo) {
      this.issue = issue;
      this.unlinkFrom = unlinkFrom;
      this.linkTo = linkTo;
    }
  }

  /**
   * Unchecked exceptions carrying a user message; yieldOrBlock lets a handler apply the right
   * outcome without testing the subclass.
   */
  public static abstract class YieldOrBlockException extends RuntimeException {
    public YieldOrBlockException(String message) {
      super(message);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
      return this;
    }

    public abstract void yieldOrBlock(StructureGenerator.HandlingContext context);
  }

  /**
   * Thrown when something completely wrong, e.g. link type does not exist
   */
  public static class BlockException extends YieldOrBlockException {
    public BlockException(String message) {
      super(message);
    }

    @Override
    public void yieldOrBlock(StructureGenerator.HandlingContext context) {
      context.block(getMessage());
    }
  }

  /**
   * Thrown when the action should yield rather than block, e.g. the row is not an issue
   */
  public static class YieldException extends YieldOrBlockException {
    public YieldException(String message) {
      super(message);
    }

    @Override
    public void yieldOrBlock(StructureGenerator.HandlingContext context) {
      context.yield(getMessage());
    }
  }
}
