/*
 * Routes a received MyMessage by its type. IN_APP_MESSAGE goes to InAppMessageHandler, which saves
 * the message as JSON in the app preferences and then posts a MyMessageEvent on the default
 * EventBus. Any other type, including null, goes to NotificationHandler, which ensures the channel
 * exists, builds a custom RemoteViews layout, downloading the image when it is an http URL, and
 * posts a notification whose tap opens activity_main carrying the message. Each handler is created
 * per call and keeps no state between messages.
 */
package ngo82.ir.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.Gson
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import ngo82.ir.R
import ngo82.ir.activity.activity_main
import org.greenrobot.eventbus.EventBus

class MyMessageParser(
    private var context: Context,
    private var message: MyMessage,
) {
    fun parse() {
        // Exact, case-sensitive match; any other value, or null, becomes a system notification.
        if (message.type == "IN_APP_MESSAGE")
            InAppMessageHandler(context).show(message)
        else
            NotificationHandler(context).show(message)
    }

    private class NotificationHandler(val context: Context) {
        val channelName = "Acme Notification Channel"
        val channelId = "QFJFDER"
        /**
         * Fixed id, so each new notification replaces the one already shown instead of stacking.
         */
        val notificationId = 22

        fun show(message: MyMessage) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Must run before notify, because from Android 8 a notification posted to a channel
            // that does not exist is not shown.
            setupChannel(notificationManager)

            // get custom remote view
            val remoteViews = this.getRemoteViews(message)

            // create notification builder
            val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle()) // custom notification
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true) // lets dismiss notification after interact with it
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(message.title)
                .setContentText(message.message)
                // set custom notification views
                .setCustomHeadsUpContentView(remoteViews)
                .setCustomBigContentView(remoteViews)
                .setCustomContentView(remoteViews)

            // open the main activity with the message
            val intent = Intent(context, activity_main::class.java)
            // MyMessage is Serializable, which lets it travel as an intent extra under the key
            // message.
            intent.putExtra("message",message)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras, so a tap always delivers the newest message.
            notificationBuilder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )

            notificationManager.notify(notificationId, notificationBuilder.build())
        }



        /* ============= init Notification views with data ============= */
        private fun getRemoteViews(notification: MyMessage): RemoteViews {
            // init notification view with data
            val notificationView = RemoteViews(context.packageName, R.layout.custom_small_notification)
            notificationView.setImageViewResource(R.id.image, R.mipmap.ic_launcher)
            notificationView.setTextViewText(R.id.tv_title, notification.title)
            // Title and body colors follow the night-mode setting, so the custom layout's text
            // matches light or dark system notifications.
            notificationView.setTextColor(R.id.tv_title, getNotificationPrimaryFontColor())
            notificationView.setTextViewText(R.id.tv_body, notification.message)
            notificationView.setTextColor(R.id.tv_body, getNotificationSecondaryFontColor())
            // lets set image
            if (notification.image != null && notification.image.startsWith("http")) {
                // remote image
                notificationView.setImageViewBitmap(R.id.iv_image, getBitmapFromURL(notification.image))
            } else {
                // local image
                notificationView.setImageViewResource(R.id.iv_image, R.mipmap.ic_launcher)
            }
            return notificationView
        }

        /**
         * Downloads and decodes on the calling thread, blocking it until done; any IOException,
         * such as a malformed URL, no connection or an HTTP error when opening the stream, is
         * logged and yields null. The connection is wrapped by Firebase Performance so the request
         * is measured.
         */
        fun getBitmapFromURL(strURL: String): Bitmap? {
            return try {
                val url = URL(strURL)
                val connection: HttpURLConnection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val input: InputStream = connection.inputStream
                // use closes the stream after decoding, then the connection is disconnected;
                // decodeStream returns null when the bytes are not an image.
                input.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }


        /**
         * Returns early when the channel already exists, so the settings below take effect only
         * when the channel is first created.
         */
        private fun setupChannel(notificationManager: NotificationManager) {
            // Notification channels exist only from Android 8 (API 26); older versions need no
            // setup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // notification channel already exists
                if (notificationManager.getNotificationChannel(channelId) != null) return

                // High importance lets the notification appear as heads-up, where the custom
                // heads-up view set in show is used.
                val channel = NotificationChannel(
                    channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.lightColor = Color.GREEN
                channel.enableLights(false)
                channel.enableVibration(false)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)
            }
        }

        fun getNotificationPrimaryFontColor(): Int {
            // The mask keeps only the night bits of uiMode; e.g. UI_MODE_NIGHT_YES picks the
            // second color, while no and undefined share the first.
            when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    return Color.parseColor("#000000")
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    return Color.parseColor("#babcc1")
                }
            }
            // Reached only when the night bits match none of the listed constants.
            return 0
        }

        fun getNotificationSecondaryFontColor(): Int {
            when (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                // Every night mode gets the same secondary color.
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED, Configuration.UI_MODE_NIGHT_YES -> return Color.parseColor(
                    "#686c6f"
                )
            }
            return 0
        }

    }

    private class InAppMessageHandler(val context: Context) {
        fun show(message: MyMessage) {
            // Saving comes first so a subscriber reacting to the event can already read the
            // message from preferences.
            saveMessage(message)
            EventBus.getDefault().post(MyMessageEvent())
        }

        private fun saveMessage(message: MyMessage) {
            val messageJson = Gson().toJson(message)
            val sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            // One fixed key holds a single message, so a newer in-app message overwrites one not
            // yet read; apply updates the in-memory copy at once and writes to disk later.
            sharedPreferences.edit().putString("PENDING_IN_APP_MESSAGE", messageJson).apply()
        }
    }
}
