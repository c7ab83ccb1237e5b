/*
 * Contact-us dialog where the user types feedback. The send button is enabled only while the text
 * is non-empty, and sending opens an email app with the text prefilled before the dialog closes.
 * The keyboard is shown once the field is attached and is hidden when the view is destroyed.
 */
package lorvatro.ua.angle.feedback

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import com.jakewharton.rxbinding2.widget.RxTextView

import kotlinx.android.synthetic.main.dialog_contact_us.*

import lorvatro.ua.angle.R
import lorvatro.ua.angle.hideKeyboard
import lorvatro.ua.angle.showKeyboard

class ContactUsDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        customView = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_contact_us, null, false)
        return createCustomDialog(customView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // textChanges emits the current text at once on subscribe, so an empty field starts with a
        // disabled grey button.
        RxTextView.textChanges(etFeedback).subscribe { text ->
            val isBtnSendEnabled: Boolean = text.isNotEmpty()
            btnSend.isEnabled = isBtnSendEnabled

            btnSend.setBackgroundResource(
                if (isBtnSendEnabled) R.drawable.bg_red_rounded_27dp
                else R.drawable.bg_grey_rounded_27dp
            )
        }

        // Posted so the focus and keyboard requests run after the view is attached to its window.
        etFeedback.post {
            etFeedback.requestFocus()
            etFeedback.showKeyboard()
        }

        ivCloseIcon.setOnClickListener {
            dismiss()
        }

        btnSend.setOnClickListener {
            openEmailClient(etFeedback.text.toString())
            dismiss()
        }
    }

    override fun onDestroyView() {
        etFeedback.hideKeyboard()
        super.onDestroyView()
    }

    private fun openEmailClient(text: String) {
        val context = context!!
        val subject = context.getString(R.string.support_email_title)
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.type = "text/plain"
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, text)

        // Body and subject go into the mailto URI, percent-encoded by Uri.encode, in addition to
        // the extras.
        val uri: Uri = Uri.parse("mailto:" + context.getString(R.string.support_email)
                + "?body=" + Uri.encode(text) + "&subject=" + Uri.encode(subject))
        emailIntent.data = uri
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The email app starts only if some app handles the intent; otherwise nothing opens, but
        // the dialog is still dismissed.
        if (emailIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(emailIntent)
        }
    }

}
