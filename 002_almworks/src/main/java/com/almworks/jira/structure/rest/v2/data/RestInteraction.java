package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.forest.action.InteractionParameter;
import com.almworks.jira.structure.api.forest.action.InteractionParameterValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/**
 * A question to the user that an action raised: the parameter to resend with one of the values.
 * The item fields are filled in by the resource that knows the forest.
 */
@XmlRootElement
public class RestInteraction {
  @XmlElement
  public long row;

  @XmlElement
  public String parameter;

  @XmlElement
  public String message;

  @XmlElement
  public List<RestInteractionValue> values;

  @XmlElement
  public String itemDescription;

  @XmlElement
  public String itemUrl;

  @XmlElement
  public int itemCount;

  /**
   * Copies the parameter's question and values; the item fields stay unset (zero or null) until
   * the resource that knows the forest fills them.
   */
  public static @NotNull RestInteraction fromParameter(@NotNull InteractionParameter parameter) {
    RestInteraction r = new RestInteraction();
    r.row = parameter.getRowId();
    r.parameter = parameter.getParameterId();
    r.message = parameter.getMessage();
    r.values = new ArrayList<>();
    for (InteractionParameterValue value : parameter.getValues()) {
      RestInteractionValue v = new RestInteractionValue();
      v.value = value.getValue();
      v.iconHtml = value.getIconHtml();
      // The value's explanation is sent under the name message.
      v.message = value.getExplanation();
      // Values that are not possible are still listed, marked possible = false.
      v.possible = value.isPossible();
      r.values.add(v);
    }
    return r;
  }

  @XmlRootElement
  public static class RestInteractionValue {
    @XmlElement
    public Object value;

    @XmlElement
    public String iconHtml;

    @XmlElement
    public String message;

    @XmlElement
    public boolean possible;
  }
}
