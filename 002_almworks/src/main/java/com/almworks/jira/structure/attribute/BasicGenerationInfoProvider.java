/*
 * Computes, for a row made by a generator, a JSON object that describes that generator: its kind
 * under "creator" and its semantic label under "label". The loader reads the creator id carried by
 * the row, fetches that row through the row manager and takes its GeneratorDriver item. A break
 * anywhere in that chain yields an undefined value. The loader declares that its values must not
 * be cached.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.SimpleAttributeProvider;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.api2g.attribute.loader.AbstractForestIndependentAttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.v2.MissingRowException;
import com.almworks.jira.structure.services.generator.ExtenderDriver;
import com.almworks.jira.structure.services.generator.GeneratorDriver;
import com.almworks.jira.structure.services.generator.GrouperDriver;
import com.almworks.jira.structure.services.generator.InserterDriver;
import com.almworks.jira.structure.services.generator.SubStructureDriver;
import com.almworks.jira.structure.services2g.row.TransientRow;

import java.util.HashMap;
import java.util.Map;

/*
* Provides the type and semantic label of the generator that created a row.
* */
public class BasicGenerationInfoProvider extends SimpleAttributeProvider {

  /**
   * The value is a map with at most two string keys, "creator" and "label".
   */
  public static final AttributeSpec<Map> GENERATOR_TYPE_SPEC =
    new AttributeSpec<Map>("basic-generation-info", ValueFormat.JSON_OBJECT);

  private final RowManager myRowManager;

  public BasicGenerationInfoProvider(RowManager rowManager) {
    myRowManager = rowManager;
    registerLoader(new Loader());
  }

  private class Loader extends AbstractForestIndependentAttributeLoader<Map> {
    public Loader() {
      super(GENERATOR_TYPE_SPEC);
    }

    @Override
    public AttributeValue<Map> loadValue(StructureRow row, Context context) {
      long creatorId = TransientRow.getCreatorId(row);
      // A creator id of zero means no generator produced this row, so there is nothing to report.
      if (creatorId == 0) {
        return AttributeValue.undefined();
      }

      StructureRow creatorRow;
      try {
        creatorRow = myRowManager.getRow(creatorId);
      } catch (MissingRowException e) {
        return AttributeValue.undefined();
      }

      GeneratorDriver driver = creatorRow.getItem(GeneratorDriver.class);
      if (driver == null)
        return AttributeValue.undefined();

      Map<String, String> map = new HashMap<String, String>(2);
      String type = getDriverType(driver);
      if (type != null)
        map.put("creator", type);
      String semanticLabel = driver.getSemanticLabel();
      if (semanticLabel != null)
        map.put("label", semanticLabel);
      // Returns undefined rather than an empty object when the driver is of an unrecognised kind
      // and has no label.
      if(map.isEmpty()) {
        return AttributeValue.undefined();
      }
      return AttributeValue.of(map);
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return AttributeCachingStrategy.MUST_NOT;
    }
  }

  private String getDriverType(GeneratorDriver driver) {
    // The checks run in this order, so a driver that is an instance of more than one of these
    // types gets the first matching name. Any other driver kind gives null, and "creator" is then
    // left out of the map.
    if (driver instanceof SubStructureDriver)
      return "ssi";
    if (driver instanceof ExtenderDriver)
      return "extender";
    if (driver instanceof GrouperDriver)
      return "grouper";
    if (driver instanceof InserterDriver)
      return "inserter";
    return null;
  }
}
