/*
 * Builds request URLs for the users part of the API. Each public method takes a fresh builder from
 * createBuilder and appends one action path segment and its query parameters. The parameters
 * always include the session id from getSessionId and an avatar size in pixels read from a
 * dimension resource. The method then returns the string made by createUrl.
 */
package com.brabeto.vtalkie.net.url;

import android.location.Location;
import android.net.Uri;

import com.brabeto.vtalkie.R;

public class UsersSection extends Section
{
    @Override
    protected void setupSection()
    {
        setSection("users");
    }

    public String profile(final int id)
    {
        Uri.Builder builder = createBuilder();
        builder.appendPath("profile");
        builder.appendQueryParameter("id", Integer.toString(id));
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(getDimension(R.dimen.avatar_contact)));
        return createUrl(builder);
    }

    public String search(final String search)
    {
        Uri.Builder builder = createBuilder();
        builder.appendPath("search");
        builder.appendQueryParameter("limit", "50");
        // The raw search text is passed as is, and Uri.Builder percent-encodes it, so spaces or
        // ampersands in it cannot break the query.
        builder.appendQueryParameter("s", search);
        builder.appendQueryParameter("sid", getSessionId());
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(getDimension(R.dimen.avatar_contact)));
        return createUrl(builder);
    }

    public String closest(final Location location)
    {
        Uri.Builder builder = createBuilder();
        builder.appendPath("closest");
        builder.appendQueryParameter("limit", "50");
        builder.appendQueryParameter("sid", getSessionId());
        // Double.toString switches to exponent form for small magnitudes, so a latitude of 0.0005
        // is sent as "5.0E-4".
        builder.appendQueryParameter("lat", Double.toString(location.getLatitude()));
        builder.appendQueryParameter("lon", Double.toString(location.getLongitude()));
        // Nearby results ask for the avatar_best_fit_size dimension instead of the avatar_contact
        // size used by profile and search.
        builder.appendQueryParameter(Images.USER_AVATAR, Integer.toString(getDimension(R.dimen.avatar_best_fit_size)));
        return createUrl(builder);
    }

}
