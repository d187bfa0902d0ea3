package com.almworks.jira.structure.structure;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.ForestChange;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.cluster.ClusterAction;
import com.almworks.jira.structure.cluster.StructureMessagingService;
import com.almworks.jira.structure.structure2x.Structure2xArrayForest;
import com.almworks.jira.structure.util.FormatHelper;
import com.atlassian.fugue.Effect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** What the structure storage writes is read back the same; bad text is refused, not misread. */
class StorageFormatsTest {
  @Test
  void forestAndChangesRoundTrip() throws IOException {
    Forest forest = new ArrayForest(LongArray.create(10, 11, 12, 20), IntArray.create(0, 1, 2, 0));
    Forest read = Encoder.decodeForest(Encoder.encodeForest(forest));
    assertEquals(forest.getRows(), read.getRows());
    assertEquals(forest.getDepths(), read.getDepths());
    assertEquals(0, Encoder.decodeForest(Encoder.encodeForest(new ArrayForest())).size());

    for (ForestChange change : Arrays.asList(ForestChange.add(10, 0, forest), ForestChange.move(0, 20, LongArray.create(11)),
      ForestChange.remove(LongArray.create(12, 20)), ForestChange.reorder(0, LongArray.create(20, 10))))
    {
      String text = Encoder.encodeForestChange(change);
      assertEquals(text, Encoder.encodeForestChange(Encoder.decodeForestChange(text)));
    }
    assertThrows(IOException.class, () -> Encoder.decodeForestChange("move;1;x;2"));
    assertThrows(IOException.class, () -> Encoder.decodeForest("10:0,11"));
  }

  @Test
  void permissionsColumnRoundTrip() throws Exception {
    List<PermissionRule> rules = Arrays.asList(
      new PermissionRule.SetLevel(new PermissionSubject.JiraGroup("developers"), PermissionLevel.EDIT),
      new PermissionRule.ApplyStructure(7L));
    V2StructurePermissions read = V2StructurePermissions.decode(V2StructurePermissions.encodePermissionsPre60(rules, true));
    assertEquals(rules, read.permissions);
    assertTrue(read.editRequiresParentIssuePermission);
    assertTrue(V2StructurePermissions.decode(null).permissions.isEmpty());
  }

  @Test
  void clusterActionRunsHereAndOnMessagesOfItsNameOnly() {
    List<String> sent = new ArrayList<>();
    List<Effect<String>> listeners = new ArrayList<>();
    StructureMessagingService messaging = new StructureMessagingService() {
      public void addListener(@NotNull Effect<String> listener) { listeners.add(listener); }
      public void removeListener(@NotNull Effect<String> listener) { listeners.remove(listener); }
      public void sendRemote(@NotNull String message) { sent.add(message); }
    };
    List<String> runs = new ArrayList<>();
    ClusterAction action = new ClusterAction(messaging, "clearUser", (java.util.function.Consumer<String>) runs::add);
    action.execute("bob");
    assertEquals(Arrays.asList("clearUser:bob"), sent);
    listeners.forEach(l -> l.apply("clearUserCaches:alice"));
    listeners.forEach(l -> l.apply("clearUser:alice"));
    listeners.forEach(l -> l.apply("clearUser"));
    assertEquals(Arrays.asList("bob", "alice", null), runs);
  }

  @Test
  void forestWithBitmapDepthsIsNotReadAsTheCompactFormat() {
    Structure2xArrayForest forest = new Structure2xArrayForest(LongArray.create(10, 20), IntArray.create(0, 1), true);
    assertNull(com.almworks.jira.structure.util.HierarchyStreamingUtils.loadForest(new ByteArrayInputStream(
      com.almworks.jira.structure.util.HierarchyStreamingUtils.forestToBytesV3OptimizedDepths(forest)), false));
    assertNull(com.almworks.jira.structure.structure2x.HierarchyStreamingUtils.loadForest(new ByteArrayInputStream(
      com.almworks.jira.structure.structure2x.HierarchyStreamingUtils.forestToBytesV3OptimizedDepths(forest)), false));
  }

  @Test
  void calendarDuration() {
    long minute = 60_000L;
    assertEquals("1d 2h 5m", FormatHelper.formatDurationAsCalendarTime((24 * 60 + 125) * minute));
    assertEquals("3h", FormatHelper.formatDurationAsCalendarTime(180 * minute));
    assertEquals("0m", FormatHelper.formatDurationAsCalendarTime(30_000L));
  }
}
