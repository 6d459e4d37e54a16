/*
 * Groups analytics event labels as public string constants; the values are human-readable phrases
 * rather than keys, and the class holds no state or behavior beyond them.
 */
package com.brabeto.vtalkie.events;

public class AnalyticsEvent {

    /**
     * Failure labels are grouped first and each value ends in the word fail, while matching labels
     * such as REGISTRATION_ATTEMPT appear further down.
     */
    public static final String REGISTRATION_ATTEMPT_FAIL = "Registration attempt fail";
    public static final String SIGNIN_FAIL = "Sign in fail";
    public static final String FACEBOOK_LOGIN_FAIL = "Facebook login fail";
    public static final String SMS_VERIFICATION_FAIL = "Verification SMS fail";
    public static final String CODE_VERIFICATION_FAIL = "Verification code fail";
    public static final String FORGOT_PASSWORD = "Password forgot";
    public static final String USER_SEARCH = "User search";
    public static final String PHONE_NUMBER_SEND = "Phone number send";
    public static final String MESSAGE_SEND = "Message send";
    /**
     * REGISTRATION_START, REGISTRATION_ATTEMPT and REGISTRATION hold three different strings, so
     * each stage of signing up keeps its own label.
     */
    public static final String REGISTRATION = "Registration";
    public static final String REGISTRATION_ATTEMPT = "Registration attempt";
    public static final String REGISTRATION_START = "Registration start";
    public static final String PHONE_VERIFY_CALL = "Phone verify call";
    public static final String PHONE_NUMBER_VERIFY = "Phone number verify";
    public static final String LOOK_AROUND = "Look around";
    public static final String LOOK_AROUND_USER_VISIT = "Look around user profile visit";
    public static final String VIDEO_UPLOAD = "Video upload";
    public static final String INVITATION_SMS_SEND = "Invitation SMS send";
    public static final String INVITATION_EMAIL_SEND = "Invitation Email send";
    public static final String PROFILE_EDIT = "Profile edit";
    public static final String PROFILE_SHARE = "Profile share";
    public static final String PROFILE_SHARE_PREVIEW = "Profile share preview";
    public static final String VIDEO_SHARE = "Video share";
    public static final String PHONES_CONNECT = "Phones connect";

}
