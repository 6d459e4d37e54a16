package com.brabeto.vtalkie.net.response;

import android.app.Activity;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.ui.AuthActivity;
import com.brabeto.vtalkie.utils.BaseUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.apache.http.HttpStatus;

/**
 * Class serves for handling responses.
 * <ul>
 *     <li>Handles specific result codes with redirects or throws an API exception with the server message.</li>
 *     <li>If there's no response or the HTTP status isn't 200, shows a connectivity notification and returns false.</li>
 *     <li>Return true when response has result 0 and can be processed as it was correct</li>
 * </ul>
 */
public class ResponseHandler {
    private static final String TAG = ResponseHandler.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Eager stateless singleton; every call uses only its arguments.
     */
    private static final ResponseHandler mInstance = new ResponseHandler();

    private ResponseHandler() {
    }

    public static ResponseHandler getInstance() {
        return mInstance;
    }

    /**
     * Handles result codes that shall be treated specific way or throws exception otherwise
     *
     * @param activity    Activity instance
     * @param response    Instance of data from response
     * @return true if resultCode == 0, false otherwise
     * @throws ApiException if the response carries an error result code other than an invalid session
     */
    public boolean readResponse(Activity activity, BaseResponse response) throws ApiException {
        // Stays false on every path except resultCode 0; other codes redirect or throw.
        boolean ok = false;

        // A null response or a non-200 status shows a notice instead of throwing.
        if (response != null && response.statusCode == HttpStatus.SC_OK) {
            switch (response.resultCode) {
                case 0:
                    ok = true;
                    break;
                // Clears stored auth and restarts at AuthActivity in a new task, returning false
                // without throwing.
                case Errors.INVALID_SESSION:
                    VtalkieModel.getInstance().clearAuthCache();
                    activity.startActivity(BaseUtils.createNewTaskIntent(activity, AuthActivity.class));
                    break;
                case Errors.SIGNUP:
                        // Adds each non-null field error in the order name, surname, email, password,
                        // e.g. "Invalid. Name: too short. "; data also echoes the submitted values.
                        StringBuilder message = new StringBuilder(response.message).append(". ");
                        try {
                            AuthResponse authResponse = (AuthResponse)response;
                            if (authResponse.data != null && authResponse.data.errors != null) {
                                if (authResponse.data.errors.name != null) {
                                    message.append("Name: ").append(authResponse.data.errors.name).append(". ");
                                }
                                if (authResponse.data.errors.surname != null) {
                                    message.append("Surname: ").append(authResponse.data.errors.surname).append(". ");
                                }
                                if (authResponse.data.errors.email != null) {
                                    message.append("Email: ").append(authResponse.data.errors.email).append(". ");
                                }
                                if (authResponse.data.errors.password != null) {
                                    message.append("Password: ").append(authResponse.data.errors.password).append(". ");
                                }
                            }
                        } catch (ClassCastException e) {
                            // not an auth response, only the server message is used
                        }
                        // This always throws, so the case never falls through into default.
                        throw new ApiException(message.toString());
                // Every other nonzero code, including VERIFY_PHONE, throws with the server
                // message.
                default:
                    throw new ApiException(response.message);
            }
        } else {
            // With a network present, the failure is reported as a server problem rather than a
            // lost connection.
            if (BaseUtils.isNetworkAvailable(activity)) {
                Crouton.showText(activity, R.string.error_server_connectivity, Style.ALERT);
            } else {
                Crouton.showText(activity, R.string.error_no_connection, Style.ALERT);
            }
        }

        return ok;
    }

    public static class Errors {
        public static final int INVALID_SESSION = 1004;
        public static final int VERIFY_PHONE = 2005;
        public static final int SIGNUP = 1802;
    }
}
