/*
 * Extension helpers that show or hide the soft keyboard for a view through InputMethodManager, and
 * show a BaseDialogFragment on an activity's support fragment manager.
 */
package lorvatro.ua.angle

import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.content.getSystemService
import androidx.fragment.app.FragmentActivity

import lorvatro.ua.angle.feedback.BaseDialogFragment

/**
 * With SHOW_IMPLICIT the system may decline to show the keyboard.
 */
fun View.showKeyboard() {
    val imm = context.getSystemService<InputMethodManager>()!!
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.hideKeyboard() {
    val imm = context.getSystemService<InputMethodManager>()!!
    if (!imm.isActive) return
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun FragmentActivity.showDialog(fragment: BaseDialogFragment) {
    // A newly constructed fragment has no tag yet, so the dialog is normally added with a null
    // tag.
    fragment.show(supportFragmentManager, fragment.tag)
}
