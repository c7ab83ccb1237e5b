/*
 * Base for the feedback dialogs. A subclass inflates its layout into customView and passes it to
 * createCustomDialog when the dialog is built. onCreateView then returns that same view, so the
 * fragment's view lifecycle and synthetic view lookups work on it. customView is lateinit, so it
 * must be assigned in onCreateDialog before onCreateView reads it.
 */
package lorvatro.ua.angle.feedback

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import lorvatro.ua.angle.R

abstract class BaseDialogFragment : DialogFragment() {

    protected lateinit var customView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return customView
    }

    protected fun createCustomDialog(view: View): Dialog {
        val dialog: Dialog = AlertDialog.Builder(context!!)
            .setView(view)
            .create()

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // The transparent background lets the layout's own rounded shapes show instead of the
        // default dialog frame.
        dialog.window?.apply {
            attributes?.apply {
                windowAnimations = R.style.DialogTheme
            }
            setAllowEnterTransitionOverlap(false)
            setAllowReturnTransitionOverlap(false)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        return dialog
    }

}
