/*
 * Drives MyFirebaseMessagingService under Robolectric: each test creates the service as the
 * manifest declares it, hands it a notification message or a new token, and checks the
 * notification, toast or log line that results.
 */
package com.welbedor.oplus

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * Shadow of the system NotificationManager, read for the notifications the service posts.
   */
  private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

  private fun service(): MyFirebaseMessagingService {
    val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
    // single() fails unless exactly one service in this package handles the messaging action.
    val declared = context.packageManager.queryIntentServices(intent, 0).single().serviceInfo
    assertEquals(MyFirebaseMessagingService::class.java.name, declared.name)
    return Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().get()
  }

  private fun message(body: String) = RemoteMessage(Bundle().apply {
    // gcm.n.e set to 1 marks the bundle as carrying a notification, so getNotification() returns
    // one whose body is gcm.n.body.
    putString("gcm.n.e", "1")
    putString("gcm.n.body", body)
  })

  @Test
  fun messagePostsNotificationAndToast() {
    service().onMessageReceived(message("New message"))
    // Idling runs the toast and notification work posted to the main looper.
    ShadowLooper.idleMainLooper()
    // Expects exactly one notification on the default channel, titled oplus, with the body as text
    // and a tap intent that opens MainActivity.
    val notification = notifications.allNotifications.single()
    assertEquals(context.getString(R.string.default_notification_channel_id), notification.channelId)
    assertEquals("oplus", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("New message", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    assertEquals("New message", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun emptyMessageDoesNothing() {
    // An empty body must post neither a notification nor a toast.
    service().onMessageReceived(message(""))
    ShadowLooper.idleMainLooper()
    assertTrue(notifications.allNotifications.isEmpty())
    assertNull(ShadowToast.getLatestToast())
  }

  @Test
  fun newTokenIsLogged() {
    service().onNewToken("new-token")
    assertTrue(ShadowLog.getLogsForTag("FCM").any { it.msg == "Refreshed token: new-token" })
  }
}
