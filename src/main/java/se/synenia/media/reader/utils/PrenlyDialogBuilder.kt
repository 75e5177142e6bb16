/*
 * Builds and shows an OK and Cancel alert in one call. setOkButtonContentDescription must come
 * before show, because the description is read when the dialog appears.
 */
package se.synenia.media.reader.utils

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** A confirmation dialog: title, message, OK and Cancel, each handed the dialog. */
class PrenlyDialogBuilder(
    private val activity: Activity,
    private val title: String,
    private val message: String,
    private val onOk: DialogAction,
    private val onCancel: DialogAction,
) {
    /**
     * A fun interface, so callers, including Java ones, can pass a lambda.
     */
    fun interface DialogAction {
        fun invoke(dialog: Dialog)
    }

    private var okContentDescription: String? = null

    fun setOkButtonContentDescription(description: String) = apply { okContentDescription = description }

    fun show(): Dialog {
        // lateinit lets the button lambdas refer to a dialog created only after them; they run on
        // a click, when it is assigned.
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk.invoke(dialog) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel.invoke(dialog) }
            .create()
        // The positive button exists only once the dialog is shown, so it is labelled in the show
        // listener. A null description sets none.
        dialog.setOnShowListener { dialog.getButton(DialogInterface.BUTTON_POSITIVE).contentDescription = okContentDescription }
        dialog.show()
        return dialog
    }
}
