package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.tempo.TempoAccount;
import com.atlassian.jira.util.I18nHelper;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/**
 * A Tempo account as the pickers show it: id, key, name and its status, the status both as its name and as the text of
 * the user's language.
 */
@XmlRootElement
public class RestTempoAccount {
  @XmlElement
  public int id;

  @XmlElement
  public String key;

  @XmlElement
  public String name;

  @XmlElement
  public String status;

  @XmlElement
  public String statusText;

  @NotNull
  public static RestTempoAccount fromTempoAccount(@NotNull TempoAccount account, @NotNull I18nHelper i18n) {
    RestTempoAccount r = new RestTempoAccount();
    r.id = account.getId();
    r.key = account.getKey();
    r.name = account.getName();
    // A missing status leaves both status fields null; otherwise status holds the enum name and
    // statusText its translation.
    TempoAccount.Status status = account.getStatus();
    if (status != null) {
      r.status = status.name();
      // Translated with the caller's I18nHelper, so the text follows that helper's language.
      r.statusText = i18n.getText(status.getI18nKey());
    }
    return r;
  }
}
