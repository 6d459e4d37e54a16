/*
 * Collects the phone number when Next is pressed. Both fields are stripped to digits and checked
 * in turn. Once both hold digits, the pair goes to the registration flow in a StoreDataEvent
 * followed by a CompleteEvent. The data travels only through those events; the fragment keeps no
 * copy.
 */
package com.brabeto.vtalkie.ui.content.registration;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.events.EventDispatcher;

/**
 * First registration step: the phone number to verify, as a country calling code and a local
 * number. VerifyPhoneFragment joins the two, so the code is stored with its leading '+'.
 */
public class EnterPhoneFragment extends StepFragment {
    /**
     * Bundle keys that the later registration steps read the number back under.
     */
    public static final String COUNTRY_CODE = "country_code";
    public static final String PHONE_NUMBER = "phone_number";

    private EditText mCountryCode;
    private EditText mPhoneNumber;
    private Button mNextButton;

    /**
     * Only digits are kept, so "+44" gives "44" and "7700 900-123" gives "7700900123".
     */
    private static String digits(EditText field) {
        return field.getText().toString().replaceAll("\\D", "");
    }

    private void validateAndStore() {
        String countryCode = digits(mCountryCode);
        String phoneNumber = digits(mPhoneNumber);

        // Only the country code is checked first. While it is empty, the phone field's error is
        // left as it was from any earlier attempt.
        if (TextUtils.isEmpty(countryCode)) {
            mCountryCode.setError(getString(R.string.error_empty_field));
        } else if (TextUtils.isEmpty(phoneNumber)) {
            mCountryCode.setError(null);
            mPhoneNumber.setError(getString(R.string.error_empty_field));
        } else {
            mCountryCode.setError(null);
            mPhoneNumber.setError(null);

            Bundle data = new Bundle();
            // The '+' is added after stripping, so "44" is stored as "+44" however it was typed.
            data.putString(COUNTRY_CODE, "+" + countryCode);
            data.putString(PHONE_NUMBER, phoneNumber);
            // Dispatched before CompleteEvent, so the data goes out before the step is reported
            // done.
            EventDispatcher.dispatch(new StoreDataEvent(data));
            EventDispatcher.dispatch(new CompleteEvent(this));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Attached in onActivityCreated, after onCreateView has made the button.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndStore();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_enter_phone, container, false);

        mCountryCode = (EditText) root.findViewById(R.id.country_code);
        mPhoneNumber = (EditText) root.findViewById(R.id.phone_number);
        mPhoneNumber.requestFocus();

        mNextButton = (Button) root.findViewById(R.id.next_step);

        return root;
    }
}
