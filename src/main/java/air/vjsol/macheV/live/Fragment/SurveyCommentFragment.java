/*
 * Collects a free-text survey comment in a dialog, prefilled from the comment stored in
 * PreferencesManager. Typing updates a "length / 1000" counter. Done stores the text, or an empty
 * string if it is only whitespace, and calls the host SurveyActivity's write(). Both Done and
 * Close dismiss the dialog and hide the keyboard. The activity captured in onAttach serves
 * preferences, inflation and the input method service, so onAttach must run before onCreateDialog.
 */
package air.vjsol.macheV.live.Fragment;

import air.vjsol.macheV.live.Activity.SurveyActivity;
import air.vjsol.macheV.live.DataManager.PreferencesManager;
import air.vjsol.macheV.live.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SurveyCommentFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Only shown in the counter; nothing here stops input past it.
     */
    private int limit = 1000;

    private EditText commentInput;
    private TextView tvCount;
    private PreferencesManager manager;
    private Activity activity;
    private Dialog dialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity; Done further needs it to be a SurveyActivity.
        activity = (Activity) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        manager = PreferencesManager.getInstance(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Translucent_NoTitleBar);
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View fragmentComment = inflater.inflate(R.layout.survey_comment_fragment, null);
        // Any press on the layout hides the keyboard; returning false lets the touch carry on to
        // the views.
        fragmentComment.setOnTouchListener(touchEvents);

        //Comment character counter
        tvCount = fragmentComment.findViewById(R.id.text_counter);

        //Comment input box
        commentInput = fragmentComment.findViewById(R.id.et_comment);
        commentInput.addTextChangedListener(characterCount);
        commentInput.setMovementMethod(new ScrollingMovementMethod());
        commentInput.setFocusable(true);

        // Whitespace-only stored comments are not restored into the box.
        if(!isWhiteSpace(manager.getSurveyComment())){
            commentInput.setText(manager.getSurveyComment());
        }

        ImageButton btnClose = fragmentComment.findViewById(R.id.btn_close);
        Button btnDone = fragmentComment.findViewById(R.id.btn_done);

        btnClose.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        // Called before the dialog is shown, and only opens the keyboard if the input gains focus.
        showSoftKeyboard(commentInput);

        builder.setView(fragmentComment);
        dialog = builder.create();

        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Only Done has a case; Close falls through to the shared dismissal below.
        switch (view.getId()){
            case R.id.btn_done:
                String comment = commentInput.getText().toString();
                if(!isWhiteSpace(comment)){
                    manager.setSurveyComment(comment);
                }
                else {
                    manager.setSurveyComment("");
                }

                //Save the comment
                ((SurveyActivity)activity).write();
        }

        if(dialog != null) dialog.dismiss();
        hideSoftKeyboard(view);
    }

    private View.OnTouchListener touchEvents = (view, motionEvent) -> {
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            hideSoftKeyboard(commentInput);
        return false;
    };


    private TextWatcher characterCount = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Counts characters in the box, e.g. "hello" gives "5 / 1000".
            String limitCount = commentInput.getText().toString().length() + " / " + limit;
            tvCount.setText(limitCount);
        }
    };

    private boolean isWhiteSpace(String string) {
        // trim drops leading and trailing characters up to space, so "  \n" counts as whitespace.
        return string.trim().isEmpty();
    }

    private void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE
            );
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
        );
        // Hides whatever input is attached to the given view's window, with no flags.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
