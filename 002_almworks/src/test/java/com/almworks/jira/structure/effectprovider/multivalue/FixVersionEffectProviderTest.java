package com.almworks.jira.structure.effectprovider.multivalue;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.effect.EffectResponse;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.GenericItemFieldEffectProvider;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Moving an issue between fix versions: the change is worked out from the issue's versions, and a
 * version of another project is refused before the issue is touched.
 */
class FixVersionEffectProviderTest {
  @SuppressWarnings("unchecked")
  private static <T> T stub(Class<T> type, Map<String, Object> answers) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "hashCode": return System.identityHashCode(proxy);
        case "equals": return proxy == args[0];
        case "toString": return type.getSimpleName() + answers.get("getId");
        default: return answers.get(method.getName());
      }
    });
  }

  private static Version version(long id, long projectId) {
    Map<String, Object> answers = new HashMap<>();
    answers.put("getId", id);
    answers.put("getName", "v" + id);
    answers.put("getProjectId", projectId);
    answers.put("isArchived", false);
    return stub(Version.class, answers);
  }

  @Test
  void moveIsResolvedAgainstTheIssuesVersions() {
    Version v1 = version(1, 10);
    Version v2 = version(2, 10);
    Version other = version(3, 20);
    Map<String, Object> issueAnswers = new HashMap<>();
    issueAnswers.put("getId", 100L);
    issueAnswers.put("getKey", "P-1");
    issueAnswers.put("getProjectId", 10L);
    issueAnswers.put("getFixVersions", Arrays.asList(v1, v2));
    Issue issue = stub(Issue.class, issueAnswers);
    ItemResolver resolver = stub(ItemResolver.class, Map.of("resolveItem", issue));
    Map<String, Object> versions = new HashMap<>();
    VersionManager versionManager = (VersionManager) Proxy.newProxyInstance(VersionManager.class.getClassLoader(),
      new Class<?>[]{VersionManager.class}, (proxy, method, args) -> versions.get(String.valueOf(args[0])));
    versions.put("1", v1);
    versions.put("2", v2);
    versions.put("3", other);
    EffectProviderHelper helper = new EffectProviderHelper(resolver, stub(IssueService.class, Map.of()),
      stub(FieldManager.class, Map.of()), stub(CustomFieldManager.class, Map.of()));
    FixVersionEffectProvider provider = new FixVersionEffectProvider(helper, versionManager);

    // taking v2 out and putting it back leaves the field as it is
    EffectResponse same = provider.resolve(FixVersionEffectProvider.moveEffect(issue, v2, v2));
    assertTrue(same.isEmpty(), same.toString());

    // a version of another project cannot be set
    EffectResponse foreign = provider.resolve(FixVersionEffectProvider.moveEffect(issue, v1, other));
    assertTrue(foreign.isError(), foreign.toString());
    assertEquals("s.ext.gen.grouper.issuefield.block.version-project", foreign.getError().getI18nKey());
    assertEquals("+v3", foreign.getDescription().getArguments()[1].toString().split(", ")[1]);

    // an id that is no version is refused
    EffectResponse unknown = provider.resolve(FixVersionEffectProvider.moveEffect(issue, null, version(9, 10)));
    assertTrue(unknown.isError(), unknown.toString());
    assertEquals("s.ext.gen.grouper.issuefield.block.no-version", unknown.getError().getI18nKey());
  }

  @Test
  void memoFieldEffectWithoutItemIsAnError() {
    // a memo field effect whose memo parameter is missing: its error, described with the memo keys
    GenericItemFieldEffectProvider provider = new GenericItemFieldEffectProvider(stub(StructurePluginHelper.class, Map.of()),
      stub(StructureFieldManager.class, Map.of()), null, null, null, null);
    EffectResponse response = provider.resolve(StoredEffect.builder("com.almworks.jira.structure:memo-field-effect-provider")
      .setParameter("field", "summary").setParameter("value", "x").build());
    assertTrue(response.isError(), response.toString());
    assertEquals("s.ext.effect.generic.field.error.no-value", response.getError().getI18nKey());
    assertEquals("s.ext.effect.+memo+.field.set.description", response.getDescription().getI18nKey());
  }
}
