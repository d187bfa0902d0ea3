/*
 * Reads one text value from a stored effect's parameters under this parameter's key. When
 * configured to, it turns a blank value into an error response that names the key.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Response;

import org.apache.commons.lang3.StringUtils;

public class TextParameter extends AbstractParameter<String> {
  /**
   * When true, a null, empty or whitespace-only value is an error rather than a value; the
   * one-argument constructor leaves this false.
   */
  private final boolean myRequireNonEmpty;

  public TextParameter(String key) {
    super(key);
    myRequireNonEmpty = false;
  }

  public TextParameter(String key, boolean requireNonEmpty) {
    super(key);
    myRequireNonEmpty = requireNonEmpty;
  }

  @Override
  public Response<String> resolve(StoredEffect effect) {
    String value = StructureUtil.getSingleParameter(effect.getParameters(), myKey);
    if (myRequireNonEmpty && StringUtils.isBlank(value)) {
      return Response.error("s.ext.effect.error.no-param", myKey);
    }
    return Response.value(value);
  }
}
