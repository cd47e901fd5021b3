/*
 * Places the device at a fixed position and time, logs in, and checks the first location update
 * the server receives. It then checks a second update after the main looper is advanced sixty
 * seconds. Counting from the updates already stored keeps posts from earlier tests out of the
 * checks.
 */
package com.syderia.enforcement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

/** Job 16: the officer's position is sent while logged in. */
public class TrackingJobTest extends AppTestCase {

    @Test
    public void trackingSendsThePositionOnLogInAndEveryMinute() throws Exception {
        // The timestamp given here must reach the server unchanged.
        standAt(-36.850123, 174.760456, 1_700_000_000_000L);
        int before = server().getLocationUpdates().size();

        logInToMainMenu();
        waitFor(() -> server().getLocationUpdates().size() > before);
        JSONObject first = server().getLocationUpdates().get(before);
        assertEquals("PEO-017", first.getString("OfficerId"));
        assertEquals(-36.850123, first.getDouble("Latitude"), 1e-6);
        assertEquals(174.760456, first.getDouble("Longitude"), 1e-6);
        assertEquals(1_700_000_000_000L, first.getLong("Timestamp"));

        standAt(-36.8512, 174.7594, 1_700_000_060_000L);
        // idleFor runs the main looper's tasks that fall due within the next 60 seconds, which is
        // when the once-a-minute send is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> server().getLocationUpdates().size() > before + 1);
        assertEquals(-36.8512, server().getLocationUpdates().get(before + 1).getDouble("Latitude"), 1e-6);
    }
}
