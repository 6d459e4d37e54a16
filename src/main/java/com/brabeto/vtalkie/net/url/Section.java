/*
 * Base for the URL builders. On construction it reads the API base URI and the max_records limit
 * from the app resources, then lets the subclass pick its path segment through setupSection.
 * Subclasses call createBuilder to get the base URI plus their section, append their action and
 * query, and call createUrl to render the string. The session id is read from the model again on
 * every call.
 */
package com.brabeto.vtalkie.net.url;

import android.content.res.Resources;
import android.net.Uri;

import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.model.VtalkieModel;

public abstract class Section {
    private static final boolean DEBUG = false;
    private static final String TAG = Section.class.getSimpleName();

    /**
     * Query keys for the image sizes a request asks for; the values sent with them are pixel sizes
     * from dimension resources.
     */
    public static class Images {
        public static final String COMMENT_AVATAR = "images[comment_user]";
        public static final String LIST_AVATAR = "images[video_user]";
        public static final String USER_AVATAR = "images[user]";
        public static final String VIDEO = "images[video]";
    }

    private Resources mResources;
    private int mMaxRecords;
    private String mSection;
    private String mBaseUri;

    /**
     * setupSection runs inside this constructor, before any subclass field initialisers. Overrides
     * should therefore only call setSection.
     */
    public Section() {
        mResources = VtalkieModel.getInstance().getResources();
        mMaxRecords = mResources.getInteger(R.integer.max_records);
        mBaseUri = mResources.getString(R.string.http_api_uri);
        setupSection();
    }

    protected Uri.Builder createBuilder() {
        Uri.Builder builder = Uri.parse(mBaseUri).buildUpon();
        builder.appendPath(getSection());
        return builder;
    }

    /**
     * The builder's toString renders the URL with its path segments and query parameters encoded.
     */
    protected String createUrl(Uri.Builder builder) {
        return builder.toString();
    }

    public int getDimension(int res) {
        return mResources.getDimensionPixelSize(res);
    }

    public int getMaxRecords() {
        return mMaxRecords;
    }

    public Resources getResources() {
        return mResources;
    }

    public String getSection() {
        return mSection;
    }

    protected void setSection(String section) {
        mSection = section;
    }

    /**
     * Read fresh on each call rather than cached, so each URL carries the model's current session
     * id.
     */
    public String getSessionId() {
        VtalkieModel model = VtalkieModel.getInstance();
        return model.getSessionId();
    }

    protected abstract void setupSection();

}
