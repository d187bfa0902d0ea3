package com.almworks.jira.client;

import com.almworks.jira.client.license.LicenseInfoModel;
import com.almworks.jira.client.license.LicenseInfoResource;
import com.almworks.jira.client.serverconfig.ScreensConfigResource;
import com.almworks.jira.client.welcome.DownloadLinkContextProvider;
import com.almworks.jira.client.welcome.JIRAClientAdmin;
import com.almworks.jira.client.welcome.WelcomeMessageDecorator;
import com.almworks.jira.client.welcome.WelcomeMessageResource;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeEntity;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.opensymphony.module.propertyset.PropertySet;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import webwork.action.ActionContext;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs C1-C4 through the plug-in's classes, wired as its descriptor says. */
class ClientJobsTest {
  private final ApplicationUser alice = () -> "alice";
  private ApplicationUser current = alice;
  private final JiraAuthenticationContext auth = () -> current;
  private final Map<String, Boolean> aliceProps = new HashMap<>();
  private final PropertySet propertySet = new PropertySet() {
    public boolean getBoolean(String key) { return Boolean.TRUE.equals(aliceProps.get(key)); }
    public void setBoolean(String key, boolean value) { aliceProps.put(key, value); }
  };
  private final InMemoryPluginLicenseManager licenses = new InMemoryPluginLicenseManager();

  private static PluginLicense license(String description, LicenseError error) {
    return new PluginLicense() {
      public String getDescription() { return description; }
      public boolean isValid() { return error == null; }
      public boolean isEvaluation() { return false; }
      public Option<LicenseError> getError() { return error == null ? Option.none() : Option.some(error); }
      public Option<DateTime> getExpiryDate() { return Option.some(new DateTime(2030, 1, 1, 0, 0)); }
      public Option<DateTime> getMaintenanceExpiryDate() { return Option.none(); }
    };
  }

  private static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
      (p, m, a) -> answers.get(m.getName()));
  }

  @Test
  void c1WelcomeBannerShownDismissedAndGone() throws Exception {
    licenses.setLicense(license("Commercial", null));
    List<String> required = new ArrayList<>();
    WelcomeMessageDecorator filter = new WelcomeMessageDecorator(
      () -> () -> key -> { required.add(key); return null; }, auth, user -> propertySet);
    PluginInformation info = new PluginInformation();
    info.setVersion("2.1");
    WelcomeMessageResource resource = new WelcomeMessageResource(auth,
      key -> java.util.ResourceBundle.getBundle("com.almworks.jira.client.Messages").getString(key),
      licenses, key -> WelcomeMessageResource.OWN_PLUGIN_KEY.equals(key) ? () -> info : null, () -> "9.12.0",
      user -> propertySet);
    ServletRequest page = proxy(ServletRequest.class, Collections.emptyMap());

    filter.doFilter(page, null, (rq, rs) -> {});
    assertEquals(List.of("com.almworks.jira.plugin.jiraclient:use-jira-client-message"), required);
    Object message = field(resource.getMessage(false).getEntity(), "myMessage");
    assertEquals("This server works with the desktop client (companion plug-in 2.1, server 9.12.0).", message);

    assertEquals(200, resource.dismiss().getStatus());
    assertNull(field(resource.getMessage(false).getEntity(), "myMessage"));
    required.clear();
    filter.doFilter(page, null, (rq, rs) -> {});
    assertEquals(List.of(), required);

    current = null;
    assertEquals(403, resource.getMessage(false).getStatus());
  }

  @Test
  void c2LicenceInfoIsSignedFromTheLicenceStore() {
    LicenseInfoResource resource = new LicenseInfoResource(licenses);
    LicenseInfoModel none = (LicenseInfoModel) resource.getMessage(1000L).getEntity();
    assertEquals("NO_LICENSE", none.getStatus());
    assertEquals(1000L, none.getTimestamp());

    licenses.setLicense(license("Commercial", LicenseError.EXPIRED));
    LicenseInfoModel expired = (LicenseInfoModel) resource.getMessage(1000L).getEntity();
    assertEquals("EXPIRED", expired.getStatus());
    assertEquals("Commercial", expired.getDecription());
    assertEquals(new DateTime(2030, 1, 1, 0, 0).toDate(), expired.getExpiration());
    assertEquals(44, expired.getSign().length());
    assertNotEquals(none.getSign(), expired.getSign());
    assertNotEquals(expired.getSign(), ((LicenseInfoModel) resource.getMessage(1001L).getEntity()).getSign());
  }

  @Test
  void c3ScreenConfigurationOfTwoProjects() throws Exception {
    Project p1 = () -> 10000L, p2 = () -> 10001L, hidden = () -> 10002L;
    FieldScreen shared = new FieldScreen(1L, "Default Screen", List.of(
      new FieldScreenTab(11L, "Field Tab", 0, List.of(new FieldScreenLayoutItem("summary", 0),
        new FieldScreenLayoutItem("description", 1)))));
    FieldScreen create = new FieldScreen(2L, "Create Screen", List.of(
      new FieldScreenTab(21L, "Field Tab", 0, List.of(new FieldScreenLayoutItem("summary", 0)))));
    IssueTypeScreenScheme s1 = new IssueTypeScreenScheme(List.of(new IssueTypeScreenSchemeEntity(null,
      new FieldScreenScheme(List.of(new FieldScreenSchemeItem(null, shared),
        new FieldScreenSchemeItem(() -> "admin.issue.operations.create", create))))));
    IssueTypeScreenScheme s2 = new IssueTypeScreenScheme(List.of(new IssueTypeScreenSchemeEntity("1",
      new FieldScreenScheme(List.of(new FieldScreenSchemeItem(null, shared))))));
    PermissionManager permissions = (key, project, user) ->
      key.equals(ProjectPermissions.BROWSE_PROJECTS) && user == alice && project != hidden;
    ComponentAccessor.initialiseWorker(new ComponentAccessor.Worker() {
      @SuppressWarnings("unchecked")
      public <T> T getComponent(Class<T> c) {
        return (T) (c == JiraAuthenticationContext.class ? auth : permissions);
      }
    });
    ScreensConfigResource resource = new ScreensConfigResource(() -> List.of(p1, p2, hidden),
      project -> project == p1 ? s1 : s2);

    Object root = resource.getMessage(Collections.emptySet()).getEntity();
    List<?> configs = (List<?>) field(root, "myConfig");
    assertEquals(2, configs.size());
    assertEquals(10000L, field(configs.get(0), "myId"));
    Object type = ((List<?>) field(configs.get(0), "myTypes")).get(0);
    assertEquals("", field(type, "myId"));
    List<?> items = (List<?>) field(type, "myItems");
    assertEquals(Arrays.asList(1L, 2L), Arrays.asList(field(items.get(0), "myScreenId"), field(items.get(1), "myScreenId")));
    assertEquals(Arrays.asList("", "admin.issue.operations.create"),
      Arrays.asList(field(items.get(0), "myOperation"), field(items.get(1), "myOperation")));
    assertEquals(2, ((List<?>) field(root, "myScreens")).size());

    Object second = resource.getMessage(new HashSet<>(List.of(10001L, 10002L))).getEntity();
    assertEquals(1, ((List<?>) field(second, "myConfig")).size());
    assertEquals(1, ((List<?>) field(second, "myScreens")).size());
    assertEquals(400, resource.getMessage(Collections.singleton(10002L)).getStatus());
  }

  @Test
  void c4AdminPageForAnAdminAndARedirectForOthers() throws Exception {
    String[] remote = {"admin"};
    UserManager users = proxy(UserManager.class, Map.of("getRemoteUsername", "admin", "isAdmin", true, "isSystemAdmin", false));
    UserManager others = proxy(UserManager.class, Map.of("getRemoteUsername", "bob", "isAdmin", false, "isSystemAdmin", false));
    ApplicationProperties app = proxy(ApplicationProperties.class, Map.of("getBaseUrl", "http://localhost:2990", "getVersion", "9.12.0"));
    String[] redirected = {null};
    ActionContext.setRequest(proxy(HttpServletRequest.class, Map.of("getRequestURI", "/jira/secure/JIRAClientAdmin.jspa",
      "getContextPath", "/jira", "getLocale", java.util.Locale.ROOT)));
    ActionContext.setResponse((HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
        if (m.getName().equals("sendRedirect")) redirected[0] = (String) a[0];
        return null;
      }));
    try {
      JIRAClientAdmin page = new JIRAClientAdmin(licenses, users, uri -> URI.create("/login.jsp?os_destination=" + uri), app);
      assertEquals("success", page.execute());
      assertEquals("No licence.", page.getLicenseMessage());
      assertFalse(page.isLicenseOk());
      licenses.setLicense(license("Commercial", null));
      assertEquals("Licensed: Commercial", page.getLicenseMessage());

      JIRAClientAdmin other = new JIRAClientAdmin(licenses, others, uri -> URI.create("/login.jsp?os_destination=" + uri), app);
      assertEquals("none", other.execute());
      assertEquals("/login.jsp?os_destination=/secure/JIRAClientAdmin.jspa", redirected[0]);
    } finally {
      ActionContext.setRequest(null);
      ActionContext.setResponse(null);
    }

    PluginInformation info = new PluginInformation();
    info.setVersion("2.1 beta");
    Map<String, Object> panel = new DownloadLinkContextProvider(key -> () -> info, () -> "9.12.0").getContextMap(Map.of());
    assertEquals(Map.of("jcpl", "2.1+beta", "jira", "9.12.0"), panel);

    IsJiraVersionEarlier earlier = new IsJiraVersionEarlier(app);
    earlier.init(Map.of("majorVersion", "9", "minorVersion", "13"));
    assertTrue(earlier.shouldDisplay(Map.of()));
    earlier.init(Map.of("majorVersion", "9", "minorVersion", "12"));
    assertFalse(earlier.shouldDisplay(Map.of()));
  }
}
