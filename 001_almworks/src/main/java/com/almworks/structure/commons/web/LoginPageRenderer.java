package com.almworks.structure.commons.web;

import com.atlassian.jira.bc.security.login.LoginProperties;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.IOUtil;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders Login page content by velocity macro `gadgetlogin.vm`
 */
public class LoginPageRenderer {
  private final VelocityTemplatingEngine myTemplatingEngine;
  private final LoginService myLoginService;
  private final ApplicationProperties myApplicationProperties;
  private final I18nHelper.BeanFactory myI18nHelperFactory;

  public LoginPageRenderer(VelocityTemplatingEngine templatingEngine, LoginService loginService,
                           ApplicationProperties applicationProperties, I18nHelper.BeanFactory i18nHelperFactory) {
    myTemplatingEngine = templatingEngine;
    myLoginService = loginService;
    myApplicationProperties = applicationProperties;
    myI18nHelperFactory = i18nHelperFactory;
  }

  /**
   * Renders Login page as-is
   *
   * @param actionSupport JiraWebActionSupport, which was rendered with globalpage, login page content to be inserted instead action body
   * @return resulting HTML markup string, which is ready to be inserted into the `globalpage` velocity macro and shown to user
   * @throws IOException if any errors occurs while loading template `gadgetlogin.vm` from .jar.
   */
  public String renderFullLoginPage(@Nullable ApplicationUser loggedInUser, HttpServletRequest request, JiraWebActionSupport actionSupport) throws IOException {
    // Each call builds a new LoginPage, so login state reflects this request.
    LoginPage loginPage = getLoginPage(loggedInUser, request);

    // gadgetlogin.vm template access to two variables: $action and $page, those are accessed by name directly
    Map<String, Object> params = ImmutableMap.of(
      "action", actionSupport,
      "page", loginPage
    );

    // The template is reread from the jar on every render; move caching here if rendering becomes
    // hot.
    String templateFileContent = loadTemplateFile();  // it will not be cached here
    TemplateSource source = TemplateSources.fragment(templateFileContent);

    // Rendered as a fragment from its text rather than by a resource name, so the engine's
    // template lookup path is not involved.
    return myTemplatingEngine.render(source).applying(params).asHtml();
  }

  /**
   * Extract login page data, which is necessary (and enough) for rendering Login page.
   */
  public LoginPage getLoginPage(@Nullable ApplicationUser loggedInUser, @NotNull HttpServletRequest request) {
    // Login properties depend on both the user and the request, such as the method and the failed
    // attempt state.
    LoginProperties properties = myLoginService.getLoginProperties(loggedInUser, request);
    // Messages are localized for the logged-in user, or the default locale for anonymous access.
    I18nHelper i18nHelper = myI18nHelperFactory.getInstance(loggedInUser);
    LoginStrategy loginStrategy = LoginStrategy.getStrategy();
    // Controls whether the page offers a contact-administrators form.
    boolean adminFormOn = myApplicationProperties.getOption("jira.show.contact.administrators.form");
    return new LoginPage(request, properties, loginStrategy, i18nHelper, adminFormOn);
  }

  private String loadTemplateFile() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The resource path must match the jar layout; a missing file fails with NullPointerException
    // in requireNonNull instead of silently rendering empty.
    try (InputStream in = LoginPageRenderer.class.getResourceAsStream("/templates/structure/macro/gadgetlogin.vm")) {
      IOUtil.copy(Objects.requireNonNull(in), out);
      // The template is decoded as UTF-8 regardless of the platform charset.
      return out.toString("UTF-8");
    }
  }
}
