package com.brabeto.vtalkie.net.response;

/**
 * Contains all necessary elements for response handling
 */
public abstract class BaseResponse {
    /**
     * Filled from the JSON body; ResponseHandler treats resultCode 0 as success.
     */
    public int resultCode;
    public String message;

    /**
     * HTTP status code of the response.
     */
    public int statusCode;

    /**
     * URL of the request that produced this response.
     */
    public String requestUrl;
}
