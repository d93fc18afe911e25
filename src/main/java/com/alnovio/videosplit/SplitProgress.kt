/*
 * Wraps a non-cancelable dialog that shows a title, a message and a percentage bar. Every method
 * posts its work with runOnUiThread, so it may be called from a background thread. init builds the
 * dialog once, and show and hide reuse it.
 */
package com.alnovio.videosplit

import android.app.Activity
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar

class SplitProgress(private val context: Activity) {

    private var dialogBuilder: AlertDialog.Builder

    private var view: View
    private var alertDialog: AlertDialog

    init {
        dialogBuilder = AlertDialog.Builder(context)
        view = context.layoutInflater.inflate(R.layout.progress_layout, null)

        dialogBuilder.setView(view)
        // Back presses and outside taps cannot close it; only hide does.
        dialogBuilder.setCancelable(false)
        alertDialog = dialogBuilder.create()
    }

    fun setTitle(title: String) =
        context.runOnUiThread {
            view.findViewById<TextView>(R.id.title_tv).text = title
        }

    fun setMsg(msg: String) =
        context.runOnUiThread {
            view.findViewById<TextView>(R.id.msg_tv).text = msg
        }

    fun setProgress(progress: Int) =
        context.runOnUiThread {
            view.findViewById<RoundedHorizontalProgressBar>(R.id.progress_bar).setProgress(progress)
            // A progress of 40 shows as "40%" beside the bar.
            view.findViewById<TextView>(R.id.progress_tv).text = "$progress%"
        }

    fun show() =
        context.runOnUiThread {
            // The isShowing check makes repeated show calls harmless, and hide does the same for
            // dismiss.
            if(!alertDialog.isShowing)
                alertDialog.show()
        }

    fun hide() =
        context.runOnUiThread {
            if(alertDialog.isShowing)
                alertDialog.dismiss()
        }

}
