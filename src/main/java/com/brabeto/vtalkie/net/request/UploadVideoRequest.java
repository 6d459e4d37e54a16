/*
 * Uploads a video file in a multipart POST and reports upload progress through RoboSpice while it
 * is sent. createRequest builds a ProgressMultipartEntity whose listener turns bytes transferred
 * into a fraction of mFileSize. It stores that size before loadDataFromNetwork executes the POST.
 * The reply must have status 200; its body is parsed with the shared ObjectMapper and given the
 * status code and URL.
 */
package com.brabeto.vtalkie.net.request;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.request.SpiceRequest;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.net.apache.ProgressMultipartEntity;
import com.brabeto.vtalkie.net.response.BaseResponse;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class UploadVideoRequest<Result extends BaseResponse> extends SpiceRequest<Result> {
    private static final String TAG = UploadVideoRequest.class.getSimpleName();
    private static final boolean DEBUG = false;

    private String mUrl;
    private File mVideo;
    /**
     * Length the entity reports once the video part is added; the progress listener divides by it
     * on each callback.
     */
    private long mFileSize;

    public UploadVideoRequest(String url, Class<Result> clazz, File video) {
        super(clazz);
        mUrl = url;
        mVideo = video;
    }

    @SuppressWarnings("deprecation")
    protected HttpPost createRequest(final String url, File video) {
        final HttpPost httpPost = new HttpPost(url);
        ProgressMultipartEntity multipartEntity = new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                new ProgressMultipartEntity.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Float division gives the fraction sent, e.g. 512 of 2048 bytes publishes
                        // 0.25.
                        UploadVideoRequest.this.publishProgress((float) num / (float) mFileSize);
                    }
                });
        FileBody sendFile = new FileBody(new File(video.getAbsolutePath()));
        multipartEntity.addPart("video", sendFile);

        //cached file size here
        mFileSize = multipartEntity.getContentLength();

        // mFileSize is already set when execute later writes this entity, so progress callbacks
        // divide by the real length.
        httpPost.setEntity(multipartEntity);
        return httpPost;
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    public Result loadDataFromNetwork() throws Exception {
        final HttpPost httpPost = createRequest(mUrl, mVideo);
        HttpClient client = new DefaultHttpClient();
        HttpContext context = new BasicHttpContext();

        try {
            HttpResponse response = client.execute(httpPost, context);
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
            // Shuts down the per-request client after the body is read, and also when the upload
            // or parsing throws.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
