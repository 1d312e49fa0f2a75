/*
 * A dialog that asks for a phone number and a QQ number to sign up for an event. onCreateDialog
 * inflates the form and builds an AlertDialog with a sign-up button and a cancel button. The
 * sign-up button trims both fields and checks each with ValidUtil.isEmpty. If both pass, it hands
 * them to the host activity through JoinInputListener; otherwise it shows an alert. The host
 * activity must implement JoinInputListener, or the cast throws when the button is pressed.
 */
package com.dradetra.app.Fragment.Community;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.dradetra.app.R;
import com.dradetra.app.Utils.ValidUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class JoinPartyFragment extends DialogFragment {

    /**
     * The fields are assigned in onCreateDialog and read later by the button handler.
     */
    private EditText etPhone, etQQ;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The form is inflated with no parent because the AlertDialog supplies the container
        // through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_party_join, null);

        etPhone = (EditText) view.findViewById(R.id.etPhone);
        etQQ = (EditText) view.findViewById(R.id.etQQ);

        // Set the layout for the dialog
        builder.setView(view)
                .setPositiveButton("报名", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both values are trimmed before the check and before they are passed on.
                        final String phone = etPhone.getText().toString().trim();
                        final String qq = etQQ.getText().toString().trim();
                        boolean valid = !ValidUtil.isEmpty(phone)
                                && !ValidUtil.isEmpty(qq);
                        if (valid) {
                            // The activity is looked up at click time, so the host must implement
                            // the interface.
                            JoinInputListener listener = (JoinInputListener) getActivity();
                            listener.onJoinInputComplete(phone, qq);
                        } else {
                            // An AlertDialog button closes the dialog after its handler runs. When
                            // input is missing, the alert appears on the activity and the dialog
                            // is gone.
                            Crouton.makeText(getActivity(), R.string.message_input_join, Style.ALERT).show();
                        }
                    }
                })
                .setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        // getDialog() is still null here, so the feature is requested on the new dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Implemented by the host activity to receive the trimmed phone and QQ values.
     */
    public interface JoinInputListener {
        public void onJoinInputComplete(String phone, String qq);
    }
}
