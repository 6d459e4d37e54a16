/*
 * First screen of password recovery inside a step queue. The Send button checks the email field,
 * shows the busy state and sends a recovery request through the spice manager. Every reply clears
 * the busy state. An accepted reply posts the email as step data and then completes the step. A
 * network failure, or an ApiException from the response handler, shows its message as an alert
 * Crouton and leaves the user on this step.
 */
package com.brabeto.vtalkie.ui.content.registration;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.GeneralResponse;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.url.UrlComposer;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * First recovery step. Asks the server to send a recovery code to the entered email, and on
 * success hands the email to later steps.
 */
public class RestoreEnterEmailFragment extends StepFragment {
	/**
	 * RestoreVerifyCodeFragment and RestorePasswordFragment read this key from their arguments.
	 */
	public static final String EMAIL = "email";
	private static final boolean DEBUG = true;
	private static final String TAG = RestoreEnterEmailFragment.class
			.getSimpleName();

	private EditText mEmail;
	private Button mSendButton;

	/**
	 * Only emptiness is checked, so any non-empty text, even whitespace, is sent as typed.
	 */
	private void validateAndSend() {
		if (DEBUG)
			Log.v(TAG, "Perform validation of email");

		// Final so the listener below can still read it when the reply arrives.
		final String email = mEmail.getText().toString();
		if (TextUtils.isEmpty(email)) {
			mEmail.setError(getString(R.string.error_empty_field));
		} else {
			mEmail.setError(null);

			// Set before execute; each callback clears it as its first step.
			setBusyStatus(true);
			getSpiceManager().execute(
					new SimpleRequest(UrlComposer.recovery().request(email),
							GeneralResponse.class),
					new RequestListener<GeneralResponse>() {

						@Override
						public void onRequestFailure(SpiceException e) {
							setBusyStatus(false);
							Crouton.showText(getActivity(), e.getMessage(),
									Style.ALERT);
						}

						@Override
						public void onRequestSuccess(GeneralResponse result) {
							setBusyStatus(false);
							try {
								// A false result stops here, so the step neither stores data nor
								// completes.
								if (ResponseHandler.getInstance().readResponse(
										getActivity(), result)) {
									// The email is stored before completion, so the next step
									// gets it in its arguments.
									Bundle data = new Bundle();
									data.putString(EMAIL, email);
									EventDispatcher
											.dispatch(new StoreDataEvent(data));
									EventDispatcher
											.dispatch(new CompleteEvent(
													RestoreEnterEmailFragment.this));
								}
							} catch (ApiException e) {
								Crouton.showText(getActivity(), e.getMessage(),
										Style.ALERT);
							}
						}

					});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Wired here because onCreateView, which sets mSendButton, has already run by this point.
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndSend();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_restore_enter_email,
				container, false);

		mEmail = (EditText) root.findViewById(R.id.email);
		// Focus goes to the email field as soon as the view is built.
		mEmail.requestFocus();

		mSendButton = (Button) root.findViewById(R.id.next_step);

		return root;
	}

}
