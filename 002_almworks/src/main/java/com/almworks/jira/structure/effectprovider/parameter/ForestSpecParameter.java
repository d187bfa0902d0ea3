/*
 * Reads a forest spec stored as JSON under its key, parses it into a RestForestSpec and converts
 * that into a ForestSpec. Unlike most parameters here, an absent or blank value is an error. JSON
 * that fails to parse is also an error, and that error carries the raw JSON text. The description
 * shows only the structure id, or "None" when there is none.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Response;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ForestSpecParameter extends AbstractParameter<ForestSpec> {

  public ForestSpecParameter(String key) {
    super(key);
  }

  @Override
  public Response<ForestSpec> resolve(StoredEffect currentEffect) {
    String fsJson = StructureUtil.getSingleParameter(currentEffect.getParameters(), myKey);
    if (StringUtils.isBlank(fsJson)) {
      return Response.error("s.ext.effect.error.no-param", myKey);
    }
    RestForestSpec fs = StructureUtil.fromJson(fsJson, RestForestSpec.class);
    if (fs == null) {
      return Response.error("s.ext.effect.fs.parse.error", fsJson);
    }

    return Response.value(ForestSpec.fromRest(fs));
  }

  @Override
  public String describeExistingValue(@NotNull ForestSpec value) {
    return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.fs.description", Objects.toString(value.getStructureId(), "None"));
  }
}
