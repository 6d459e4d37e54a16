package com.brabeto.vtalkie.net.response;

/**
 * Response without additional data
 */
public class GeneralResponse extends BaseResponse {
}
