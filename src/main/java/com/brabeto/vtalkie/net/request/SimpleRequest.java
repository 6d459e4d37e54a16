/*
 * Runs one HTTP call as a RoboSpice request. It is a GET by default, or a POST with a URL-encoded
 * form when the varargs constructor is used. loadDataFromNetwork picks the method by whether mForm
 * is set, maps a 200 body with the shared ObjectMapper onto the result class, and stamps the
 * status code and URL on the result. The static execute either runs a GET cached under its URL or,
 * with no network, asks the cache for that URL.
 */
package com.brabeto.vtalkie.net.request;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.SpiceRequest;
import com.brabeto.vtalkie.cache.CacheListener;
import com.brabeto.vtalkie.model.VtalkieModel;
import com.brabeto.vtalkie.net.response.BaseResponse;
import com.brabeto.vtalkie.utils.BaseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Generic GET request, or a POST when it is given a form; the JSON body is mapped by Jackson onto
 * the result class given to the constructor.
 */
public class SimpleRequest<Result extends BaseResponse> extends SpiceRequest<Result> {
    private static final String TAG = SimpleRequest.class.getSimpleName();
    private static final boolean DEBUG = false;

    private String mUrl;
    private List<NameValuePair> mForm;

    public SimpleRequest(String url, Class<Result> clazz) {
        super(clazz);
        mUrl = url;
    }

    /**
     * A POST whose form body carries the names and values given in turn, e.g. a password, which
     * would otherwise be logged with the URL.
     */
    public SimpleRequest(String url, Class<Result> clazz, String... form) {
        this(url, clazz);
        mForm = new ArrayList<NameValuePair>();
        // Names and values alternate, so an odd count makes form[i + 1] throw
        // ArrayIndexOutOfBoundsException. No arguments leave an empty but non-null list, which
        // still sends a POST.
        for (int i = 0; i < form.length; i += 2) {
            mForm.add(new BasicNameValuePair(form[i], form[i + 1]));
        }
    }

    public static <T extends BaseResponse> void execute(Context context, SpiceManager spiceManager, String url,
                                                        Class<T> responseClass, CacheListener<T> listener, long expires) {
        if (BaseUtils.isNetworkAvailable(context)) {
            // The URL is also the cache key, so a later offline call for the same URL can find
            // this response.
            spiceManager.execute(new SimpleRequest<T>(url, responseClass), url, expires, listener);
        } else {
            // The request is never built here; the cached copy stored under the URL is all the
            // listener can receive.
            spiceManager.getFromCache(responseClass, url, 0, listener);
        }
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    public Result loadDataFromNetwork() throws Exception {
        HttpClient client = new DefaultHttpClient();
        HttpUriRequest request = new HttpGet(mUrl);
        // A form replaces the GET already built with a POST on the same URL, with the body encoded
        // as name1=value1&name2=value2.
        if (mForm != null) {
            HttpPost httpPost = new HttpPost(mUrl);
            httpPost.setEntity(new UrlEncodedFormEntity(mForm, "UTF-8"));
            request = httpPost;
        }

        try {
            HttpResponse response = client.execute(request);
            StatusLine status = response.getStatusLine();

            ObjectMapper objectMapper = VtalkieModel.getInstance().getObjectMapper();
            Result result;

            // A non-200 reply closes the body stream to release the connection, then fails with
            // the reason phrase. So any result returned carries statusCode 200, which
            // ResponseHandler.readResponse requires before reading resultCode.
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
            // Runs only after the body is read into a string, so shutting down this per-request
            // client cannot cut the read short. It also runs when execute or parsing throws.
            client.getConnectionManager().shutdown();
        }
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
