/*
 * Supplies a JSON-object attribute describing the generator that created a row. The Loader reads
 * the row's creator id, fetches that row through the RowManager, and takes its GeneratorDriver. It
 * then returns a map with the driver kind under "creator" and the driver's semantic label under
 * "label". A failure at any step gives an undefined value, and the loader opts out of caching.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractSingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.forest.gfs.ExtenderDriver;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.forest.gfs.GrouperDriver;
import com.almworks.jira.structure.forest.gfs.InserterDriver;
import com.almworks.jira.structure.forest.gfs.SubStructureDriver;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Holds information about the <em>direct</em> generator of a row
 */
public class BasicGenerationInfoProvider extends SimpleAttributeProvider {
  public static final AttributeSpec<Map> GENERATOR_TYPE_SPEC =
    new AttributeSpec("basic-generation-info", ValueFormat.JSON_OBJECT);
  private final RowManager myRowManager;

  public BasicGenerationInfoProvider(RowManager rowManager) {
    myRowManager = rowManager;
    registerLoader(new Loader());
  }

  /**
   * The checks run in this order, so a driver that implements several of these types gets the
   * first matching code, with the sub-structure check first; any other driver gets null.
   */
  @Nullable
  private String getDriverType(GeneratorDriver driver) {
    if (driver instanceof SubStructureDriver) {
      return "ssi";
    }
    if (driver instanceof ExtenderDriver) {
      return "extender";
    }
    if (driver instanceof GrouperDriver) {
      return "grouper";
    }
    if (driver instanceof InserterDriver) {
      return "inserter";
    }
    return null;
  }

  private class Loader extends AbstractSingleRowAttributeLoader<Map> {
    public Loader() {
      super(GENERATOR_TYPE_SPEC);
    }

    @Override
    public AttributeValue<Map> loadValue(StructureRow row, SingleRowAttributeContext context) {
      long creatorId = TransientRow.getCreatorId(row);
      // A creator id of zero yields undefined without looking up a row.
      if (creatorId == 0) {
        return AttributeValue.undefined();
      }
      StructureRow creatorRow;
      try {
        // A creator row that cannot be found also gives undefined instead of an error.
        creatorRow = myRowManager.getRow(creatorId);
      } catch (MissingRowException e) {
        return AttributeValue.undefined();
      }
      GeneratorDriver driver = creatorRow.getItem(GeneratorDriver.class);
      if (driver == null) {
        return AttributeValue.undefined();
      }
      // Example: a grouper driver labelled "Status" gives {"creator": "grouper", "label":
      // "Status"}; a driver of no known kind and with no label leaves the map empty, so the value
      // is undefined.
      Map<String, String> map = new HashMap<>(2);
      String type = getDriverType(driver);
      if (type != null) {
        map.put("creator", type);
      }
      String semanticLabel = driver.getSemanticLabel();
      if (semanticLabel != null) {
        map.put("label", semanticLabel);
      }
      if (map.isEmpty()) {
        return AttributeValue.undefined();
      }
      return AttributeValue.of(map);
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      // This loader's values are marked SHOULD_NOT for caching.
      return AttributeCachingStrategy.SHOULD_NOT;
    }
  }
}
