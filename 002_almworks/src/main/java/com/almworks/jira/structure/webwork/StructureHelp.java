/*
 * Admin pages that show, edit, preview, save and clear the custom Structure help content. Every
 * handler runs through runCheckingAdmin, so the admin check comes before any work. A pending
 * preview lives in the HTTP session as JSON under one key: doSavePreview writes it, doView and
 * doEdit prefer it to the stored content, and doSave, doClear and doCancel remove it. The handlers
 * that read the form build the content from the title, content and contacts request parameters and
 * validate before storing it.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.RenderHelper;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.welcome.HelpContentManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.web.FunnelledActionSupport;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webwork.action.ActionContext;
import webwork.action.ResultException;

/**
 * Shows and keeps custom help content related to Structure
 */
public class StructureHelp extends StructureAdminActionSupport {
  private static final String PREVIEW = "preview";
  private static final String TITLE = "title";
  private static final String CONTENT = "content";
  private static final String CONTACTS = "contacts";

  /**
   * Session key whose value is the JSON form of the pending preview.
   */
  private static final String STRUCTURE_HELP_PREVIEW = "structure.help.preview";

  private final HelpContentManager myHelpContentManager;
  private final RenderHelper myRenderHelper;

  /**
   * Content the getters render; when null they return empty values.
   */
  private HelpContentManager.HelpContent myHelpContent;

  public StructureHelp(StructureLicenseManager licenseManager, StructurePluginHelper helper,
      HelpContentManager helpContentManager, RenderHelper renderHelper)
  {
    super(licenseManager, helper);
    myHelpContentManager = helpContentManager;
    myRenderHelper = renderHelper;
  }

  @Override
  protected String action() throws ResultException {
    // The plain action only redirects to the view page.
    return getRedirectToStart();
  }

  @SupportedMethods({RequestMethod.GET})
  public String doView() throws ResultException {
    return runCheckingAdmin(() -> {
      // A pending preview takes priority, so the view page keeps redirecting to the preview until
      // the session entry is removed.
      if (getHelpContentPreview() != null) {
        return getRedirect("StructureHelp!showPreview.jspa");
      }
      myHelpContent = myHelpContentManager.getHelpContent();
      return SUCCESS;
    });
  }

  @SupportedMethods({RequestMethod.GET})
  public String doEdit() throws ResultException {
    return runCheckingAdmin(() -> {
      checkLicensed();
      // The edit form starts from the session preview when one exists, passed first to
      // StructureUtil.nnv, and the stored content second.
      myHelpContent = StructureUtil.nnv(getHelpContentPreview(), myHelpContentManager.getHelpContent());
      return INPUT;
    });
  }

  @RequiresXsrfCheck
  @SupportedMethods({RequestMethod.POST})
  public String doClear() throws ResultException {
    return runCheckingAdmin(() -> {
      checkLicensed();
      myHelpContentManager.clearHelpContent();
      clearHelpContentPreview();
      return getRedirectToStart();
    });
  }

  @RequiresXsrfCheck
  @SupportedMethods({RequestMethod.POST})
  public String doSavePreview() throws ResultException {
    return runCheckingAdmin(() -> {
      myHelpContent = getHelpContentFromParams();
      // Validation runs after reading the request and before the preview reaches the session.
      validate();
      saveHelpContentPreview(myHelpContent);
      return getRedirect("StructureHelp!showPreview.jspa");
    });
  }

  @SupportedMethods({RequestMethod.GET})
  public String doShowPreview() throws ResultException {
    return runCheckingAdmin(() -> {
      myHelpContent = getHelpContentPreview();
      // With no preview left in the session, the page falls back to the view.
      if (myHelpContent == null) {
        return getRedirect("StructureHelp!view.jspa");
      }
      return PREVIEW;
    });
  }

  @RequiresXsrfCheck
  @SupportedMethods({RequestMethod.POST})
  public String doSave() throws ResultException {
    return runCheckingAdmin(() -> {
      myHelpContent = getHelpContentFromParams();
      validate();
      myHelpContentManager.saveHelpContent(myHelpContent);
      // The preview is dropped after saving, otherwise doView would keep redirecting to the
      // outdated preview.
      clearHelpContentPreview();
      return getRedirectToStart();
    });
  }

  @RequiresXsrfCheck
  @SupportedMethods({RequestMethod.POST})
  public String doCancel() throws ResultException {
    return runCheckingAdmin(() -> {
      checkLicensed();
      clearHelpContentPreview();
      return getRedirectToStart();
    });
  }

  private String runCheckingAdmin(@NotNull FunnelledActionSupport.Action action) throws ResultException {
    checkAdmin();
    return run(action);
  }

  @NotNull
  private HelpContentManager.HelpContent getHelpContentFromParams() {
    String title = StructureUtil.nn(getString(TITLE));
    String content = StructureUtil.nn(getString(CONTENT));
    String contacts = StructureUtil.nn(getString(CONTACTS));
    // Contacts arrive as one comma-separated string, so "a,b" becomes [a, b]; an empty string
    // gives a null list instead of an empty one.
    List<String> contactKeys = contacts.isEmpty() ? null : Arrays.stream(contacts.split(","))
      .collect(Collectors.toList());
    return new HelpContentManager.HelpContent(title, content, contactKeys);
  }

  public boolean isHelpEmpty() {
    return myHelpContent == null;
  }

  public String getTitle() {
    if (myHelpContent == null) return "";
    return StructureUtil.nnv(myHelpContent.title, "");
  }

  public String getContentText() {
    if (myHelpContent == null) return "";
    return StructureUtil.nnv(myHelpContent.content, "");
  }

  @HtmlSafe
  public String getContentHtml() {
    if (myHelpContent == null) return "";
    // Renders the raw content through RenderHelper, unlike getContentText, which returns it
    // unrendered.
    return myRenderHelper.renderAsHTML(myHelpContent.content);
  }

  public List<HelpContentManager.Contact> getContacts() {
    if (myHelpContent == null) return Collections.emptyList();
    return myHelpContent.getContacts(myHelper);
  }

  public String getContactKeys() {
    // Joins the keys with commas, the same form getHelpContentFromParams splits.
    return myHelpContent != null && myHelpContent.contactKeys != null ? String.join(",", myHelpContent.contactKeys) : "";
  }

  public String getContactsJson() {
    // "[]" is returned when there is no content, so the page always gets a JSON array.
    return myHelpContent == null ? "[]" : StructureUtil.toJson(myHelpContent.getContacts(myHelper));
  }

  public RenderHelper getRenderHelper() {
    return myRenderHelper;
  }

  @Override
  protected void doValidation() {
    String title = StructureUtil.nn(getString(TITLE));
    Map<String, String> errors = new HashMap<>();
    if (Util.isBlank(title)) {
      errors.put(TITLE, getText("s.admin.help.noTitle"));
    }
    String content = StructureUtil.nn(getString(CONTENT));
    if (Util.isBlank(content)) {
      errors.put("contentText", getText("s.admin.help.noContent"));
    }
    addErrors(errors);
  }

  private String getRedirectToStart() {
    return getRedirect("StructureHelp!view.jspa");
  }

  @Nullable
  public HelpContentManager.HelpContent getHelpContentPreview() {
    Object obj = ActionContext.getSession().get(STRUCTURE_HELP_PREVIEW);
    // Deserialized from the session on every call, so each caller reads the current session value.
    return obj != null ? StructureUtil.fromJson(obj.toString(), HelpContentManager.HelpContent.class) : null;
  }

  public void saveHelpContentPreview(@NotNull HelpContentManager.HelpContent helpContent) {
    ActionContext.getSession().put(STRUCTURE_HELP_PREVIEW, StructureUtil.toJson(helpContent));
  }

  public void clearHelpContentPreview() {
    ActionContext.getSession().remove(STRUCTURE_HELP_PREVIEW);
  }
}
