/*
 * Checked exception thrown by VtalkieModel.setSession() when the cached session cannot be rebuilt.
 */
package com.brabeto.vtalkie.model;

public class SessionException extends Exception {

    public SessionException(String message) {
        super(message);
    }

}
