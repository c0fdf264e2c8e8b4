/*
 * Shows a pushed message as a dialog. newInstance packs the message fields into the argument
 * bundle, onCreateView fixes the window and inflates the layout, and setup reads the title, body
 * and image back from those arguments. The confirm button notifies the registered OnActionListener
 * and closes the dialog, while the other button only closes it.
 */
package ngo82.ir.notification

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import ngo82.ir.R

class MyInAppMessageDialog : DialogFragment() {
    /**
     * Stays null until setOnActionClickListener is called, and in that case confirm only
     * dismisses.
     */
    private var listener: OnActionListener? = null
    /**
     * Assigned in onCreateView before setup runs, and setup finds every view through it.
     */
    lateinit var baseView: View



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Called during view creation because the no-title feature has to be requested before the
        // dialog's content view is set.
        setWindowSetting(true)
        baseView = inflater.inflate(R.layout.in_app_message_dialog, container, false)
        setup()
        return baseView
    }

    fun setWindowSetting(isCancelable_: Boolean) {
        // When false, back press and outside touches no longer dismiss the dialog.
        isCancelable = isCancelable_
        dialog?.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun setup() {
        val title = baseView.findViewById<TextView>(R.id.title)
        val no = baseView.findViewById<TextView>(R.id.no)
        val body = baseView.findViewById<TextView>(R.id.body)
        val button = baseView.findViewById<Button>(R.id.button)
        val image = baseView.findViewById<ImageView>(R.id.image)

        title.text = requireArguments().getString(TITLE)
        body.text = requireArguments().getString(BODY)


        // Only an IMAGE argument triggers a load; otherwise the image view keeps what the layout
        // gives it.
        if (requireArguments().getString(IMAGE) != null) {
        // Glide caches both the source and the transformed result on disk, crops to fill, then
        // rounds corners with a 24-pixel radius, showing the launcher icon until the load
        // finishes.
        Glide.with(image)
            .load(requireArguments().getString(IMAGE))
            .apply(
                RequestOptions()
                    .placeholder(R.mipmap.ic_launcher)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(CenterCrop())
                    .transform(
                        RoundedCorners(24)
                    )
                    .placeholder(R.mipmap.ic_launcher)
            )
            .into(image!!)

        }
        button.setOnClickListener {
            listener?.onConfirm()
            dismiss()
        }
        no.setOnClickListener {
            dismiss()
        }

    }

    /**
     * Register before the user taps confirm, because the click handler reads the field at tap
     * time.
     */
    fun setOnActionClickListener(listener: OnActionListener) {
        this.listener = listener
    }



    /**
     * Only the confirm button has a callback; closing with the other button reports nothing.
     */
    interface OnActionListener {
        fun onConfirm()
    }

    companion object {
        const val TYPE = "TYPE"
        const val TITLE = "TITLE"
        const val BODY = "BODY"
        const val IMAGE = "IMAGE"
        const val DEEP_LINK = "DEEP_LINK"
        const val VIDEO_LINK = "VIDEO_LINK"
        /**
         * Fields travel in the argument Bundle because arguments survive fragment re-creation,
         * unlike constructor parameters; a null value is stored as null and shows as empty text.
         */
        fun newInstance(type: String?, title: String?, body: String?, image: String?, video_link: String?,deepLink: String?):
                MyInAppMessageDialog {
            val fragment = MyInAppMessageDialog()
            val args = Bundle()
            args.putString(TYPE, type)
            args.putString(TITLE, title)
            args.putString(BODY, body)
            args.putString(IMAGE, image)
            args.putString(DEEP_LINK, deepLink)
            args.putString(VIDEO_LINK, video_link)
            fragment.arguments = args
            return fragment
        }
    }
}
