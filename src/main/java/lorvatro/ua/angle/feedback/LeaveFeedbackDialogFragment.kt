/*
 * First step of the feedback flow. The user either closes it or picks a negative or positive
 * answer, which opens NegativeFeedbackDialogFragment or PositiveFeedbackDialogFragment and
 * dismisses this dialog.
 */
package lorvatro.ua.angle.feedback

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import kotlinx.android.synthetic.main.dialog_leave_feedback.*

import lorvatro.ua.angle.R
import lorvatro.ua.angle.showDialog

class LeaveFeedbackDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        customView = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_leave_feedback, null, false)
        return createCustomDialog(customView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ivCloseIcon.setOnClickListener {
            dismiss()
        }

        btnNegative.setOnClickListener {
            // The next dialog goes on the activity's fragment manager, so it stays up after this
            // fragment is dismissed.
            requireActivity().showDialog(NegativeFeedbackDialogFragment())
            dismiss()
        }

        btnPositive.setOnClickListener {
            requireActivity().showDialog(PositiveFeedbackDialogFragment())
            dismiss()
        }
    }

}
