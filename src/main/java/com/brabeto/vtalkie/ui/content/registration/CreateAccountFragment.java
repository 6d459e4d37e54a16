/*
 * Runs the last registration step as two requests in a row through the step's SpiceManager.
 * validateAndSend checks the four fields and sends the signup request. SignupListener opens the
 * session from the answer and calls setPhone, and SetPhoneListener reports the step complete with
 * a CompleteEvent. The busy state goes on before each request and off on every outcome except the
 * hand-over from signup to setPhone, so it spans both requests. The phone number and verification
 * code come from the fragment arguments, under the keys of the earlier steps.
 */
package com.brabeto.vtalkie.ui.content.registration;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.AuthResponse;
import com.brabeto.vtalkie.net.response.GeneralResponse;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.url.UrlComposer;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Last registration step. Signs the account up, which opens its session, then attaches the
 * verified phone with the code from the previous step.
 */
public class CreateAccountFragment extends StepFragment {

    private EditText mName;
    private EditText mSurname;
    private EditText mEmail;
    private EditText mPassword;
    private Button mSendButton;

    /**
     * Joined as VerifyPhoneFragment joins them, so the phone matches the verified one.
     */
    private String getPhoneNumber() {
        Bundle args = getArguments();
        // E.g. "+44" and "7700900123" give "+447700900123". The arguments must be set and hold
        // both keys.
        return args.getString(EnterPhoneFragment.COUNTRY_CODE) + args.getString(EnterPhoneFragment.PHONE_NUMBER);
    }

    private String getVerificationCode() {
        // Null when the arguments lack VerifyPhoneFragment's key.
        return getArguments().getString(VerifyPhoneFragment.VERIFICATION_CODE);
    }

    /**
     * Sets the empty-field error on an empty field, clears it otherwise.
     *
     * @return true if the field is empty
     */
    private boolean checkEmpty(EditText field) {
        boolean empty = TextUtils.isEmpty(field.getText());
        // Passing null removes an error left by an earlier attempt once the field is filled.
        field.setError(empty ? getString(R.string.error_empty_field) : null);
        return empty;
    }

    private void validateAndSend() {
        // Every field is checked, so all empty ones are marked at once.
        boolean empty = checkEmpty(mName);
        // |= does not short-circuit, so the checks after the first empty field still run.
        empty |= checkEmpty(mSurname);
        empty |= checkEmpty(mEmail);
        empty |= checkEmpty(mPassword);
        if (!empty) {
            // The busy state is switched on before the request; both listeners switch it off on
            // failure.
            setBusyStatus(true);
            // Name, surname and email go into the URL built by UrlComposer. The password is given
            // to SimpleRequest as a separate "password" pair, not to UrlComposer.
            getSpiceManager().execute(new SimpleRequest(UrlComposer.signup().signup(
                    mName.getText().toString(), mSurname.getText().toString(),
                    mEmail.getText().toString()),
                    AuthResponse.class, "password", mPassword.getText().toString()), new SignupListener());
        }
    }

    private void setPhone() {
        setBusyStatus(true);
        // The arguments are read again here, so they must still hold the phone and the code when
        // signup answers.
        getSpiceManager().execute(new SimpleRequest(UrlComposer.phone().setPhone(getPhoneNumber(), getVerificationCode()),
                GeneralResponse.class), new SetPhoneListener());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener is attached here, after onCreateView has made mSendButton.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSend();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_create_account, container, false);

        mName = (EditText) root.findViewById(R.id.edit_name);
        mSurname = (EditText) root.findViewById(R.id.edit_surname);
        mEmail = (EditText) root.findViewById(R.id.email);
        mPassword = (EditText) root.findViewById(R.id.password);
        // A password input type gives EditText a monospace face; this sets the default face back
        // so it matches the other fields.
        mPassword.setTypeface(Typeface.DEFAULT);
        mName.requestFocus();

        mSendButton = (Button) root.findViewById(R.id.next_step);

        return root;
    }

    private class SignupListener implements RequestListener<AuthResponse> {
        @Override
        public void onRequestFailure(SpiceException e) {
            setBusyStatus(false);
            Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
        }

        @Override
        public void onRequestSuccess(AuthResponse result) {
            try {
                // When readResponse returns false, the busy state is cleared and no session is
                // set. When it throws ApiException, the message is shown as well.
                if (ResponseHandler.getInstance().readResponse(getActivity(), result)) {
                    // The session is opened first, because the phone request carries its id.
                    VtalkieModel.getInstance().setSession(result.data.sid, result.data.expirationDate, result.data.user);
                    // The busy state stays on, since the phone request continues the same
                    // operation.
                    setPhone();
                } else {
                    setBusyStatus(false);
                }
            } catch (ApiException e) {
                setBusyStatus(false);
                Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
            }
        }
    }

    private class SetPhoneListener implements RequestListener<GeneralResponse> {
        @Override
        public void onRequestFailure(SpiceException e) {
            setBusyStatus(false);
            Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
        }

        @Override
        public void onRequestSuccess(GeneralResponse result) {
            // Cleared first, because this is the step's last request whatever its outcome.
            setBusyStatus(false);
            try {
                if (ResponseHandler.getInstance().readResponse(getActivity(), result)) {
                    // Only an accepted answer completes the step; otherwise the user stays on it
                    // with the busy state already off.
                    EventDispatcher.dispatch(new CompleteEvent(CreateAccountFragment.this));
                }
            } catch (ApiException e) {
                Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
            }
        }
    }
}
