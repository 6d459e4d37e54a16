/*
 * Walks the account creation flow from AuthActivity into CreateAccountActivity against the test
 * server started by Host. In the phone step the server prints an SMS or CALL line carrying the
 * code, which Host.printed captures. In the code step the test types the code, delivers it as an
 * SMS broadcast, or simulates the phone call through the shadow TelephonyManager with a pause and
 * resume. In the account step the form is sent and the server's answer is checked. The tests also
 * cover refused input at each step and restarting the phone step.
 */
package com.brabeto.vtalkie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.model.vo.User;
import com.brabeto.vtalkie.ui.content.registration.VerifyPhoneFragment;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Random;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {

    private ActivityController<CreateAccountActivity> mController;
    private CreateAccountActivity mActivity;
    /** The local number of this test's phone; the country code is +44. */
    private String mPhone;

    @Before
    public void setUp() {
        Host.start();
        Host.keepPrinted();
        // The create-account button must start CreateAccountActivity, and that exact intent is
        // used to build the activity under test.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(R.id.button_create_account).performClick();
        Intent intent = shadowOf(auth).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), intent.getComponent().getClassName());
        mController = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup();
        mActivity = mController.get();
        // Ten digits: "7700" plus a number from 100000 to 999999, for example 7700123456.
        mPhone = "7700" + (100000 + new Random().nextInt(900000));
    }

    @After
    public void tearDown() {
        // The device makes the application once per process; Robolectric makes one per test and keeps the singletons.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void typedSmsCodeAndAccountFormOpenMainScreenWithANewUserWhoSignsInAgain() {
        toAccountStep(code(enterPhone()));
        String email = "fay" + mPhone + "@mail.example";
        sendAccount("Fay", "Tester", email, "secret1");

        Host.waitUntil("main screen", () -> mActivity.isFinishing());
        // The plain password must not appear in the signup query the server recorded.
        assertFalse(ApiServer.lastQuery("signup/signup").contains("secret1"));
        Host.next(mActivity, MainActivity.class);
        User user = VtalkieModel.getInstance().getCurrentUser();
        assertEquals("Fay", user.name);
        // Signing in through the API with the same email and password must give the same user id
        // and the phone in +44 form.
        JsonNode again = Host.api("auth/email", "email", email, "password", "secret1").get("data").get("user");
        assertEquals(user.id, again.get("id").asInt());
        assertEquals("+44" + mPhone, again.get("phone").asText());
    }

    @Test
    public void smsFromTheVtalkieNumberIsReadAndOthersAreIgnored() {
        String sms = enterPhone();

        // The same text from another number must be ignored and leave the code field empty; sent
        // from vtalkie_number, it must carry the flow on to the account step.
        deliverSms("+15550199", sms);
        assertEquals("", field(R.id.access_code).getText().toString());
        deliverSms(mActivity.getString(R.string.vtalkie_number), sms);

        Host.waitUntil("account step", () -> mActivity.findViewById(R.id.edit_name) != null);
    }

    @Test
    public void smsWithARefusedCodeLeavesTheCodeToBeTypedAgain() {
        String code = code(enterPhone());
        // The code sent is always wrong: 2222 unless the real code is 1111. The verify button must
        // stay, and the real code must still pass.
        deliverSms(mActivity.getString(R.string.vtalkie_number), "Your code is " + (code.equals("1111") ? "2222" : "1111"));
        Host.waitUntil("refused", () -> Host.shown(mActivity).contains("Wrong verification code"));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.verify).getVisibility());
        toAccountStep(code);
    }

    @Test
    public void afterTheCountdownTheCallGivesTheCode() {
        enterPhone();
        // 61 seconds of looper time ends the countdown, after which the server must print a CALL
        // line for the phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Host.printed("^CALL \\+44" + mPhone + " .*(\\d{4})$");
        // An empty request queue means the call prompt request has finished before the phone
        // rings.
        Host.waitUntil("call prompt token", () -> mActivity.getSpiceManager().getPendingRequestCount() == 0);

        // The call comes from the Vtalkie number.
        ringAndAnswer(mActivity.getString(R.string.vtalkie_number));

        Host.waitUntil("account step", () -> mActivity.findViewById(R.id.edit_name) != null);
        assertEquals(View.GONE, mActivity.findViewById(R.id.block_layer).getVisibility());
    }

    @Test
    public void callWithoutAPromptStartsTheQueueAgain() {
        enterPhone();

        // A call with a hidden number comes before any call prompt was asked for: the server knows no token (2005).
        ringAndAnswer("");

        Host.waitUntil("phone step again", () -> mActivity.findViewById(R.id.access_code) == null
                && mActivity.findViewById(R.id.phone_number) != null);
        assertEquals("", field(R.id.phone_number).getText().toString());
        assertEquals(View.GONE, mActivity.findViewById(R.id.block_layer).getVisibility());
    }

    @Test
    public void refusesAnEmptyPhoneNumberAndAnEmptyOrShortCode() {
        field(R.id.country_code).setText("+44");
        mActivity.findViewById(R.id.next_step).performClick();
        // Idling runs the click handling, so the error and the missing code step can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mActivity.getString(R.string.error_empty_field), field(R.id.phone_number).getError());
        assertNull(mActivity.findViewById(R.id.access_code));

        enterPhone();
        mActivity.findViewById(R.id.verify).performClick();
        assertEquals(mActivity.getString(R.string.error_empty_field), field(R.id.access_code).getError());
        // Three digits are shorter than the four-digit code, so a different error replaces the
        // empty-field error.
        field(R.id.access_code).setText("123");
        mActivity.findViewById(R.id.verify).performClick();
        assertEquals(mActivity.getString(R.string.error_short_verification_code), field(R.id.access_code).getError());
    }

    @Test
    public void signupRefusesEmptyFieldsThenShowsTheServersErrors() {
        toAccountStep(code(enterPhone()));

        sendAccount("", "Tester", "gus" + mPhone + "@mail.example", "");
        assertEquals(mActivity.getString(R.string.error_empty_field), field(R.id.edit_name).getError());
        assertEquals(mActivity.getString(R.string.error_empty_field), field(R.id.password).getError());
        // Only the empty name and password are flagged, and no request is sent; the next send
        // reaches the server.
        assertNull(field(R.id.email).getError());

        sendAccount("Gus", "Tester", "not-an-email", "abc");
        // The server's errors are joined into one message, which must never echo the password
        // itself.
        Host.waitUntil("signup message", () -> Host.shown(mActivity).contains("Invalid. Email: invalid. Password: too short."));
        assertFalse(Host.shown(mActivity).contains("Password: abc"));
        assertFalse(mActivity.isFinishing());
    }

    private EditText field(int id) {
        return (EditText) mActivity.findViewById(id);
    }

    /** Sends the phone step and returns the text of the SMS that the server sends to the phone. */
    private String enterPhone() {
        field(R.id.country_code).setText("+44");
        field(R.id.phone_number).setText(mPhone);
        mActivity.findViewById(R.id.next_step).performClick();
        Host.waitUntil("code step", () -> mActivity.findViewById(R.id.access_code) != null);
        // Returns the captured SMS text following the phone number in the server's printed line.
        return Host.printed("^SMS \\+44" + mPhone + " (.*)$");
    }

    private static String code(String sms) {
        // Keeps only the last four digits: "Your code is 4821" gives "4821"; text not ending in
        // four digits is returned unchanged.
        return sms.replaceAll(".*(\\d{4})$", "$1");
    }

    private void toAccountStep(String code) {
        field(R.id.access_code).setText(code);
        mActivity.findViewById(R.id.verify).performClick();
        Host.waitUntil("account step", () -> mActivity.findViewById(R.id.edit_name) != null);
    }

    private void sendAccount(String name, String surname, String email, String password) {
        field(R.id.edit_name).setText(name);
        field(R.id.edit_surname).setText(surname);
        field(R.id.email).setText(email);
        field(R.id.password).setText(password);
        mActivity.findViewById(R.id.next_step).performClick();
    }

    /** The phone rings from the number ("" when hidden) and the call screen covers the app until the call ends. */
    private void ringAndAnswer(String number) {
        TelephonyManager telephony = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing is seen first; the pause and resume around the return to idle stand for the call
        // screen covering the app.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        shadowOf(Looper.getMainLooper()).idle();
        mController.pause();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        mController.resume();
    }

    /** Delivers an SMS as the system does: an SMS_RECEIVED broadcast with its PDU. */
    private void deliverSms(String from, String body) {
        Intent intent = new Intent(VerifyPhoneFragment.SMS_RECEIVED);
        // The broadcast carries a one-element pdus array and the 3gpp format, the same extras a
        // received SMS has.
        intent.putExtra("pdus", new Object[]{pdu(from, body)});
        intent.putExtra("format", "3gpp");
        mActivity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GSM SMS-DELIVER PDU with no service centre, the sender and the body in the 7-bit default alphabet. */
    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        out.write(0x00);
        out.write(0x04);
        // The address length counts digits, not bytes.
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            // Digits are packed two per byte with the second digit in the high nibble: "15550199"
            // gives 0x51 0x55 0x10 0x99; an odd count pads the last high nibble with 0xF.
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
        out.write(0x00);
        out.write(0x00);
        out.write(new byte[]{0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The user data length counts septets, one per character.
        out.write(body.length());
        // Letters, digits and spaces have their ASCII values in the default alphabet; septets are packed LSB first.
        byte[] packed = new byte[(body.length() * 7 + 7) / 8];
        for (int i = 0; i < body.length(); i++) {
            int septet = body.charAt(i) & 0x7F;
            int bit = i * 7;
            // The compound assignment keeps only the low eight bits in this byte; the bits that
            // overflow are written into the next byte below.
            packed[bit / 8] |= septet << (bit % 8);
            // A septet starting at bit offset 0 or 1 fits in one byte; at offset 7, for example,
            // one bit stays here and six go to the next byte.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= septet >> (8 - bit % 8);
            }
        }
        out.write(packed, 0, packed.length);
        return out.toByteArray();
    }
}
