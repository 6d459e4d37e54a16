/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.brabeto.vtalkie.model;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

}
