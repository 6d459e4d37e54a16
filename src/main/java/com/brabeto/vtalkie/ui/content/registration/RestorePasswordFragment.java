/*
 * Final step of password restore: the user types a new password twice, it is checked locally for
 * being non-empty and matching, then posted to the recovery reset URL built from the email and
 * code carried in this fragment's arguments. A successful response makes its session id, expiry
 * date and user the model's current session, and a CompleteEvent is then dispatched for this step.
 * Network failures and API errors show as alert croutons, and API errors are also logged as an
 * analytics event. StepFragment's busy overlay is shown while the request runs and cleared in both
 * callbacks.
 */
package com.brabeto.vtalkie.ui.content.registration;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.AuthResponse;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.url.UrlComposer;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

public class RestorePasswordFragment extends StepFragment {
	private static final boolean DEBUG = true;
	private static final String TAG = RestorePasswordFragment.class
			.getSimpleName();

	private EditText mPassword;
	private EditText mPasswordAgain;

	private Button mSendButton;

	/**
	 * Stored by the previous step under RestoreVerifyCodeFragment.CODE.
	 */
	private String getCode() {
		return getArguments().getString(RestoreVerifyCodeFragment.CODE);
	}

	/**
	 * Both argument getters assume getArguments() is non-null, so this fragment must be created
	 * with an arguments bundle holding the email and code.
	 */
	private String getEmail() {
		return getArguments().getString(RestoreEnterEmailFragment.EMAIL);
	}

	private void validateAndSend() {
		if (DEBUG)
			Log.v(TAG, "Perform validation of password");

		String password = mPassword.getText().toString();
		String passwordAgain = mPasswordAgain.getText().toString();

		// Checks run in order: an empty first field is flagged first, otherwise a mismatch is
		// flagged on the second field, and only when both pass are old errors cleared and the
		// request sent; "abc" and "abd" flag the second field and send nothing.
		if (TextUtils.isEmpty(password)) {
			mPassword.setError(getString(R.string.error_empty_field));
		} else if (!TextUtils.equals(password, passwordAgain)) {
			mPasswordAgain.setError(getString(R.string.error_password_match));
		} else {
			mPassword.setError(null);
			mPasswordAgain.setError(null);

			// The overlay blocks further taps until a callback clears it, so the button cannot
			// fire a second reset while this one is pending.
			setBusyStatus(true);
			getSpiceManager().execute(new SimpleRequest(UrlComposer.recovery()
					.reset(getEmail(), getCode()),
					AuthResponse.class, "password", password), new RequestListener<AuthResponse>() {

				@Override
				public void onRequestFailure(SpiceException e) {
					setBusyStatus(false);
					Crouton.showText(getActivity(), e.getMessage(),
							Style.ALERT);
				}

				@Override
				public void onRequestSuccess(AuthResponse result) {
					setBusyStatus(false);
					try {
						// Only a true result from readResponse stores the session; an ApiException
						// it throws is handled by the catch below.
						boolean isSuccess = ResponseHandler.getInstance()
								.readResponse(getActivity(), result);
						if (isSuccess) {
							User appUser = result.data.user;
							// The session is stored before the CompleteEvent is dispatched, so it
							// is in place by the time the step reports completion.
							VtalkieModel.getInstance().setSession(
									result.data.sid, result.data.expirationDate,
									appUser);
							EventDispatcher.dispatch(new CompleteEvent(
									RestorePasswordFragment.this));
						}
					} catch (ApiException e) {
						// The error message is passed as the "Reason" parameter of the analytics
						// event.
						Map<String, String> map = new HashMap<String, String>() {
							{
								put("Reason", e.getMessage());
							}
						};
						FlurryAgent.logEvent("Registration attempt fail", map);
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

		// The listener is attached here because onCreateView has already assigned mSendButton by
		// this point.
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
		View root = inflater.inflate(R.layout.fragment_restore_password,
				container, false);

		mPassword = (EditText) root.findViewById(R.id.password);
		mPasswordAgain = (EditText) root.findViewById(R.id.password_again);

		// Both fields are set to the default typeface in code, overriding any typeface from the
		// layout.
		mPassword.setTypeface(Typeface.DEFAULT);
		mPasswordAgain.setTypeface(Typeface.DEFAULT);
		mPassword.requestFocus();

		mSendButton = (Button) root.findViewById(R.id.next_step);

		return root;
	}

}
