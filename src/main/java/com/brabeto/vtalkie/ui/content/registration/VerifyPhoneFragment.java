/*
 * Runs the phone verification step of registration: on first resume it asks the server to send a
 * code by SMS and starts a sixty-second countdown, during which the code can be typed or is filled
 * in from an SMS sent by the configured number. When the countdown ends it asks the server for a
 * call instead. It then watches for a ringing call from that number or a hidden one, and after the
 * fragment resumes it polls the server with the prompt token until a code comes back. The private
 * State, changed only through setState, decides which views show, whether the timer runs and
 * whether the step is busy. Either path stores the code through a StoreDataEvent and dispatches a
 * CompleteEvent to finish the step.
 */
package com.brabeto.vtalkie.ui.content.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.events.EventDispatcher;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.CallPromptResponse;
import com.brabeto.vtalkie.net.response.GeneralResponse;
import com.brabeto.vtalkie.net.response.PromptCallbackResponse;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.utils.FormatUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerifyPhoneFragment extends StepFragment {

    private static final String TAG = VerifyPhoneFragment.class.getSimpleName();
    private static final boolean DEBUG = false;


    /**
     * matches() must cover the whole body, so the body has to end in four digits. The greedy
     * prefix makes group 1 the last four, e.g. "Code 12345" yields "2345".
     */
    private static final Pattern ACTIVATION_CODE_PATTERN = Pattern.compile(".*(\\d{4})");

    /**
     * Key under which the code is put into the StoreDataEvent bundle.
     */
    public static final String VERIFICATION_CODE = "verification_code";

    /**
     * Broadcast action for incoming SMS, registered in subscribe while the fragment is resumed.
     */
    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Created in onActivityCreated. setState starts it on entering WAITING_FOR_CODE and cancels it
     * for every other state.
     */
    private CountDownTimer mCountDownTimer;
    private String mCountDownPrefix;

    /**
     * The SMS path goes IDLE, WAITING_FOR_CODE, CODE_VALIDATION and back to WAITING_FOR_CODE. The
     * call path goes WAITING_FOR_CALL, INCOMING_CALL, CALL_VALIDATION.
     */
    private enum State {
        IDLE, WAITING_FOR_CODE, WAITING_FOR_CALL, INCOMING_CALL, CALL_VALIDATION, CODE_VALIDATION;
    }

    /**
     * Null until onActivityCreated calls setState(IDLE), so that first call passes the same-state
     * check.
     */
    private State mState;
    /**
     * Set by CallPromptListener on a good response and sent with each poll; it stays null until
     * then.
     */
    private String mPromptToken;
    private SmsListener mSmsListener;
    private CallListener mCallListener;

    private EditText mActivationCodeView;
    private Button mVerifyButton;
    private ViewGroup mActivationCodeHolder;
    private ProgressBar mVerifyProgress;
    private TextView mCountDownView;

    public VerifyPhoneFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // listeners
        mSmsListener = new SmsListener(getString(R.string.vtalkie_number));
        // Both listeners compare against the same configured number.
        mCallListener = new CallListener(getString(R.string.vtalkie_number));

        // timer
        mCountDownPrefix = getString(R.string.call_countdown);
        // Sixty seconds with one tick per second. The timer has to exist before setState(IDLE)
        // below, which cancels it.
        final long countDown = 60 * 1000;
        mCountDownTimer = new CountDownTimer(countDown, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks give milliseconds left; e.g. 59400 times 0.001 is 59.4, which is truncated
                // to 59 seconds before formatting.
                mCountDownView.setText(mCountDownPrefix + FormatUtils.formatAsTimeCode((int) (millisUntilFinished * 0.001)));
            }

            @Override
            public void onFinish() {
                onFinishTimer();
            }
        };

        // views
        mActivationCodeView.requestFocus();
        mVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVerificationCode();
            }
        });

        setState(State.IDLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_register_verify_phone, container, false);

        mActivationCodeView = (EditText) root.findViewById(R.id.access_code);
        mActivationCodeHolder = (ViewGroup) root.findViewById(R.id.access_code_holder);
        mVerifyButton = (Button) root.findViewById(R.id.verify);
        mVerifyProgress = (ProgressBar) root.findViewById(R.id.verify_progress);
        mCountDownView = (TextView) root.findViewById(R.id.countdown);

        return root;
    }
    
    /**
     * Called when the sixty seconds run out with no accepted code. It switches to the call path,
     * whose state hides the code field and shows progress.
     */
    private void onFinishTimer() {
    	mCountDownView.setText(R.string.countdown_finish);
    	requestPhoneCall();
    	setState(State.WAITING_FOR_CALL);
    }
    
    @Override
    public void onPause() {
        // Drops the SMS receiver and the call listener while paused, matching the registration
        // made in onResume.
        subscribe(false);
        final State state = getState();
        if (state == State.WAITING_FOR_CODE) {
        	// Only WAITING_FOR_CODE runs the timer. onResume starts it again, and start() counts
        	// from the full sixty seconds.
        	mCountDownTimer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribe(true);

        final State state = getState();
        // First resume after creation: asks for the SMS, and the state change starts the
        // countdown.
        if (state == State.IDLE) {
            sendCode();
            setState(State.WAITING_FOR_CODE);
        } else if (state == State.WAITING_FOR_CODE) {
        	mCountDownTimer.start();
        } else if (state == State.INCOMING_CALL) {
            startPolling();
            setState(State.CALL_VALIDATION);
        }
    }
    
    private void requestPhoneCall() {
        // The response goes to CallPromptListener, which keeps the token that startPolling needs.
        getSpiceManager().execute(new SimpleRequest(UrlComposer.phone().requestCallPrompt(getPhoneNumber()), CallPromptResponse.class), new CallPromptListener());
    }

    private void startPolling() {
        // PromptCallbackListener calls this again for each answer without a code, so polling
        // continues until a code, an error or a failure arrives.
        getSpiceManager().execute(new SimpleRequest(UrlComposer.phone().checkPromptCallback(getPromptToken(), getPhoneNumber()), PromptCallbackResponse.class), new PromptCallbackListener());
    }

    /**
     * Fills the field with the four digits from the SMS and submits them as if the button were
     * pressed. It then hides the button while the server checks.
     */
    private void onSmsReceived(String verificationCode) {
    	mActivationCodeView.setText(verificationCode);
        checkVerificationCode();
        setState(State.CODE_VALIDATION);
    }

    private void setState(State state) {
        // Re-entering the current state does nothing, so the timer is not restarted or cancelled a
        // second time.
        if (getState() == state) {
            return;
        }

        switch (state) {
            case IDLE:
                mActivationCodeHolder.setVisibility(View.VISIBLE);
                mVerifyButton.setVisibility(View.VISIBLE);
                mVerifyProgress.setVisibility(View.GONE);
                mCountDownView.setVisibility(View.VISIBLE);
                mCountDownTimer.cancel();
                setBusyStatus(false);
                break;
            case WAITING_FOR_CODE:
                mActivationCodeHolder.setVisibility(View.VISIBLE);
                mVerifyButton.setVisibility(View.VISIBLE);
                mVerifyProgress.setVisibility(View.GONE);
                mCountDownView.setVisibility(View.VISIBLE);
                mCountDownTimer.start();
                setBusyStatus(false);
                break;
            case WAITING_FOR_CALL:
            // Both call states hide the code entry and show progress but leave the step not busy.
            case INCOMING_CALL:
                mActivationCodeHolder.setVisibility(View.GONE);
                mVerifyButton.setVisibility(View.GONE);
                mVerifyProgress.setVisibility(View.VISIBLE);
                mCountDownView.setVisibility(View.VISIBLE);
                mCountDownTimer.cancel();
                setBusyStatus(false);
                break;
            case CALL_VALIDATION:
                mActivationCodeHolder.setVisibility(View.GONE);
                mVerifyButton.setVisibility(View.GONE);
                mVerifyProgress.setVisibility(View.VISIBLE);
                mCountDownView.setVisibility(View.VISIBLE);
                mCountDownTimer.cancel();
                setBusyStatus(true);
                break;
            // The code field stays visible but the button is hidden while the server checks the
            // code. CheckCodeListener clears the busy flag and waits for the code again.
            case CODE_VALIDATION:
                mActivationCodeHolder.setVisibility(View.VISIBLE);
                mVerifyButton.setVisibility(View.GONE);
                mVerifyProgress.setVisibility(View.GONE);
                mCountDownView.setVisibility(View.VISIBLE);
                mCountDownTimer.cancel();
                setBusyStatus(true);
                break;
        }

        // Stored last, so the same-state check above compares against the previous state.
        mState = state;
    }

    /**
     * true registers the SMS receiver and the call-state listener, and false removes both.
     * onResume and onPause call it in pairs.
     */
    private void subscribe(boolean subscribe) {
        if (subscribe) {
            getActivity().registerReceiver(mSmsListener, new IntentFilter(SMS_RECEIVED));

            TelephonyManager tm =
                    (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            getActivity().unregisterReceiver(mSmsListener);

            TelephonyManager tm =
                    (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private String getPhoneNumber() {
        Bundle args = getArguments();
        // The full number is the country code followed by the local number, both read from the
        // arguments under EnterPhoneFragment's keys.
        return args.getString(EnterPhoneFragment.COUNTRY_CODE) + args.getString(EnterPhoneFragment.PHONE_NUMBER);
    }

    private State getState() {
        return mState;
    }

    private String getPromptToken() {
        return mPromptToken;
    }

    private void setPromptToken(String token) {
        mPromptToken = token;
    }

    /**
     * Puts the code in a bundle under VERIFICATION_CODE and sends it out as a StoreDataEvent.
     */
    private void setActivationCode(String code) {
        Bundle data = new Bundle();
        data.putString(VERIFICATION_CODE, code);
        EventDispatcher.dispatch(new StoreDataEvent(data));
    }

    private void sendCode() {
        getSpiceManager().execute(new SimpleRequest(UrlComposer.phone().sendCode(getPhoneNumber()), GeneralResponse.class), new SendCodeListener());
    }

    /**
     * Sets an error on the field for empty or too short input, with the minimum length taken from
     * a resource integer. Otherwise it stores the code before sending it to the server, and
     * CheckCodeListener handles the answer.
     */
    private void checkVerificationCode() {
        final String verificationCodeString = mActivationCodeView.getText().toString();
        if (TextUtils.isEmpty(verificationCodeString)) {
            mActivationCodeView.setError(getString(R.string.error_empty_field));
        } else if (verificationCodeString.length() < getActivity().getResources().getInteger(R.integer.virification_code_length)) {
            mActivationCodeView.setError(getString(R.string.error_short_verification_code));
        } else {
            mActivationCodeView.setError(null);
            // Stored before the server answers, so a refused code is also sent out, and a later
            // accepted one is stored again.
            setActivationCode(verificationCodeString);
            getSpiceManager().execute(new SimpleRequest(UrlComposer.phone().checkCode(getPhoneNumber(), verificationCodeString), GeneralResponse.class), new CheckCodeListener());
        }
    }

    /**
     * Receives SMS broadcasts and passes the first code-bearing message from the expected sender
     * to onSmsReceived.
     */
    private class SmsListener extends BroadcastReceiver {
        private final String mSender;

        /**
         * Constructor
         *
         * @param sender the sender of activation SMS
         */
        public SmsListener(String sender) {
            mSender = sender;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the data (SMS data) bound to intent
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                try {

                    // Raw PDUs of the message parts. Any exception while reading them, such as a
                    // missing extra giving a null array, is logged to Crashlytics and the
                    // broadcast is ignored.
                    Object[] pdus = (Object[]) bundle.get("pdus");

                    SmsMessage[] messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < messages.length; i++) {
                        SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        final String messageFrom = message.getOriginatingAddress();
                        final String messageBody = message.getMessageBody();
                        messages[i] = message;

                        // The sender is compared with the configured number ignoring case. Other
                        // senders, and bodies that do not end in four digits, are skipped.
                        if (messageFrom.equalsIgnoreCase(mSender)) {
                            Matcher matcher = ACTIVATION_CODE_PATTERN.matcher(messageBody);
                            if (matcher.matches()) {
                                onSmsReceived(matcher.group(1));
                                // Stops at the first match, so one broadcast submits one code.
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                	Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Handles the send-code request. Neither success nor failure changes the state, so the
     * countdown keeps running either way.
     */
    private class SendCodeListener implements RequestListener<GeneralResponse> {
        @Override
        public void onRequestSuccess(GeneralResponse response) {
            try {
                // The event is logged only when readResponse returns true. An ApiException has its
                // message logged as the reason and shown as an alert.
                if (ResponseHandler.getInstance().readResponse(getActivity(), response)) {
                    FlurryAgent.logEvent("Phone number send");
                }
            } catch (final ApiException e) {
                FlurryAgent.logEvent("Verification SMS fail", new HashMap<String, String>() {{
                    put("Reason", e.getMessage());
                }});
                Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Crouton.showText(getActivity(), spiceException.getMessage(), Style.ALERT);
        }
    }

    /**
     * Answers the code check. With a good response the step completes; otherwise the user stays on
     * the SMS path.
     */
    private class CheckCodeListener implements RequestListener<GeneralResponse> {
        @Override
        public void onRequestSuccess(GeneralResponse response) {
            // The busy flag set by CODE_VALIDATION is cleared on both success and failure, and the
            // step waits for the code again, so a refused code can be retried or the call awaited.
            setBusyStatus(false);
            // Leaving CODE_VALIDATION restarts the sixty-second countdown, because entering
            // WAITING_FOR_CODE starts the timer.
            setState(State.WAITING_FOR_CODE);
            try {
                if (ResponseHandler.getInstance().readResponse(getActivity(), response)) {
                    FlurryAgent.logEvent("Phone number verify");
                    EventDispatcher.dispatch(new CompleteEvent(VerifyPhoneFragment.this));
                }
            } catch (final ApiException e) {
                FlurryAgent.logEvent("Verification code fail", new HashMap<String, String>() {{
                    put("Reason", e.getMessage());
                }});
                Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            setBusyStatus(false);
            setState(State.WAITING_FOR_CODE);
            Crouton.showText(getActivity(), spiceException.getMessage(), Style.ALERT);
        }
    }

    /**
     * Watches the call state and moves the flow to the call path when a matching call rings.
     */
    private class CallListener extends PhoneStateListener {
        private final String mCaller;

        private CallListener(String caller) {
            mCaller = caller;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // is call from Vtalkie? It calls from its number or with the number hidden.
                    if (TextUtils.isEmpty(incomingNumber) || incomingNumber.equals(mCaller)) {
                    	// This fires whatever the current state is. INCOMING_CALL hides the code
                    	// field, shows progress and cancels the timer.
                    	setState(State.INCOMING_CALL);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private class CallPromptListener implements RequestListener<CallPromptResponse> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Crouton.showText(getActivity(), spiceException.getMessage(), Style.ALERT);
        }

        @Override
        public void onRequestSuccess(CallPromptResponse response) {
            try {
                if (ResponseHandler.getInstance().readResponse(getActivity(), response)) {
                    // The token is kept only when readResponse returns true, and later poll
                    // requests read it.
                    setPromptToken(response.data.token);
                    FlurryAgent.logEvent("Phone verify call");
                }
            } catch (ApiException e) {
                Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
            }
        }


    }

    private class PromptCallbackListener implements RequestListener<PromptCallbackResponse> {
        @Override
        public void onRequestSuccess(PromptCallbackResponse response) {
            try {
                if (ResponseHandler.getInstance().readResponse(getActivity(), response)) {
                    // A null code means the call has not produced one yet, so the other branch
                    // polls again.
                    if (response.getCode() != null) {
                        // The busy overlay of CALL_VALIDATION is shared with the next step.
                        setBusyStatus(false);
                        // The code is stored and the step completed at once; the call path sends
                        // no separate check request.
                        setActivationCode(response.getCode());
                        EventDispatcher.dispatch(new CompleteEvent(VerifyPhoneFragment.this));
                    } else {
                        startPolling();
                    }
                }
            } catch (ApiException e) {
                // A VERIFY_PHONE result code (2005) dispatches a reset event instead of showing the error.
                if (response.resultCode == ResponseHandler.Errors.VERIFY_PHONE) {
                    setBusyStatus(false);
                    EventDispatcher.dispatch(new QueueManager.ResetEvent());
                } else {
                    // Other API errors only show an alert, and polling stops because nothing
                    // requests again.
                    Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
                }
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A network failure also ends polling, since no new request is made here.
            Crouton.showText(getActivity(), spiceException.getMessage(), Style.ALERT);
        }
    }

}
