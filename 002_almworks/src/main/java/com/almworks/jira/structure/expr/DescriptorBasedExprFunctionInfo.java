package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.extension.ExprFunctionDescriptor;
import com.atlassian.jira.util.I18nHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Description of a function that another plug-in adds: its name and documentation link from the module, its
 * description from the module's name.
 */
public class DescriptorBasedExprFunctionInfo implements ExprFunctionInfo {
  private final ExprFunctionDescriptor myDescriptor;

  public DescriptorBasedExprFunctionInfo(ExprFunctionDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  @NotNull
  @Override
  public String getName() {
    return myDescriptor.getFunctionName();
  }

  @Nullable
  @Override
  public String getDescription(I18nHelper i18n) {
    // The helper is not used: the module's name is returned as the module gives it, untranslated.
    return myDescriptor.getName();
  }

  @Nullable
  @Override
  public String getDocumentationUrl() {
    return myDescriptor.getDocumentationUrl();
  }

  @Override
  public boolean isHidden() {
    // Functions that other plug-ins add are always offered in the editor.
    return false;
  }
}
