/*
 * Shows a modal error dialog with a message and a stack trace, built from the sm_error_alert
 * layout. Close finishes the hosting activity, and Copy puts both texts on the clipboard. The
 * built dialog is kept in aDialog, and while that is non-null, later showErrorDialog calls do
 * nothing, so only one error shows at a time. The class is also the dialog's key listener and
 * consumes every key.
 */
package com.seltabex.smartmerchcameracore

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

class ErrorAlert constructor(private val mContext: Context) : DialogInterface.OnKeyListener{
    /**
     * Set when a dialog is built and cleared only by Copy, so it decides whether showErrorDialog
     * builds a new dialog.
     */
    var aDialog: AlertDialog? = null

    fun showErrorDialog(title: String, message:String?, stackTrace:String?) {

        if (aDialog == null) {
            aDialog = AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setView(LayoutInflater.from(mContext).inflate(R.layout.sm_error_alert, null))
                    .setPositiveButton("Close",object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            ((mContext as Activity).finish())
                        }


                    })
                    .setNegativeButton("Copy",object: android.content.DialogInterface.OnClickListener {
                        override fun onClick(di: android.content.DialogInterface, id: Int) {
                            // Copy does nothing for titles "about" or "view", in any letter case.
                            if (!title.equals("about", ignoreCase = true) && !title.equals("view", ignoreCase = true)) {
                                val tvErrorMessage = aDialog!!.findViewById<TextView>(R.id.dialog_error_message)
                                val tvStackTrace = aDialog!!.findViewById<TextView>(R.id.dialog_stack_trace)

                                var strCopy = "StackTrace"

                                val clipBoard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                // The clipboard text is the message, a blank line, then the stack
                                // trace, read back from the dialog's views.
                                val clipData = ClipData.newPlainText(strCopy, tvErrorMessage!!.text.toString() + "\n\n" + tvStackTrace!!.text.toString())

                                clipBoard.setPrimaryClip(clipData)
                                Toast.makeText(mContext, "Copied.", Toast.LENGTH_SHORT).show()
                                // Clearing the field lets the next showErrorDialog call build a
                                // fresh dialog.
                                aDialog = null
                            }
                        }
                    } )
                    .create()

            aDialog!!.setOnKeyListener(this)

            // The TextViews are looked up after show(), once the dialog's content has been
            // installed.
            aDialog!!.show()

            //  Set the text
            val tvErrorMessage = aDialog!!.findViewById<TextView>(R.id.dialog_error_message)
            tvErrorMessage!!.text =  message
            val tvStackTrace = aDialog!!.findViewById<TextView>(R.id.dialog_stack_trace)
            tvStackTrace!!.text = stackTrace

        }
    }

    // Swallow all keys so the dialog can't be dismissed with the back button
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return true;
    }
}
