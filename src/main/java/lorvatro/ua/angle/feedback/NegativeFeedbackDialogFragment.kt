/*
 * Negative-answer step of the feedback flow. Closing ends the flow, while the leave-feedback
 * button opens ContactUsDialogFragment on the activity and dismisses this dialog.
 */
package lorvatro.ua.angle.feedback

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import kotlinx.android.synthetic.main.dialog_negative_feedback.*

import lorvatro.ua.angle.R
import lorvatro.ua.angle.showDialog

class NegativeFeedbackDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The layout is inflated with no parent because the dialog hosts it through setView.
        customView = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_negative_feedback, null, false)
        return createCustomDialog(customView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ivCloseIcon.setOnClickListener {
            dismiss()
        }

        btnLeaveFeedback.setOnClickListener {
            requireActivity().showDialog(ContactUsDialogFragment())
            dismiss()
        }
    }

}
