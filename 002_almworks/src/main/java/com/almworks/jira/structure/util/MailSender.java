/*
 * Sends templated emails to Jira users. sendMail merges a map of default template parameters with
 * the caller's parameters and submits a system job through the job manager. That job then calls
 * sendMailNow, which renders a subject template and a body template and hands them to Jira's mail
 * service. The defaults are the canonical base URL, a Util instance and the logo image URL.
 * isOutgoingMailAvailable is a static check of Jira's mail settings that callers can run before
 * attempting to send.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.atlassian.jira.mail.MailService;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailSender {
  private static final Logger log = LoggerFactory.getLogger(MailSender.class);
  private final StructureJobManager myJobManager;
  private final MailService myMailService;
  private final VelocityRequestContextFactory myContextFactory;
  private final WebResourceUrlProvider myUrlProvider;

  public MailSender(StructureJobManager jobManager, MailService mailService,
    VelocityRequestContextFactory contextFactory, WebResourceUrlProvider urlProvider)
  {
    myJobManager = jobManager;
    myMailService = mailService;
    myContextFactory = contextFactory;
    myUrlProvider = urlProvider;
  }

  /**
   * Returns false only when sending is disabled or no default SMTP server is defined; if the check
   * itself throws, the error is logged and true is returned.
   */
  public static boolean isOutgoingMailAvailable() {
    try {
      if (MailFactory.getSettings().isSendingDisabled()) return false;
      MailServerManager sm = MailFactory.getServerManager();
      if (sm == null || !sm.isDefaultSMTPMailServerDefined()) return false;
    } catch (Exception | LinkageError e) {
      log.warn("Error checking outgoing mail availability", e);
    }
    return true;
  }

  public void sendMail(final ApplicationUser to, final String template, Map<String, Object> params) {
    // Defaults go in first, so a caller parameter with the same key overrides the default.
    final Map<String, Object> paramsCopy = createDefaultParams();
    paramsCopy.putAll(params);
    try {
      // The mail is sent from the job rather than in this call; the job captures its own map, so
      // adding or removing keys in the caller's map afterwards does not affect the email.
      myJobManager.execute(new SystemStructureJob() {
        @Override
        protected void doJob() {
          sendMailNow(to, template, paramsCopy);
        }
      }, "system");
    } catch (StructureJobException e) {
      // Only a failure to hand the job to the job manager is caught here; errors raised while the
      // job runs are not reported back to the caller.
      log.warn("Couldn't send " + template + " email to " + to + " with params " + params, e);
    }
  }

  public void sendMailNow(ApplicationUser to, String template, Map<String, Object> params) {
    NotificationRecipient recipient = new NotificationRecipient(to);
    // For template T the subject comes from the subject folder and the body from the folder named
    // after the recipient's format, both as T.vm under /templates/structure/email.
    myMailService.sendRenderedMail(to, recipient, getEmailTemplatePath("subject", template),
      getEmailTemplatePath(recipient.getFormat(), template), params);
  }

  private static String getEmailTemplatePath(String kind, String base) {
    return String.format("/templates/structure/email/%s/%s.vm", kind, base);
  }

  private Map<String, Object> createDefaultParams() {
    Map<String, Object> params = new HashMap<>();
    final String baseUrl = myContextFactory.getJiraVelocityRequestContext().getCanonicalBaseUrl();
    params.put("baseUrl", baseUrl);
    params.put("util", Util.INSTANCE);
    params.put("structureLogoUrl", getStructureLogoUrl(baseUrl));
    return params;
  }

  @NotNull
  private String getStructureLogoUrl(final String baseUrl) {
    final String imgUrl = myUrlProvider.getStaticPluginResourceUrl("com.almworks.jira.structure:widget-css",
      "img/", UrlMode.ABSOLUTE);
    // If the image URL starts with the base URL, that prefix is cut off and the result is relative
    // to the base URL; otherwise the full URL is kept.
    return StringUtils.removeStart(imgUrl + "structure-logo-label.png", baseUrl);
  }
}
