/*
 * Reads a pending in-app message stored as JSON in the activity's private preferences, shows it as
 * a dialog, and on confirm posts an EventBus event with the message id and video link.
 * checkPendingInAppMessages is the entry point. When the message has an image, the dialog is shown
 * only after Glide has loaded it as a 100x100 bitmap. The stored key is emptied before the dialog
 * is added, so a later check finds nothing to show.
 */
package ngo82.ir.notification

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.EventBus

class MyTargetHandler {
    fun checkPendingInAppMessages(activity: Activity) {
        val packageName: String = activity.packageName
        val prefs: SharedPreferences =
            activity.getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val pendingMessage = getPendingInAppMessage(prefs)
        if (pendingMessage != null) {
            // If the image fails to load, onResourceReady never runs, so the message is neither
            // shown nor cleared and stays pending for the next call.
            if (!pendingMessage.image.isNullOrEmpty()) {
                // Preload the image so the dialog opens with it ready
                Glide.with(activity).asBitmap().load(pendingMessage.image)
                    .into(object : CustomTarget<Bitmap?>(100, 100) {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap?>?,
                        ) {
                            showInAppMessage(prefs, activity, pendingMessage)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }
                    })
            } else {
                showInAppMessage(prefs, activity, pendingMessage)
            }
        }
    }

    private fun getPendingInAppMessage(preferences: SharedPreferences): MyMessage? {
        val jsonMessage =
            preferences.getString("PENDING_IN_APP_MESSAGE", "")
        // An empty or whitespace-only value means no pending message, and malformed JSON also
        // gives null through the catch.
        if (jsonMessage != null && jsonMessage.trim().length > 0) {
            try {
                return Gson().fromJson(
                    jsonMessage,
                    object : TypeToken<MyMessage?>() {}.getType()
                )
            } catch (e: Exception) {
                return null
            }
        }
        return null
    }

    private fun showInAppMessage(preferences: SharedPreferences, activity: Activity, message: MyMessage) {
        // Clearing happens before display, so the message is removed even if the user never
        // confirms the dialog.
        clearOldMessage(preferences)
        val type = message.type
        val title = message.title
        val body = message.message
        val image = message.image
        val id = message.id
        val videoLink = message.video_link
        val dialog = MyInAppMessageDialog.newInstance(
            type,
            title,
            body,
            image,
            videoLink,
            id
        )
        // Only confirm is handled, and it passes the original message to goToTarget.
        dialog.setOnActionClickListener(object : MyInAppMessageDialog.OnActionListener {
            override fun onConfirm() {
                goToTarget(message)
            }
        })
        showDialog(activity, dialog)
    }

    fun showDialog(context: Context, dialog: DialogFragment) {
        // Callers must pass an AppCompatActivity; any other Context makes this cast throw.
        val fm = (context as AppCompatActivity).supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.add(dialog, "loadingRadar")
        // This lets the dialog be added even after the activity's state was saved, though the
        // transaction may then be lost on restore.
        transaction.commitAllowingStateLoss()
    }

    private fun clearOldMessage(preferences: SharedPreferences) {
        val edit = preferences.edit()
        edit.putString("PENDING_IN_APP_MESSAGE",
            "")
        edit.apply()
    }

    fun goToTarget(message: MyMessage?) {
        if (message == null) {
            return
        }
        // The message id serves as the deep link URL, so a null or empty id posts nothing.
        if (message.id.isNullOrEmpty()) {
            return
        }
        try {
            openDeepLink(message.id, message.video_link)
        } catch (e: Exception) {
        }
    }

    private fun openDeepLink(url: String?, video_link: String?) {
        if (url == null) return
        // Navigation is left to subscribers of OpenedDeeplinkEvent on the default bus.
        EventBus.getDefault().post(
            OpenedDeeplinkEvent(url, video_link)
        )
    }
}
