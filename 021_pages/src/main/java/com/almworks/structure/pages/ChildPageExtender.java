/*
 * Adds, under each structure row that holds a Confluence page, one row for each child page that
 * the page manager reports, and turns drags of those added rows into page moves.
 * getExtenderFunction creates a set of page ids that is shared by the item change filter it
 * registers and by the returned function; extend adds to the set each page it visits. The action
 * handler converts the source and target positions into page ids of the moved page's integration,
 * and it yields or blocks on positions it cannot express. Otherwise it emits two MovePageEffect
 * objects: the move, and a second effect built from the source position that moves the page back.
 * When applied, each effect calls the page manager inside a license-checking runnable and reports
 * a Confluence connection failure as an error for the row.
 */
package com.almworks.structure.pages;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.ActionEffect;
import com.almworks.jira.structure.api.generator.ActionHandler;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.StructurePosition;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.pages.settings.IntegrationSettingsManager;
import com.google.common.collect.Iterables;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChildPageExtender extends AbstractGenerator.Extender {
  private final PageManager myPageManager;
  private final IntegrationSettingsManager myIntegrationSettingsManager;
  private final StructurePluginHelper myHelper;
  private final StructureLicenseManager myLicenseManager;

  public ChildPageExtender(PageManager pageManager, IntegrationSettingsManager integrationSettingsManager, StructurePluginHelper helper,
    StructureLicenseManager licenseManager)
  {
    myPageManager = pageManager;
    myIntegrationSettingsManager = integrationSettingsManager;
    myHelper = helper;
    myLicenseManager = licenseManager;
  }

  /**
   * The extender is available only while at least one integration setting exists; an empty result
   * from getAll disables it.
   */
  @Override
  public boolean isAvailable() {
    // check that integration exists
    return !Iterables.isEmpty(myIntegrationSettingsManager.getAll());
  }

  @Nullable
  @Override
  public ExtenderFunction getExtenderFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context) {
    // The same set instance goes to the change filter and to the extender function, so the filter
    // sees every page id that extend records during this generation.
    final WritableLongSet pagesSeen = new LongOpenHashSet();
    context.addItemChangeFilter(new PageItemChangeFilter(pagesSeen));
    return new ExtenderFunction() {
      @Override
      public boolean isApplicableTo(StructureRow row) {
        // A compound id of zero marks a row that is not a page, so such rows are never extended.
        return ConfluencePageId.getPageCompoundId(row) != 0;
      }

      @Override
      public void extend(@NotNull StructureRow row, @NotNull ItemForestBuilder builder) {
        long pageCompoundId = ConfluencePageId.getPageCompoundId(row);
        ConfluencePageId pageId = ConfluencePageId.fromCompoundId(pageCompoundId);
        // A compound id that does not decode into a page id adds no children.
        if (pageId == null) return;
        // The page is recorded before its info is looked up, so it is tracked even when no info is
        // found and no children are added.
        pagesSeen.add(pageCompoundId);
        ConfluencePageInfo pageInfo = myPageManager.getPageInfo(pageId);
        if (pageInfo == null) return;
        // Children are listed by page id only, so each child item is built with the parent's
        // Confluence integration id; children are always placed in the parent's integration.
        int confluenceId = pageInfo.getId().getConfluenceId();
        LongList ids = pageInfo.getChildren();
        for (LongIterator ii : ids) {
          builder.nextRow(ConfluencePageId.itemIdentity(confluenceId, ii.value()));
        }
      }
    };
  }

  @Nullable
  @Override
  public ActionHandler.ExtenderActionHandler createActionHandler(@NotNull Map<String, Object> parameters) {
    // A new handler is created on each call; it keeps no state of its own and uses the managers of
    // the enclosing extender.
    return new PageMoveHandler();
  }

  @Nullable
  private static ConfluencePageId getPageId(StructureRow row, ConfluencePageId sample) {
    ConfluencePageId id = ConfluencePageId.fromItemId(row.getItemId());
    return id != null && id.getConfluenceId() == sample.getConfluenceId() ? id : null;
  }

  private class PageMoveHandler implements ActionHandler.ExtenderActionHandler {
    @Override
    public void moveExtension(@NotNull StructureRow extension, @Nullable StructurePosition from, @Nullable StructurePosition to,
      @NotNull HandlingContext context)
    {
      handle(extension, from, to, context, false);
    }

    @Override
    public void reorderExtension(@NotNull StructureRow extension, @NotNull StructurePosition from, @NotNull StructurePosition to,
      @NotNull HandlingContext context)
    {
      handle(extension, from, to, context, true);
    }

    /**
     * A null position maps to the shared NULL_POSITION, in which under, after and before are all
     * null.
     */
    private DetailedPosition getPosition(@Nullable StructurePosition position, ConfluencePageId sample) {
      return position == null ?
        DetailedPosition.NULL_POSITION :
        new DetailedPosition(
          getPageId(position.getUnder(), sample),
          getPageId(position.getAfter(), sample),
          getPageId(position.getBefore(), sample));
    }

    /**
     * Gives null when the page manager has no info for the page; the move-back effect then carries
     * no target space key.
     */
    private String getSpaceKey(ConfluencePageId pageId) {
      ConfluencePageInfo pageInfo = myPageManager.getPageInfo(pageId);
      return pageInfo != null ? pageInfo.getSpaceKey() : null;
    }

    /**
     * isReorder is true for reorderExtension and false for moveExtension. It only affects a target
     * position that has neither an after nor a before page.
     */
    private void handle(@NotNull StructureRow extension, @Nullable StructurePosition from, @Nullable StructurePosition to,
      @NotNull HandlingContext context, boolean isReorder)
    {
      ConfluencePageId page = ConfluencePageId.fromItemId(extension.getItemId());
      if (page == null) {
        context.yield(myHelper.getI18n().getText("s.ext.gen.extender.child-pages.yield.not-a-page"));
        return;
      }

      DetailedPosition fromPosition = getPosition(from, page);
      DetailedPosition toPosition = getPosition(to, page);
      // getPageId returns null both for a parent that is not a page and for a page of another
      // integration, so this check covers both cases.
      if (toPosition.under == null) {
        // it's not a page
        context.yield(myHelper.getI18n().getText("s.ext.gen.extender.child-pages.block.under-not-a-page"));
        return;
      }
      // A reorder with no page neighbour cannot be placed relative to a sibling, so it is blocked.
      // A move in the same position continues, and its effect appends the page under the new
      // parent.
      if (toPosition.after == null && toPosition.before == null && isReorder) {
        // moved to top or bottom
        context.block(myHelper.getI18n().getText("s.ext.gen.extender.child-pages.block.reorder"));
        return;
      }
      // The space key is read now, before any move, so the move-back effect targets the page's
      // current space. If from was null, the move-back effect has no parent and its explanation
      // uses the top message.
      long rowId = extension.getRowId();
      context.effect(
        new MovePageEffect(rowId, page, toPosition.under, toPosition.after, toPosition.before, fromPosition.under, null),
        new MovePageEffect(rowId, page, fromPosition.under, fromPosition.after, fromPosition.before, toPosition.under, getSpaceKey(page)));
    }

    @NotNull
    @Override
    public String getAddOptionDescription() {
      return myHelper.getI18n().getText("s.ext.gen.extender.child-pages.option.add");
    }

    @NotNull
    @Override
    public String getMoveOptionDescription() {
      return myHelper.getI18n().getText("s.ext.gen.extender.child-pages.option.move");
    }

    @NotNull
    @Override
    public String getReorderOptionDescription() {
      return myHelper.getI18n().getText("s.ext.gen.extender.child-pages.option.reorder");
    }
  }

  /**
   * Holds the parent and neighbour pages of a position. Each one is null when that slot is empty
   * or is not a page of the moved page's integration.
   */
  static class DetailedPosition {
    /**
     * One instance is shared by every null position, and this class never writes its fields.
     */
    static DetailedPosition NULL_POSITION = new DetailedPosition(null, null, null);

    @Nullable
    ConfluencePageId under;
    @Nullable
    ConfluencePageId after;
    @Nullable
    ConfluencePageId before;

    DetailedPosition(@Nullable ConfluencePageId under, @Nullable ConfluencePageId after, @Nullable ConfluencePageId before) {
      this.under = under;
      this.after = after;
      this.before = before;
    }
  }

  /**
   * Describes and performs one page move. Its fields are passed unchanged to PageManager.movePage.
   */
  private class MovePageEffect implements ActionEffect {
    private final long myRowId;
    @NotNull
    private final ConfluencePageId myPageId;
    @Nullable
    private final ConfluencePageId myUnderPageId;
    @Nullable
    private final ConfluencePageId myAfterPageId;
    @Nullable
    private final ConfluencePageId myBeforePageId;
    @Nullable
    private final ConfluencePageId myOldUnderPageId;
    @Nullable
    private final String myTargetSpaceKey;

    public MovePageEffect(long rowId, @NotNull ConfluencePageId pageId, @Nullable ConfluencePageId underPageId, @Nullable ConfluencePageId afterPageId,
      @Nullable ConfluencePageId beforePageId, @Nullable ConfluencePageId oldUnderPageId,
      @Nullable String targetSpaceKey)
    {
      myRowId = rowId;
      myPageId = pageId;
      myUnderPageId = underPageId;
      myAfterPageId = afterPageId;
      myBeforePageId = beforePageId;
      myOldUnderPageId = oldUnderPageId;
      myTargetSpaceKey = targetSpaceKey;
    }

    @Override
    public String getExplanation() {
      final String pageDesc = describePage(myPageId);
      // Without a parent the top message is used. Otherwise after takes precedence over before,
      // and when both are null the append message is used. For example, under=P, after=A and
      // before=B gives the after message, which names A and not B.
      if (myUnderPageId == null) {
        return myHelper.getI18n().getText("s.ext.gen.extender.child-pages.effect.top", pageDesc);
      }
      String underDesc = describePage(myUnderPageId);
      if (myAfterPageId != null) {
        String afterDesc = describePage(myAfterPageId);
        return myHelper.getI18n().getText("s.ext.gen.extender.child-pages.effect.after", pageDesc, underDesc, afterDesc);
      }
      if (myBeforePageId != null) {
        String beforeDesc = describePage(myBeforePageId);
        return myHelper.getI18n().getText("s.ext.gen.extender.child-pages.effect.before", pageDesc, underDesc, beforeDesc);
      }
      return myHelper.getI18n().getText("s.ext.gen.extender.child-pages.effect.append", pageDesc, underDesc);
    }

    private String describePage(@NotNull ConfluencePageId page) {
      return PageUtils.describePage(page, myPageManager, myHelper);
    }

    @Override
    public void apply(EffectContext context) {
      // The explanation labels the effect, and the move runs inside a license-checking runnable
      // instead of directly.
      context.effect(getExplanation(), new AbstractCheckLicenseRunnable(myLicenseManager) {
        @Override
        protected void doRun() throws StructureException {
          try {
            myPageManager.movePage(myPageId, myUnderPageId, myAfterPageId, myBeforePageId, myOldUnderPageId, myTargetSpaceKey);
          } catch (ConfluenceConnectionException e) {
            String errorMessage = e.getDisplayMessage();
            // A connection failure becomes a structured error tied to the row. The localized
            // message receives the display message's length first and its text second; for an
            // exception built without a display message the length is 0.
            throw PagesErrors.CONFLUENCE_EXCEPTION.forRow(myRowId)
              .withLocalizedMessage("s.ext.gen.extender.child-pages.effect.fail", errorMessage.length(), errorMessage);
          }
        }
      });
    }
  }
}
