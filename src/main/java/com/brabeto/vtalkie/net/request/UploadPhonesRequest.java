/*
 * Posts a list of phone numbers as one comma-joined multipart field and maps the JSON reply onto
 * the given result class. createRequest builds the body from mPhones. loadDataFromNetwork sends it
 * on a fresh client and accepts only status 200. It then parses the reply with the shared
 * ObjectMapper and records the status code and URL on the result.
 */
package com.brabeto.vtalkie.net.request;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.request.SpiceRequest;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.net.response.BaseResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadPhonesRequest<Result extends BaseResponse> extends SpiceRequest<Result> {
    private static final String TAG = UploadPhonesRequest.class.getSimpleName();
    private static final boolean DEBUG = false;

    private String mUrl;
    private ArrayList<String> mPhones;

    public UploadPhonesRequest(String url, Class<Result> clazz, ArrayList<String> phones) {
        super(clazz);
        mUrl = url;
        mPhones = phones;
    }

    @SuppressWarnings("deprecation")
    protected HttpPost createRequest(final String url, ArrayList<String> phones) {
        final HttpPost httpPost = new HttpPost(url);

        final MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        try {
            // All numbers go into a single part named phones, e.g. 123 and 456 become "123,456".
            multipartEntity.addPart("phones", new StringBody(TextUtils.join(",", phones)));
        } catch (UnsupportedEncodingException e) {
            // skip it
        }
        // If StringBody throws UnsupportedEncodingException, the entity is still set, only without
        // the phones part.
        httpPost.setEntity(multipartEntity);

        return httpPost;
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    public Result loadDataFromNetwork() throws Exception {
        HttpPost httpPost = createRequest(mUrl, mPhones);
        HttpClient client = new DefaultHttpClient();

        try {
            HttpResponse response = client.execute(httpPost);
            StatusLine status = response.getStatusLine();

            ObjectMapper objectMapper = VtalkieModel.getInstance().getObjectMapper();
            Result result;

            // A non-200 reply closes the body stream and fails with the reason phrase, so a
            // returned result always has statusCode 200.
            if (status.getStatusCode() != HttpStatus.SC_OK) {
                response.getEntity().getContent().close();
                throw new IOException(status.getReasonPhrase());
            } else {
                String body = EntityUtils.toString(response.getEntity());
                result = objectMapper.readValue(body, getResultType());
            }

            result.statusCode = status.getStatusCode();
            result.requestUrl = mUrl;
            return result;
        } finally {
            // Shuts down the per-request client after the body has been read into a string, and
            // also on failure.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
