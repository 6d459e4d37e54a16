/*
 * Robolectric tests for the look around screen: users are planted on the server at chosen
 * distances north of a random place, the location providers are switched through the location
 * manager's shadow, and the screen is reached through the friend lookup. locateAndTap simulates a
 * fix at the place and taps the arc's centre through the window, then waits for the server's
 * answer. The tests then advance the main looper to let the sweep run and check the listed users,
 * their order, distances and colours. Users must be placed before the tap, since the server is
 * asked once per search.
 */
package com.brabeto.vtalkie.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brabeto.vtalkie.Host;
import com.brabeto.vtalkie.R;
import com.brabeto.vtalkie.adapter.UsersAroundAdapter.UserLocation;
import com.brabeto.vtalkie.ui.widget.ArcIndicator;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LookAroundActivityTest {
    /** One degree of latitude, in metres. */
    private static final double DEGREE = 111195;

    /**
     * The test's place in degrees, drawn anew in setUp; every placed user and every fix is given
     * relative to it.
     */
    private double mLat;
    private double mLon;
    private JsonNode mMe;
    private ShadowLocationManager mLocations;

    @Before
    public void setUp() {
        Host.start();
        // A place of this test's own, far from the users other tests place.
        Random random = new Random();
        // Latitude is drawn from [-60, 60) and longitude from [-170, 170); the few kilometres
        // placed adds stay well within valid latitudes.
        mLat = -60 + random.nextDouble() * 120;
        mLon = -170 + random.nextDouble() * 340;
        mMe = Host.newAccount("Ann", "secret1");
        // Shadow of the application's location manager, used both to switch providers and to
        // simulate fixes.
        mLocations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
    }

    /** A user placed the given metres north of this test's place. */
    private JsonNode placed(String name, double metresNorth) {
        JsonNode account = Host.newAccount(name, "secret1");
        // The placement is a users/closest call made as the new account at the shifted position,
        // with only latitude moved.
        Host.call(account, "users/closest", "lat", String.valueOf(mLat + metresNorth / DEGREE),
                "lon", String.valueOf(mLon));
        return account;
    }

    /** Look around, opened from the contacts tab's friend lookup, with the given providers on. */
    private LookAroundActivity openLookAround(boolean gps, boolean network) {
        // Providers are set before the screen opens, so its first check of them sees these values.
        mLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        FriendLookupActivity lookup = FriendLookupActivityTest.openLookup(Host.mainOn(mMe, 1));
        lookup.findViewById(R.id.look_around).performClick();
        return Host.next(lookup, LookAroundActivity.class);
    }

    /** The provider's fix at this test's place; then a finger's tap on the arc, answered by the server. */
    private ArcIndicator locateAndTap(LookAroundActivity around, String provider) {
        Location fix = new Location(provider);
        fix.setLatitude(mLat);
        fix.setLongitude(mLon);
        fix.setTime(System.currentTimeMillis());
        // The fix names its provider, so it must be one the screen listens on, the one switched on
        // for the test.
        mLocations.simulateLocation(fix);
        TextView state = (TextView) around.findViewById(R.id.search_state);
        // The state text turning to tap_to_start is the sign that the fix arrived.
        Host.waitUntil("a fix", () -> state.getText().toString().equals(around.getString(R.string.tap_to_start)));

        // The tap goes down and up at the arc's centre through the window, as a finger's does.
        ArcIndicator arc = (ArcIndicator) around.findViewById(R.id.arc_indicator);
        int[] at = new int[2];
        // getLocationInWindow gives the arc's top-left in window coordinates; half its width and
        // height are added to reach the centre, the point the decor view routes to the arc.
        arc.getLocationInWindow(at);
        Host.tap(around.getWindow().getDecorView(), at[0] + arc.getWidth() / 2f, at[1] + arc.getHeight() / 2f);
        // Idling runs the work the tap queued, so isSearching is already true; isProcessing then
        // marks the server's answer.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(arc.isSearching());
        Host.waitUntil("nearest users", () -> arc.isProcessing());
        return arc;
    }

    private static String text(LookAroundActivity around, int id) {
        return ((TextView) around.findViewById(id)).getText().toString();
    }

    @Test
    public void sweepsOverTheNearestUsersListsThemAndOpensAProfile() {
        JsonNode near = placed("Near", 150);
        JsonNode middle = placed("Middle", 600);
        JsonNode far = placed("Far", 3000);
        LookAroundActivity around = openLookAround(false, true);
        locateAndTap(around, LocationManager.NETWORK_PROVIDER);

        // Nine seconds of looper time are expected to cover the whole sweep, since the list must
        // be visible after them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));

        ListView list = (ListView) around.findViewById(R.id.users_around);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The count may include other users near the place, so only at least three is required and
        // only the first three are checked by id.
        int total = list.getCount();
        assertEquals(around.getString(R.string.prefix_nearby) + total, text(around, R.id.search_found_users));
        assertTrue(total >= 3);
        int[] ids = {near.get("user").get("id").asInt(), middle.get("user").get("id").asInt(),
                far.get("user").get("id").asInt()};
        for (int i = 0; i < 3; i++) {
            assertEquals(ids[i], ((UserLocation) list.getItemAtPosition(i)).user.id);
        }
        // The nearest distance must lie within 2 m of the 150 m placed.
        assertEquals(150, ((UserLocation) list.getItemAtPosition(0)).dist, 2);
        int[] colors = around.getResources().getIntArray(R.array.distance_colors);
        TextView nearest = (TextView) list.getChildAt(0).findViewById(R.id.distance);
        assertEquals("150m", nearest.getText().toString());
        // The nearest row shows "150m" in the first of distance_colors.
        assertEquals(colors[0], nearest.getCurrentTextColor());

        list.performItemClick(list.getChildAt(1), 1, 1);
        UserProfileActivity profile = Host.next(around, UserProfileActivity.class);
        assertEquals(middle.get("user").get("username").asText(),
                ((TextView) profile.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void aTapDuringTheSweepListsOnlyTheUsersWithinItsDistance() {
        placed("Near", 150);
        placed("Middle", 600);
        placed("Far", 3000);
        LookAroundActivity around = openLookAround(true, false);
        ArcIndicator arc = locateAndTap(around, LocationManager.GPS_PROVIDER);

        // Four seconds in, the sweep is expected to be part-way; search_distance ends in a
        // one-letter unit, so "800m" parses to 800.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        String shown = text(around, R.id.search_distance);
        int range = Integer.parseInt(shown.substring(0, shown.length() - 1));
        // The found count follows the nearby prefix, so prefix plus "2" parses to 2.
        int counted = Integer.parseInt(text(around, R.id.search_found_users)
                .substring(around.getString(R.string.prefix_nearby).length()));
        // The same question to the server, from the same place, tells who lies within the distance.
        JsonNode all = Host.call(mMe, "users/closest", "lat", String.valueOf(mLat), "lon", String.valueOf(mLon));
        int within = 0;
        // The loop takes the answer as sorted by dist and counts the rows within range; dists of
        // 150, 600 and 3000 with a range of 800 give 2.
        while (all.get(within).get("dist").asDouble() <= range) {
            within++;
        }
        // Strictly between none and all shows that the tap came after some users were swept but
        // not all of them.
        assertTrue(within > 0 && within < all.size());
        assertEquals(within, counted);

        // A second tap, during the sweep, must stop it and list exactly the users counted so far,
        // in the server's order.
        arc.performClick();
        Host.waitUntil("listed", () -> around.findViewById(R.id.users_around).getVisibility() == View.VISIBLE);
        ListView list = (ListView) around.findViewById(R.id.users_around);
        assertEquals(within, list.getCount());
        for (int i = 0; i < within; i++) {
            assertEquals(all.get(i).get("user").get("id").asInt(), ((UserLocation) list.getItemAtPosition(i)).user.id);
        }
    }

    @Test
    public void withNoProviderOnPromptsForTheSettingsAndATapSendsNothing() {
        LookAroundActivity around = openLookAround(false, false);

        Host.waitUntil("no provider", () -> Host.shown(around).contains(around.getString(R.string.error_no_location_provider)));
        assertEquals(View.VISIBLE, around.findViewById(R.id.empty_preview).getVisibility());
        around.findViewById(R.id.location_settings).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(around).getNextStartedActivity().getAction());

        ArcIndicator arc = (ArcIndicator) around.findViewById(R.id.arc_indicator);
        // With no provider on, a tap must not start a search.
        arc.performClick();
        assertFalse(arc.isSearching());

        // Back from the settings with GPS on: the arc and its state text show again, and a fix starts the sweep.
        mLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pausing and resuming stand for leaving to the settings and coming back; the screen must
        // check the providers again on resume.
        around.onPause();
        around.onResume();
        assertEquals(View.GONE, around.findViewById(R.id.empty_preview).getVisibility());
        assertEquals(View.VISIBLE, arc.getVisibility());
        assertEquals(View.VISIBLE, around.findViewById(R.id.search_state).getVisibility());
        // locateAndTap itself asserts that the sweep starts.
        locateAndTap(around, LocationManager.GPS_PROVIDER);
    }
}
