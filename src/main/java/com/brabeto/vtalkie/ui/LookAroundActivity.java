/*
 * Shows nearby users as a timed sweep. Once onResume has a location fix, tapping the arc indicator
 * sends one closest-users request, and its listener hands the reply to onSearchResult. That method
 * starts an 8-second CountDownTimer, which grows a search distance from zero to the last user's
 * distance and uses DistanceCalculator to count how many users fall within it. Tapping the arc
 * during the sweep, once at least one user is counted, stops it and lists only those users;
 * otherwise the end of the timer lists them all, sliding the list up from the bottom. If no
 * location provider or fix is available, a prompt linking to the location settings replaces the
 * search views; mRequest marks a request in flight, since start only sends when it is null and
 * both the listener and onPause clear it.
 */
package com.brabeto.vtalkie.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.UsersAroundAdapter;
import com.brabeto.vtalkie.adapter.UsersAroundAdapter.UserLocation;
import com.brabeto.vtalkie.model.ApiException;
import com.brabeto.vtalkie.net.MyLocation;
import com.brabeto.vtalkie.net.request.SimpleRequest;
import com.brabeto.vtalkie.net.response.ResponseHandler;
import com.brabeto.vtalkie.net.response.UsersClosestResponse;
import com.brabeto.vtalkie.net.url.UrlComposer;
import com.brabeto.vtalkie.ui.widget.ArcIndicator;
import com.brabeto.vtalkie.utils.FormatUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class LookAroundActivity extends SimpleBackActivity implements AdapterView.OnItemClickListener {
    private static final boolean DEBUG = false;
    private static final String TAG = LookAroundActivity.class.getSimpleName();

    /**
     * Keeps a cursor at the first user farther than the last distance searched, which is also the
     * number of users within that distance. The count is right only when the users are ordered by
     * ascending dist, and distances must be passed in non-decreasing order, as the sweep does,
     * because each search resumes from the cursor. With dists 50, 120 and 300, search(100) leaves
     * the cursor at 1, and a later search(400) ends at 2, the last index, since no user lies
     * beyond. For an empty list the cursor stays at 0.
     */
    private static class DistanceCalculator {

        private final List<UserLocation> mUsers;
        private int mSearchCursor;

        private DistanceCalculator(List<UserLocation> users) {
            mUsers = users;
        }

        // Moves the cursor forward through the users until one lies beyond the given distance
        public void search(int distance) {
            int startFrom = getSearchCursor();
            for (int i = startFrom, L = mUsers.size(); i < L; i++) {
                UserLocation loc = mUsers.get(i);
                mSearchCursor = i;
                if (loc.dist > distance) {
                    return;
                }
            }
        }

        public int getSearchCursor() {
            return mSearchCursor;
        }
    }

    /**
     * Both outcomes clear mRequest first, so start no longer sees a pending request. A reply
     * reaches onSearchResult only when readResponse returns true, and an ApiException is shown as
     * an alert.
     */
    private class ClosestUserListener implements RequestListener<UsersClosestResponse> {
        @Override
        public void onRequestFailure(SpiceException exception) {
            mRequest = null;
            Crouton.showText(LookAroundActivity.this, exception.getMessage(), Style.ALERT);
        }

        @Override
        public void onRequestSuccess(UsersClosestResponse result) {
            mRequest = null;
            try {
                if (ResponseHandler.getInstance().readResponse(LookAroundActivity.this, result)) {
                    onSearchResult(result.data);
                }
            } catch (ApiException e) {
                Crouton.showText(LookAroundActivity.this, e.getMessage(), Style.ALERT);
            }
        }
    }

    private UsersAroundAdapter mAdapter;
    private ArcIndicator mArcIndicator;
    private DistanceCalculator mDistanceCalculator;
    /**
     * Null until the first fix arrives. onResume asks for a location only while this is null, so a
     * fix is kept across pauses.
     */
    private Location mCurrentLocation;
    private int[] mDistanceColors;
    private View mEmptyPreview;
    private boolean mFetchingData;
    private ListView mListView;
    private MyLocation mLocation;
    private String mNearbyText;
    private SimpleRequest<UsersClosestResponse> mRequest;
    private View mSearchResults;
    private boolean mSearchStarted;
    private TextView mSearchDistance;
    private TextView mSearchState;
    private CountDownTimer mSearchTimer;
    private TextView mSearchUsers;
    private ObjectAnimator mStateBeamAnimation;
    /**
     * The full result, kept so the stop tap can list a prefix of it.
     */
    private List<UserLocation> mUsers;

    /**
     * Whole metres with a unit suffix, so 250 becomes "250m".
     */
    private String formatDistance(long distance) {
        return distance + "m";
    }

    /**
     * Appends the count to the prefix_nearby text read in onCreate.
     */
    private String formatUsersResult(int count) {
        return mNearbyText + count;
    }

    private void getClosestUsers(Location location) {
        mRequest = new SimpleRequest<UsersClosestResponse>(
                UrlComposer.users().closest(location),
                UsersClosestResponse.class
        );
        getSpiceManager().execute(mRequest, new ClosestUserListener());
    }

    /**
     * Takes the last user's dist, cast to int, as the top of the sweep, which is the largest
     * distance only when the list is ordered by ascending dist. An empty list gives 0.
     */
    private int getMaxRange(List<UserLocation> users) {
        int maxRange = 0;
        if (users.size() > 0) {
            maxRange = (int) users.get(users.size() - 1).dist;
        }
        return maxRange;
    }

    private Point getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private void setLocation(Location location) {
        mCurrentLocation = location;
    }

    private void setProgress(boolean progress) {
        mFetchingData = progress;

        if (progress) {
            if (mEmptyPreview.getVisibility() == View.VISIBLE) {
                toggleSettingsPrompt(false);
            }
        }
    }

    /**
     * The list starts shifted down by the screen height and slides up over half that many
     * milliseconds, so a 1920-pixel-tall screen gives 960 ms. The pulsing "tap to stop" animation
     * is cancelled and dropped, and the distance panel, arc and state text are hidden, leaving
     * only the list.
     */
    private void showResults(List<UserLocation> users) {
        final int offset = getScreenSize().y;

        mAdapter.setResult(users);
        mAdapter.notifyDataSetChanged();

        mListView.setVisibility(View.VISIBLE);

        mListView.setTranslationY(offset);
        mListView.animate().translationY(0)
                .setDuration(offset * 300 / 600);

        if (mStateBeamAnimation != null) {
            mStateBeamAnimation.cancel();
            mStateBeamAnimation = null;
        }

        mSearchResults.setVisibility(View.GONE);
        mArcIndicator.setVisibility(View.GONE);
        mSearchState.setVisibility(View.GONE);
    }

    private void start() {
        // Without a location fix, or while a search is pending, tapping the arc does nothing.
        if (mCurrentLocation != null && mRequest == null) {
            mArcIndicator.setSearching(true);
            mSearchState.setVisibility(View.GONE);

            getClosestUsers(mCurrentLocation);
        }
    }

    /**
     * True shows the settings prompt and hides the list, arc and state text. False does the
     * reverse, which also makes the list visible even when it has no rows.
     */
    private void toggleSettingsPrompt(boolean enabled) {
        mEmptyPreview.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mListView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        mArcIndicator.setVisibility(enabled ? View.GONE : View.VISIBLE);
        mSearchState.setVisibility(enabled ? View.GONE : View.VISIBLE);

    }

    /**
     * Wires the views, and at first an arc tap starts the search; onSearchResult later replaces
     * that listener. The distance colours and the nearby prefix are read only once, here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_look_around);

        mDistanceColors = getResources().getIntArray(R.array.distance_colors);

        mListView = (ListView) findViewById(R.id.users_around);
        mArcIndicator = (ArcIndicator) findViewById(R.id.arc_indicator);
        mAdapter = new UsersAroundAdapter(this);

        mEmptyPreview = findViewById(R.id.empty_preview);
        mSearchState = (TextView) findViewById(R.id.search_state);
        mSearchResults = findViewById(R.id.search_results);
        mSearchDistance = (TextView) findViewById(R.id.search_distance);
        mSearchUsers = (TextView) findViewById(R.id.search_found_users);

        mNearbyText = getString(R.string.prefix_nearby);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mArcIndicator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                start();
            }
        });

        findViewById(R.id.location_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
    }

    /**
     * This screen is not finished, so Back returns to the results.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserLocation item = (UserLocation) parent.getItemAtPosition(position);

        FlurryAgent.logEvent("Look around user profile visit");
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("user", item.user);
        startActivity(intent);
    }

    /**
     * Stops any pending location lookup and any in-flight request. Clearing mRequest lets a later
     * tap send a new one.
     */
    @Override
    protected void onPause() {
        if (mLocation != null) {
            mLocation.cancel();
        }

        if (mRequest != null) {
            getSpiceManager().cancel(mRequest);
            mRequest = null;
        }

        super.onPause();
    }

    /**
     * getLocation returning false means no provider could be used, which shows the settings prompt
     * at once. Otherwise a prompt left visible by an earlier failure is hidden while the lookup
     * runs, for example after the user comes back from the settings screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mCurrentLocation == null) {
            mLocation = new MyLocation();
            boolean locationProviderUnavailable = !mLocation.getLocation(this, new MyLocation.LocationResult() {
                @Override
                public void gotLocation(final Location location) {
                    // The result is moved onto the UI thread before any view is touched. A null
                    // location means no fix, which brings up the settings prompt.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (location != null) {
                                setLocation(location);
                                mSearchState.setText(R.string.tap_to_start);
                            } else {
                                Crouton.showText(LookAroundActivity.this, R.string.error_no_location, Style.ALERT);
                                toggleSettingsPrompt(true);
                            }
                        }
                    });
                }
            });

            if (locationProviderUnavailable) {
                Crouton.showText(LookAroundActivity.this, R.string.error_no_location_provider, Style.ALERT);
                toggleSettingsPrompt(true);
            } else if (mEmptyPreview.getVisibility() == View.VISIBLE) {
                toggleSettingsPrompt(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The sweep's timer and the endlessly pulsing "tap to stop" animation would run on after
        // the screen is gone.
        if (mSearchTimer != null) {
            mSearchTimer.cancel();
        }
        if (mStateBeamAnimation != null) {
            mStateBeamAnimation.cancel();
        }
        super.onDestroy();
    }

    /**
     * From here on, an arc tap stops the sweep, but only once at least one user has been counted;
     * it then cancels the timer and lists the users within the current range. The adapter gets the
     * same colours and top range that the distance counter uses.
     */
    private void onSearchResult(List<UserLocation> users) {
        mUsers = users;

        mDistanceCalculator = new DistanceCalculator(users);

        final int usersTotal = users.size();
        final int rangeMax = getMaxRange(users);

        mArcIndicator.setProcessing(true);
        mArcIndicator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDistanceCalculator.getSearchCursor() > 0) {
                    mArcIndicator.setOnClickListener(null);

                    mSearchTimer.cancel();

                    // Given ascending order, subList(0, cursor) holds exactly the users within the
                    // range reached when the tap came.
                    showResults(mUsers.subList(0, mDistanceCalculator.getSearchCursor()));
                }
            }
        });

        mSearchDistance.setText(formatDistance(0));
        mSearchUsers.setText(formatUsersResult(0));
        mSearchState.setAlpha(0);
        mSearchState.setVisibility(View.VISIBLE);
        mSearchState.setText(getString(R.string.tap_to_stop));

        mAdapter.setColors(mDistanceColors);
        mAdapter.setRangeMax(rangeMax);

        // Fades the "tap to stop" text in and out once a second for as long as the sweep runs.
        // showResults and onDestroy cancel it.
        mStateBeamAnimation = ObjectAnimator.ofFloat(mSearchState, View.ALPHA, 0, 1);
        mStateBeamAnimation.setDuration(1000);
        mStateBeamAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mStateBeamAnimation.setRepeatCount(ValueAnimator.INFINITE);
        mStateBeamAnimation.setRepeatMode(ValueAnimator.REVERSE);

        mStateBeamAnimation.start();

        // The timer is created on the first result only and reused afterwards, ticking every 20 ms
        // for 8000 ms.
        if (mSearchTimer == null) {
            mSearchTimer = new CountDownTimer(8000, 20) {

                int range;

                @Override
                public void onTick(long millisUntilFinished) {
                    // The elapsed share of the 8000 ms scales rangeMax. With 6000 ms left and
                    // rangeMax 800, percent is 0.25 and range is 200.
                    float percent = 1.0F - millisUntilFinished / 8000.0F;
                    range = (int) (rangeMax * percent);

                    mDistanceCalculator.search(range);

                    mSearchUsers.setText(formatUsersResult(mDistanceCalculator.getSearchCursor()));
                    mSearchDistance.setText(formatDistance(range));
                    mSearchDistance.setTextColor(FormatUtils.formatColor(mDistanceColors, range, rangeMax));
                }

                // At the end the arc tap is disabled and every user is listed, with the count set
                // to the full total rather than the cursor.
                @Override
                public void onFinish() {
                    mArcIndicator.setOnClickListener(null);

                    mSearchUsers.setText(formatUsersResult(usersTotal));
                    showResults(mUsers);
                }
            };
        }

        mSearchResults.setVisibility(View.VISIBLE);

        // The results panel slides down into place from one panel height above.
        mSearchResults.setTranslationY(-mSearchResults.getHeight());
        mSearchResults.animate().translationY(0);

        mSearchTimer.start();

        FlurryAgent.logEvent("Look around");
    }
}
