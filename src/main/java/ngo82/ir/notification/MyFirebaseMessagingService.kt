/*
 * Handles Firebase Cloud Messaging callbacks: each refreshed registration token is saved in the
 * app's private preferences, and each incoming data payload becomes a MyMessage passed to
 * MyMessageParser.
 */
package ngo82.ir.notification

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val gson = Gson()

    override fun onNewToken(token: String) {
        // Same preferences file that InAppMessageHandler writes pending messages to.
        val sharedPreferences = application.getSharedPreferences(application.packageName, Context.MODE_PRIVATE)
        sharedPreferences.edit().putString("token", token).apply()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // The string map goes through JSON so Gson fills MyMessage by key name, e.g. {type:
        // IN_APP_MESSAGE, title: Hi} sets type and title and leaves the rest null.
        val message = data.toDataClass<MyMessage>()
        MyMessageParser(
            applicationContext,
            message
        ).parse()
    }

    private inline fun <I,reified O> I.convert(): O = gson.fromJson(gson.toJson(this), object : TypeToken<O>(){}.type)

    private inline fun <reified T> Map<String,String>.toDataClass(): T = gson.fromJson(gson.toJson(this), object : TypeToken<T>(){}.type)
}
