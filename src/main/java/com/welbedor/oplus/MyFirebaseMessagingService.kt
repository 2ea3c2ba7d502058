/*
 * Receives Firebase messages, and for each one with a non-empty notification body posts a system
 * notification that reopens MainActivity and also shows the body as a toast at the top of the
 * screen. New tokens are logged and passed to sendRegistrationToServer.
 */
package com.welbedor.oplus

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

  companion object {
    private const val TAG = "FCM"
  }

  /**
   * Only notification payloads are handled; for other messages, just the sender is logged.
   */
  override fun onMessageReceived(remoteMessage: RemoteMessage) {

    Log.d(TAG, "From: ${remoteMessage.from}")

    // 通知がnullじゃないか確認
    remoteMessage.notification?.let {
      Log.d(TAG, "Message Notification Body: ${it.body}")
      val message: String = it.body ?: ""
      // Because let is inline, this return leaves onMessageReceived, so an empty body produces
      // neither notification nor toast.
      if (message == "") return

      sendNotification(message)

      //  表示部分
      val uiHandler = Handler(Looper.getMainLooper())
      uiHandler.post {
        val toast: Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        // Centered horizontally at the top, 2 pixels down.
        toast.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP, 0, 2)
        toast.show()
      }
    }
  }

  /**
   * Called when the InstanceID token is updated.
   */
  override fun onNewToken(token: String) {
    Log.d(TAG, "Refreshed token: $token")

    sendRegistrationToServer(token)
  }

  private fun sendRegistrationToServer(token: String) {
    Log.d(TAG, "sendRegistrationTokenToServer($token)")
  }

  private fun sendNotification(messageBody: String) {
    val intent = Intent(this, MainActivity::class.java)
    // If MainActivity is already in the task, any activities above it are cleared.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // FLAG_ONE_SHOT lets this pending intent be used only once.
    val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
      PendingIntent.FLAG_ONE_SHOT)

    val channelId = getString(R.string.default_notification_channel_id)
    val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val notificationBuilder = NotificationCompat.Builder(this, channelId)
      .setSmallIcon(R.drawable.ic_stat_name)
      .setContentTitle("oplus")
      .setContentText(messageBody)
      .setAutoCancel(true)
      .setSound(defaultSoundUri)
      .setContentIntent(pendingIntent)

    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Oreo以上では通知チャネルが必須
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(NotificationChannel(channelId, "oplus", NotificationManager.IMPORTANCE_DEFAULT))
    }

    // A fixed ID, so each new message replaces the previous notification instead of adding
    // another.
    notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
  }
}
