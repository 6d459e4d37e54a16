/*
 * Middle step of password restore: the user enters the code, which is sent with the email from
 * this fragment's arguments to the recovery check URL. When the server accepts it, the code is
 * handed on in a StoreDataEvent under CODE and a CompleteEvent is dispatched for this step.
 * Network failures and API errors show as alert croutons, and the busy overlay is cleared in both
 * callbacks.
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

public class RestoreVerifyCodeFragment extends StepFragment {
	/**
	 * RestorePasswordFragment reads this same key from its arguments.
	 */
	public static final String CODE = "code";
	private static final boolean DEBUG = true;
	private static final String TAG = RestoreVerifyCodeFragment.class
			.getSimpleName();

	private EditText mCode;
	private Button mSendButton;

	/**
	 * Assumes getArguments() is non-null and holds the email under
	 * RestoreEnterEmailFragment.EMAIL.
	 */
	private String getEmail() {
		return getArguments().getString(RestoreEnterEmailFragment.EMAIL);
	}

	private void validateAndSend() {
		if (DEBUG)
			Log.v(TAG, "Perform validation of code");

		// Declared final so the anonymous listener can capture the exact code that was validated
		// and send it on to the next step.
		final String code = mCode.getText().toString();
		// Only emptiness is checked here; whether the code is correct is decided by the server's
		// response.
		if (TextUtils.isEmpty(code)) {
			mCode.setError(getString(R.string.error_empty_field));
		} else {
			mCode.setError(null);

			// The overlay blocks further taps until one of the callbacks hides it again.
			setBusyStatus(true);
			getSpiceManager().execute(
					new SimpleRequest(UrlComposer.recovery().check(getEmail(),
							code), GeneralResponse.class),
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
								boolean isSuccess = ResponseHandler
										.getInstance().readResponse(
												getActivity(), result);
								// A false result from readResponse leaves the user on this step
								// with no event dispatched.
								if (isSuccess) {
									if (DEBUG)
										Log.v(TAG, "Send code: Success");

									// StoreDataEvent is dispatched before CompleteEvent, so the
									// code is handed over before the step reports completion;
									// RestorePasswordFragment reads it from its arguments under
									// this same key.
									Bundle data = new Bundle();
									data.putString(CODE, code);
									EventDispatcher
											.dispatch(new StoreDataEvent(data));
									EventDispatcher
											.dispatch(new CompleteEvent(
													RestoreVerifyCodeFragment.this));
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
		View root = inflater.inflate(R.layout.fragment_restore_validate_code,
				container, false);

		mCode = (EditText) root.findViewById(R.id.access_code);
		mCode.requestFocus();

		mSendButton = (Button) root.findViewById(R.id.next_step);

		return root;
	}

}
