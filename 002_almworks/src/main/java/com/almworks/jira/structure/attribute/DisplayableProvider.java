/*
 * Supplies the displayable-text attribute, a short localized label for an item, by registering one
 * composite loader that holds one loader per item type. Issues and folders have their own loaders.
 * Every other supported type goes through LaI18nLoader, which builds an i18n key from a short type
 * word and fills it with a name taken from the item. All loaders share the plugin helper for the
 * i18n lookup, and the loaders built on AbstractDisplayableLoader declare the MUST_NOT caching
 * strategy.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.agile.Sprint;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.forest.gfs.GeneratorDriver;
import com.almworks.jira.structure.util.StructureFunc;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DisplayableProvider extends SimpleAttributeProvider {
  /**
   * Plugin helper whose i18n text lookup every inner loader uses; the loaders are non-static inner
   * classes, so they read it directly.
   */
  private final StructurePluginHelper myHelper;

  public DisplayableProvider(StructurePluginHelper helper) {
    myHelper = helper;
    // Each LaI18nLoader line pairs an item class, the item type key, the word that goes into the
    // i18n key and the function that takes the display name from the item. The generator and
    // loop-marker entries take their text from La.stringValue() rather than from a type-specific
    // name function.
    registerCompositeLoader(CoreAttributeSpecs.DISPLAYABLE_TEXT,
      new IssueDisplayableLoader(),
      new FolderDisplayableLoader(),
      new LaI18nLoader<>(Project.class, "com.almworks.jira.structure:type-project", "project", JiraFunc.PROJECT_NAME),
      new LaI18nLoader<>(ProjectComponent.class, "com.almworks.jira.structure:type-project-component", "component", JiraFunc.PROJECTCONSTANT_NAME),
      new LaI18nLoader<>(Version.class, "com.almworks.jira.structure:type-version", "version", JiraFunc.PROJECTCONSTANT_NAME),
      new LaI18nLoader<>(IssueType.class, "com.almworks.jira.structure:type-issuetype", "issuetype", JiraFunc.ISSUETYPE_NAME),
      new LaI18nLoader<>(Status.class, "com.almworks.jira.structure:type-status", "status", JiraFunc.ISSUECONSTANT_NAME),
      new LaI18nLoader<>(Resolution.class, "com.almworks.jira.structure:type-resolution", "resolution", JiraFunc.ISSUECONSTANT_NAME),
      new LaI18nLoader<>(Priority.class, "com.almworks.jira.structure:type-priority", "priority", JiraFunc.ISSUECONSTANT_NAME),
      new LaI18nLoader<>(ApplicationUser.class, "com.almworks.jira.structure:type-user", "user", JiraFunc.APPLICATION_USER_NAME),
      new LaI18nLoader<>(Group.class, "com.almworks.jira.structure:type-group", "group", JiraFunc.GROUP_NAME),
      new LaI18nLoader<>(Label.class, "com.almworks.jira.structure:type-label", "label", JiraFunc.LABEL_LABEL),
      new LaI18nLoader<>(Option.class, "com.almworks.jira.structure:type-cf-option", "cfoption", JiraFunc.OPTION_NAME),
      new LaI18nLoader<>(Structure.class, "com.almworks.jira.structure:type-structure", "structure", StructureFunc.STRUCTURE_NAME),
      new LaI18nLoader<>(GeneratorDriver.class, "com.almworks.jira.structure:type-generator", "generator", La.stringValue()),
      new LaI18nLoader<>(Object.class, "com.almworks.jira.structure:type-loop-marker", "loopmarker", La.stringValue()),
      new LaI18nLoader<>(Sprint.class, "com.almworks.jira.structure:type-sprint", "sprint", La.adapt(Sprint::getName))
    );
  }

  /**
   * Base for the loaders that match both an item class and an item type; all of them write
   * DISPLAYABLE_TEXT as a String.
   */
  private abstract class AbstractDisplayableLoader<T> extends ItemClassAttributeLoader<T, String> {
    public AbstractDisplayableLoader(Class<T> itemClass, String itemType) {
      super(CoreAttributeSpecs.DISPLAYABLE_TEXT, itemClass, itemType);
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      // Every subclass inherits MUST_NOT. FolderDisplayableLoader does not extend this class, so
      // it does not get this strategy from here.
      return AttributeCachingStrategy.MUST_NOT;
    }
  }

  private class LaI18nLoader<T> extends AbstractDisplayableLoader<T> {
    private final String myI18nKey;
    private final La<? super T, String> myLa;

    public LaI18nLoader(Class<T> itemClass, String itemType, String i18nKey, La<? super T, String> la) {
      super(itemClass, itemType);
      // The key is built once per loader. For example, the word "project" gives
      // "s.ext.it.project.displayable".
      myI18nKey = "s.ext.it." + i18nKey + ".displayable";
      myLa = la;
    }

    protected AttributeValue<String> getValue(@NotNull T item, @NotNull ItemAttributeContext context) {
      // The name from myLa becomes the single argument of the i18n message, so the localized
      // pattern decides where the name sits in the label.
      return AttributeValue.of(myHelper.getI18n().getText(myI18nKey, myLa.la(item)));
    }
  }

  private class IssueDisplayableLoader extends AbstractDisplayableLoader<Issue> {
    public IssueDisplayableLoader() {
      super(Issue.class, "com.almworks.jira.structure:type-issue");
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull Issue issue, @NotNull ItemAttributeContext context) {
      // commons-lang cuts a summary longer than 30 characters to 27 characters plus "...". Shorter
      // summaries pass through unchanged.
      String summary = StringUtils.abbreviate(issue.getSummary(), 30);
      // A keyed issue gets the issue message with text such as "PROJ-7 (Fix login)". An issue with
      // no key uses the separate new-issue message with only the summary in parentheses.
      if (issue.getKey() != null) {
        return AttributeValue.of(myHelper.getI18n().getText("s.ext.it.issue.displayable",
          String.format("%s (%s)", issue.getKey(), summary)));
      } else {
        return AttributeValue.of(myHelper.getI18n().getText("s.ext.it.new-issue.displayable",
          String.format("(%s)", summary)));
      }
    }
  }

  /**
   * Folders are read through the item id as well as the item, because folder names are read
   * differently depending on the id kind.
   */
  private class FolderDisplayableLoader extends ItemTypeAttributeLoader<String> {
    public FolderDisplayableLoader() {
      super(CoreAttributeSpecs.DISPLAYABLE_TEXT, "com.almworks.jira.structure:type-folder");
    }

    @Override
    public AttributeValue<String> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      // The folder object is taken from the context, not looked up by id. Without it the value is
      // undefined rather than an empty label.
      Folder folder = context.getItem(Folder.class);
      if (folder != null) {
        String name = null;
        // The id kind decides how the stored name is read: string ids translate it as an i18n key,
        // and long ids use it verbatim. Any other id kind leaves the name null before the final
        // formatting.
        if (itemId.isStringId()) {
          // folders with a string id carry an i18n key as their name
          name = myHelper.getI18n().getText(folder.getName());
        } else if (itemId.isLongId()) {
          name = folder.getName();
        }

        return AttributeValue.of(myHelper.getI18n().getText("s.ext.it.folder.displayable", name));
      }

      return AttributeValue.undefined();
    }
  }
}
