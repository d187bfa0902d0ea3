/*
 * Accepts each notification as it happens; ThrottledNotificationService queues them for sending.
 */
package com.almworks.structure.confluence.helper;

public interface NotificationTracker {
  void record(Notification notification);
}
