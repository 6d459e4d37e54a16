/*
 * Distinct int request codes, so avatar and contact pick results can be told apart.
 */
package com.brabeto.vtalkie.model;

public class RequestCode {

    public static final int PICK_AVATAR = 1;
    public static final int PICK_CONTACT = 2;

}
