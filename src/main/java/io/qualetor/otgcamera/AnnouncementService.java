/*
 * Receives Firebase Cloud Messaging pushes and shows the data payload's "message" entry as a
 * warning in the current MainActivity. subscribeToAnnouncements must be called before the device
 * gets messages sent to the announcements topic.
 */
package io.qualetor.otgcamera;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AnnouncementService extends FirebaseMessagingService {
  private static final String TAG = AnnouncementService.class.getName();

  private static final String topicName = "announcements";

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.d(TAG, String.format("Message to %s received, data: %s", remoteMessage.getTo(), remoteMessage.getData().toString()));
    final String message = remoteMessage.getData().get("message");
    // Messages without a "message" data key, or arriving while no activity is available, are only
    // logged.
    if (message != null) {
      final MainActivity activity = MainActivity.getSharedMainActivityOrNull();
      if (activity != null) {
        activity.runOnUiThread(() -> activity.displayWarningMessage(message, true));
      }
    }
  }

  public static void subscribeToAnnouncements() {
    FirebaseMessaging.getInstance().subscribeToTopic(topicName);
  }
}
