package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.action.Interaction;
import com.almworks.jira.structure.api.forest.action.InteractionParameter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/**
 * Why an update stopped: either an error, or questions (interactions) the user has to answer
 * before the update is sent again.
 */
@XmlRootElement
public class RestUpdateError {
  @XmlElement
  public RestError error;

  @XmlElement
  public List<RestInteraction> interactions;

  /**
   * Only error is set and interactions stays null, so a client tells the two cases apart by which
   * field is present.
   */
  public static @NotNull RestUpdateError error(@NotNull StructureException exception) {
    RestError e = new RestError();
    // The row the exception points at, carried to the client.
    e.row = exception.getRow();
    // The localized message, the text shown to the user.
    e.message = exception.getLocalizedMessage();
    RestUpdateError r = new RestUpdateError();
    r.error = e;
    return r;
  }

  /**
   * One RestInteraction per parameter, in order; error stays null.
   */
  public static @NotNull RestUpdateError interaction(@NotNull Interaction interaction) {
    RestUpdateError r = new RestUpdateError();
    r.interactions = new ArrayList<>();
    for (InteractionParameter parameter : interaction.getParameters()) {
      r.interactions.add(RestInteraction.fromParameter(parameter));
    }
    return r;
  }

  @XmlRootElement
  public static class RestError {
    @XmlElement
    public long row;

    @XmlElement
    public String message;

    @XmlElement
    public String itemDescription;

    @XmlElement
    public String itemUrl;

    @XmlElement
    public int itemCount;
  }
}
