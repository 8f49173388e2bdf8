/*
 * Shows a message screen in one of three modes picked from its arguments: thanking one person,
 * reviewing a thank-you already sent to one person, or thanking everyone at once. onCreateView
 * copies the arguments into fields, sets the texts for the chosen mode and wires the close and
 * send buttons. send checks the text and passes it, with the mode, id and name, to the hosting
 * BroadcastHistorySubActivity, then closes. closeFragment removes the fragment, hides the keyboard
 * and tells that host activity the fragment closed.
 */
package air.vjsol.macheV.live.Fragment.Menu

import air.vjsol.macheV.live.Activity.Menu.BroadcastHistorySubActivity
import air.vjsol.macheV.live.R
import air.vjsol.macheV.live.Utility.KeyboardUtils

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

class BroadcastHistoryFragment : Fragment() {
    /**
     * Together with isSent, this picks the mode in onCreateView; both default to false, so missing
     * arguments give the bulk mode.
     */
    private var isSolo = false
    private var isSent = false
    private var name = ""
    private var body = ""
    /**
     * Recipient id from the "id" argument, passed unchanged to requestSend.
     */
    private var id_2 = ""
    private var keyboardUtils: KeyboardUtils? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_broadcst_history, container, false)

        keyboardUtils = KeyboardUtils(activity as Activity?)

        //引数取得
        arguments?.let {
            isSolo = it.getBoolean("solo", false)
            isSent = it.getBoolean("sent", false)
            name = it.getString("name", "")
            body = it.getString("body", "")
            id_2 = it.getString("id", "")
        }

        // Solo and not sent gives the single-recipient compose view, and solo and sent gives the
        // read-only review; any case without solo, sent or not, falls through to bulk mode.
        if (isSolo && !isSent) {
            view.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.title).text = "お礼する"
            view.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.desc).text = name + "さんにお礼をします"
        }
        else if (isSolo && isSent) {
            view.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.title).text = "メッセージを確認"
            view.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.desc).text = name + "さんへのお礼を確認"
            view.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.send_btn).visibility = View.GONE

            view.findViewById<EditText>(com.vjsol.macheV.live.android.R.id.et_message).setText(body)
            // In review mode the field grows to fit the stored body and cannot take touch focus,
            // and the send button is hidden, so send cannot run.
            view.findViewById<EditText>(com.vjsol.macheV.live.android.R.id.et_message).layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            view.findViewById<EditText>(com.vjsol.macheV.live.android.R.id.et_message).isFocusableInTouchMode = false
            view.findViewById<EditText>(com.vjsol.macheV.live.android.R.id.et_message).clearFocus()
        }
        else {
            view.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.title).text = "一括でお礼する"
            view.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.desc).text = "お礼をしていない人にまとめて\nメッセージを送信します"
        }

        view.findViewById<ImageButton>(com.vjsol.macheV.live.android.R.id.ib_close).setOnClickListener { closeFragment() }

        view.findViewById<TextView>(com.vjsol.macheV.live.android.R.id.send_btn).setOnClickListener { send() }
        return view
    }


    private fun closeFragment() {
        // Skips a second close, such as one after send has already removed the fragment;
        // commitAllowingStateLoss lets the removal go ahead even after state is saved.
        if(isAdded){
            val transaction = parentFragmentManager.beginTransaction()
            transaction.remove(this).commitAllowingStateLoss()
            keyboardUtils?.closeKeyboard(activity?.window)

            (activity as? BroadcastHistorySubActivity)?.fragmentClosed()
        }
    }


    private fun send() {
        val messageText = view?.findViewById<EditText>(com.vjsol.macheV.live.android.R.id.et_message)?.text

        // Empty text keeps the fragment open and shows the alert row instead of sending.
        if (messageText.toString().isNotEmpty()) {
            view?.findViewById<LinearLayout>(com.vjsol.macheV.live.android.R.id.ll_alert)?.visibility = View.GONE
            (activity as? BroadcastHistorySubActivity)?.requestSend(view?.findViewById<EditText>(com.vjsol.macheV.live.android.R.id.et_message)?.text.toString(), isSolo, id_2, name)
            // Because this runs after requestSend, the host receives the send request before
            // fragmentClosed.
            closeFragment()
        }
        else {
            view?.findViewById<LinearLayout>(com.vjsol.macheV.live.android.R.id.ll_alert)?.visibility = View.VISIBLE
        }
    }
}
