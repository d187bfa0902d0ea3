/*
 * Supplies the summary, description and URL text attributes for the item types that rows can show.
 * Most summaries come from a generic loader that applies a mapping function to the item. Folder
 * and sprint summaries are built by inner loaders that call this provider's helper and GreenHopper
 * integration at load time. The constructor therefore stores those fields before it registers
 * anything. Summary loaders and URL loaders are each grouped into one composite per attribute
 * spec.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api2g.attribute.SimpleAttributeProvider;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.attribute.loader.ItemClassAttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.LaAttributeLoader;
import com.almworks.jira.structure.api2g.folder.Folder;
import com.almworks.jira.structure.api2g.generator.GeneratorManager;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.services.gh.Sprint;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureFunc;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.entity.WithKey;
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
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.NamedWithDescription;

import org.jetbrains.annotations.NotNull;

public class MainProvider extends SimpleAttributeProvider {
  /**
   * Serves description HTML for project and version items that are NamedWithDescription, returning
   * the item's description as given, with no encoding here.
   */
  private static final AttributeLoader<String> NAMED_DESCRIPTION_LOADER = new ItemClassAttributeLoader<NamedWithDescription, String>(CoreAttributeSpecs.DESCRIPTION_HTML, NamedWithDescription.class,
    "com.almworks.jira.structure:type-project", "com.almworks.jira.structure:type-version") {
    @Override
    protected AttributeValue<String> getValue(NamedWithDescription item, Context context) {
      return AttributeValue.of(item.getDescription());
    }
  };

  /**
   * Builds a browse URL for issue and project items from the request's base URL and the
   * HTML-encoded key; for example, base "<base>" and key "ABC-1" give "<base>/browse/ABC-1".
   */
  private static final AttributeLoader<String> KEY_URL_LOADER = new ItemClassAttributeLoader<WithKey, String>(CoreAttributeSpecs.URL_TEXT, WithKey.class,
    "com.almworks.jira.structure:type-issue", "com.almworks.jira.structure:type-project") {
    @Override
    protected AttributeValue<String> getValue(WithKey item, Context context) {
      //noinspection HardcodedFileSeparator
      return AttributeValue.of(String.format("%s/browse/%s", context.getBaseUrl(), Util.htmlEncode(item.getKey())));
    }
  };

  /**
   * Builds a profile URL for user items, passing the HTML-encoded username as the name parameter.
   */
  private static final AttributeLoader<String> USER_URL_LOADER = new ItemClassAttributeLoader<ApplicationUser, String>(CoreAttributeSpecs.URL_TEXT, ApplicationUser.class,
    "com.almworks.jira.structure:type-user") {
    @Override
    protected AttributeValue<String> getValue(ApplicationUser item, Context context) {
      //noinspection HardcodedFileSeparator
      return AttributeValue.of(String.format("%s/secure/ViewProfile.jspa?name=%s", context.getBaseUrl(), Util.htmlEncode(item.getUsername())));
    }
  };

  private final StructurePluginHelper myHelper;
  private final GeneratorManager myGeneratorManager;
  private final GreenHopperIntegration myIntegration;

  /**
   * The fields are assigned first because the inner folder and sprint loaders created below read
   * them through the enclosing instance.
   */
  public MainProvider(StructurePluginHelper helper, GeneratorManager generatorManager, GreenHopperIntegration integration) {
    myHelper = helper;
    myGeneratorManager = generatorManager;
    myIntegration = integration;
    // Each listed loader covers a different item-type string under the same SUMMARY_TEXT spec.
    // Several share one name function: version and component use PROJECTCONSTANT_NAME; status,
    // resolution and priority use ISSUECONSTANT_NAME.
    registerCompositeLoader(CoreAttributeSpecs.SUMMARY_TEXT,
      createSummaryLoader("com.almworks.jira.structure:type-issue", Issue.class, JiraFunc.ISSUE_SUMMARY),
      createSummaryLoader("com.almworks.jira.structure:type-project", Project.class, JiraFunc.PROJECT_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-version", Version.class, JiraFunc.PROJECTCONSTANT_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-label", Label.class, JiraFunc.LABEL_LABEL),
      createSummaryLoader("com.almworks.jira.structure:type-user", ApplicationUser.class, JiraFunc.APPLICATION_USER_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-status", Status.class, JiraFunc.ISSUECONSTANT_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-resolution", Resolution.class, JiraFunc.ISSUECONSTANT_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-issuetype", IssueType.class, JiraFunc.ISSUETYPE_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-priority", Priority.class, JiraFunc.ISSUECONSTANT_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-project-component", ProjectComponent.class, JiraFunc.PROJECTCONSTANT_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-cf-option", Option.class, JiraFunc.OPTION_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-group", Group.class, JiraFunc.GROUP_NAME),
      createSummaryLoader("com.almworks.jira.structure:type-structure", Structure.class, StructureFunc.STRUCTURE_NAME),
      new FolderSummaryLoader(),
      new SprintSummaryLoader()
    );
    registerLoader(NAMED_DESCRIPTION_LOADER);
    // The generator summary is registered as a separate loader built from the generator manager,
    // not as part of the summary composite above.
    registerLoader(new GeneratorSummaryLoader(myGeneratorManager));
    // URL text has two sources: key-based URLs for issues and projects, and profile URLs for
    // users.
    registerCompositeLoader(CoreAttributeSpecs.URL_TEXT, KEY_URL_LOADER, USER_URL_LOADER);
  }

  /**
   * A non-static inner class, so it can reach myHelper for translation.
   */
  private class FolderSummaryLoader extends ItemTypeAttributeLoader<String> {
    public FolderSummaryLoader() {
      super(CoreAttributeSpecs.SUMMARY_TEXT, "com.almworks.jira.structure:type-folder");
    }

    @NotNull
    @Override
    public AttributeValue<String> getItemValue(@NotNull StructureRow row, @NotNull Context context) {
      // A missing folder, or an id that is neither a string nor a long, gives undefined. A folder
      // with a string id has its name treated as an i18n key and translated. A folder with a long
      // id shows its stored name unchanged.
      Folder folder = row.getItem(Folder.class);
      if (folder != null) {
        if (row.getItemId().isStringId())
          return AttributeValue.of(myHelper.getI18nHelper().getText(folder.getName()));
        else if (row.getItemId().isLongId())
          return AttributeValue.of(folder.getName());
      }
      return AttributeValue.undefined();
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      // i18n needs to be adjusted for each request anyway
      return AttributeCachingStrategy.MUST_NOT;
    }
  }

  /**
   * Starts from the sprint name, optionally wraps it with the board name, then wraps the result in
   * a state-specific message.
   */
  private class SprintSummaryLoader extends ItemClassAttributeLoader<Sprint, String> {
    public SprintSummaryLoader() {
      super(CoreAttributeSpecs.SUMMARY_TEXT, Sprint.class, "com.almworks.jira.structure:type-sprint");
    }

    @Override
    protected AttributeValue<String> getValue(@NotNull Sprint item, Context context) {
      // The translated texts depend on the I18nHelper in use, so each message key below takes the
      // current name as an argument and returns new text.
      I18nHelper i18n = myHelper.getI18n();
      String name = item.getName();

      // The board name is looked up as the directory user from StructureAuth; if no name comes
      // back, the plain sprint name is kept.
      if (item.getRapidViewId() != null) {
        String boardName = myIntegration.getRapidViewName(StructureAuth.getDirectoryUser(), item.getRapidViewId());
        if (boardName != null)
          name = i18n.getText("s.ext.it.sprint.summary.name-board", name, boardName);
      }

      // Each listed state wraps the current name in its own message. For example, "S1" on board
      // "B" yields the name-board text, and that text is then passed to the active message.
      switch (item.getState()) {
      case ACTIVE:
        name = i18n.getText("s.ext.it.sprint.summary.active", name);
        break;
      case FUTURE:
        name = i18n.getText("s.ext.it.sprint.summary.future", name);
        break;
      case CLOSED:
        name = i18n.getText("s.ext.it.sprint.summary.closed", name);
        break;
      }
      return AttributeValue.of(name);
    }
  }

  /**
   * The shared type parameter T ties the item class to the function's input, so the compiler
   * checks that each function in the constructor accepts its item class.
   */
  private static <T> AttributeLoader<String> createSummaryLoader(String itemType, Class<T> itemClass, La<? super T, String> la) {
    return new LaAttributeLoader<T, String>(CoreAttributeSpecs.SUMMARY_TEXT, itemClass, la, itemType);
  }
}
