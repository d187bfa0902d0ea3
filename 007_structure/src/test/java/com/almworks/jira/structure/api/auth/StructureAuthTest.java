package com.almworks.jira.structure.api.auth;

import com.almworks.jira.structure.api.util.SimpleCallable;
import com.atlassian.jira.user.ApplicationUser;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StructureAuthTest {
  private static ApplicationUser user(String key) {
    return (ApplicationUser) Proxy.newProxyInstance(ApplicationUser.class.getClassLoader(), new Class[]{ApplicationUser.class},
      (proxy, method, args) -> method.getName().equals("getKey") ? key : null);
  }

  @Test
  void sudoNestsAndRestoresTheOuterContextEvenOnException() {
    ApplicationUser alice = user("alice");
    ApplicationUser bob = user("bob");
    StructureAuth.sudo(alice, false, (SimpleCallable<Void>) () -> {
      assertEquals("alice", StructureAuth.getUserKey());
      assertFalse(StructureAuth.isSecurityOverridden());
      AuthContext captured = StructureAuth.currentContext();
      // The inner sudo throws; the test then checks that the outer context came back regardless.
      assertThrows(IllegalStateException.class, () -> StructureAuth.sudo(bob, true, (SimpleCallable<Void>) () -> {
        assertEquals("bob", StructureAuth.getUserKey());
        assertTrue(StructureAuth.isSecurityOverridden());
        // the captured context runs as its own user, whatever the thread's context is now
        assertEquals("alice", captured.sudo((SimpleCallable<String>) StructureAuth::getUserKey));
        throw new IllegalStateException("fail inside");
      }));
      // After the inner failure the thread runs as alice again, with security not overridden.
      assertEquals("alice", StructureAuth.getUserKey());
      assertFalse(StructureAuth.isSecurityOverridden());
      return null;
    });
    // Outside both calls nothing is left overridden.
    assertFalse(StructureAuth.isSecurityOverridden());
  }
}
