package com.almworks.jira.structure.sync;

import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.MailSender;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the owners of two synchronizer instances found in a cycle (mail template "sync-cycle").
 */
class SyncCycleMails {
  private static final Logger log = LoggerFactory.getLogger(SyncCycleMails.class);

  private final StructureStatisticsManager myStatisticsManager;
  private final MailSender myMailSender;
  private final UserManager myUserManager;

  SyncCycleMails(StructureStatisticsManager statisticsManager, MailSender mailSender, UserUtil userUtil,
    UserManager userManager)
  {
    myStatisticsManager = statisticsManager;
    myMailSender = mailSender;
    myUserManager = userManager;
  }

  void sendMails(SyncInstance instance1, SyncInstance instance2, Structure structure1, Structure structure2,
    boolean stopEnabled, int maxAutosyncs)
  {
    Map<String, Object> params = new HashMap<>();
    // If either instance's parameters cannot be added, no mail goes to anyone.
    if (!SyncMails.addInstanceParams(instance1, structure1, "instance1", "description1", "details1", "owner1",
      "structure1", params)) return;
    if (!SyncMails.addInstanceParams(instance2, structure2, "instance2", "description2", "details2", "owner2",
      "structure2", params)) return;
    params.put("stopped", stopEnabled);
    params.put("maxAutosyncs", maxAutosyncs);
    // Both owners get the same parameters; an owner of both instances gets one mail.
    send(instance1.getUserKey(), params);
    if (!instance1.getUserKey().equals(instance2.getUserKey())) send(instance2.getUserKey(), params);
  }

  private void send(String userKey, Map<String, Object> params) {
    ApplicationUser owner = myUserManager.getUserByKey(userKey);
    if (owner == null || !owner.isActive()) {
      log.warn("User '" + userKey + "' is not found or inactive, cannot send synchronizer cycle e-mail");
      return;
    }
    // Counted only for mails handed to the sender.
    myStatisticsManager.addTotalCountAsync("sync.cycle.mail");
    myMailSender.sendMail(owner, "sync-cycle", params);
  }
}
