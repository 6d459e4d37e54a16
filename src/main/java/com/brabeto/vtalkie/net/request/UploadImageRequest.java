/*
 * Uploads a bitmap as a JPEG in a multipart POST and maps the JSON reply onto the given result
 * class. loadDataFromNetwork first calls createRequest to encode the image and build the body. It
 * then executes the POST on a fresh client and rejects any status but 200. Finally it parses the
 * body with the shared ObjectMapper and stamps the status code and URL on the result.
 */
package com.brabeto.vtalkie.net.request;

import android.graphics.Bitmap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.request.SpiceRequest;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.net.response.BaseResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadImageRequest<Result extends BaseResponse> extends SpiceRequest<Result> {
    private static final String TAG = UploadImageRequest.class.getSimpleName();
    private static final boolean DEBUG = false;

    private String mUrl;
    private Bitmap mImage;

    public UploadImageRequest(String url, Class<Result> clazz, Bitmap image) {
        super(clazz);
        mUrl = url;
        mImage = image;
    }

    @SuppressWarnings("deprecation")
    protected HttpPost createRequest(final String url, final Bitmap image) {
        final HttpPost httpPost = new HttpPost(url);

        // The whole JPEG, compressed at quality 90, is held in memory as a byte array before
        // sending.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        final byte[] data = baos.toByteArray();

        final MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The part is named image, and its file name carries the current time in milliseconds,
        // e.g. avatar1400000000000.jpg.
        multipartEntity.addPart("image", new ByteArrayBody(data, "avatar" + System.currentTimeMillis() + ".jpg"));
        httpPost.setEntity(multipartEntity);

        return httpPost;
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    public Result loadDataFromNetwork() throws Exception {
        HttpPost httpPost = createRequest(mUrl, mImage);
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
            // also when execution or parsing throws.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
