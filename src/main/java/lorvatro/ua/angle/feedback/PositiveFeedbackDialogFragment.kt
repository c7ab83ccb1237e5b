/*
 * Positive-answer step of the feedback flow. The rate button opens the store link from a string
 * resource in whatever app handles that URI, then dismisses the dialog.
 */
package lorvatro.ua.angle.feedback

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import kotlinx.android.synthetic.main.dialog_positive_feedback.*

import lorvatro.ua.angle.R

class PositiveFeedbackDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        customView = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_positive_feedback, null, false)
        return createCustomDialog(customView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ivCloseIcon.setOnClickListener {
            dismiss()
        }

        btnRateUs.setOnClickListener {
            navigateToPlayStore()
            dismiss()
        }
    }

    private fun navigateToPlayStore() {
        val googlePlayPath: String = requireContext().resources.getString(R.string.app_google_play_link)
        val uri: Uri = Uri.parse(googlePlayPath)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // With FLAG_ACTIVITY_NEW_TASK the viewer opens in its own task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // startActivity throws ActivityNotFoundException if no installed app can view the URI.
        requireContext().startActivity(intent)
    }

}
