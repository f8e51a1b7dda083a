/*
 * These Robolectric tests start an in-process Station that serves a playlist file on the port of
 * the app's api_url. They drive PlayerService and MainActivity through Phone helpers and check the
 * now-playing notification, the history list and APIManager lookups against that playlist's
 * "Artist - Title" lines. reset stops each test's server so the next test can bind the same port,
 * and clears ConfigSingleton.
 */
package com.calteto.m0642f378e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class StationDataTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();
    private final Path playlist = Paths.get("stubs/playlist.txt");
    private Station station;

    @After
    public void reset() {
        // station stays null if a test fails before it creates one.
        if (station != null) {
            station.stop();
        }
        ConfigSingleton.resetInstance();
    }

    /**
     * The server starts before the service gets its intents, so the first poll already finds it.
     * The wait ends once a non-empty title shows that a track was fetched.
     */
    private Notification playAndPoll(Path playlist) throws Exception {
        station = new Station(phone.app.getString(R.string.api_url), playlist);
        phone.send(PlayerService.INTENT_START);
        phone.send(PlayerService.INTENT_PLAY);
        phone.pass(5);
        phone.await(() -> !Phone.text(phone.notification(), Notification.EXTRA_TITLE).isEmpty());
        return phone.notification();
    }

    @Test
    public void nowPlayingShowsTheStationsTrackWhilePlaying() throws Exception {
        Notification notification = playAndPoll(playlist);
        String title = Phone.text(notification, Notification.EXTRA_TITLE);
        String artist = Phone.text(notification, Notification.EXTRA_TEXT);
        // The notification splits a line into artist text and title. Joining them with " - " must
        // give back an exact playlist line, and the joined string is also the failure message.
        assertTrue(artist + " - " + title, Files.readAllLines(playlist).contains(artist + " - " + title));
        assertNotNull(notification.getLargeIcon());

        phone.send(PlayerService.INTENT_PAUSE);
        phone.pass(5);
        // After pause the title and text clear, but the large icon stays.
        phone.await(() -> Phone.text(phone.notification(), Notification.EXTRA_TITLE).isEmpty());
        assertEquals("", Phone.text(phone.notification(), Notification.EXTRA_TEXT));
        assertNotNull(phone.notification().getLargeIcon());
    }

    @Test
    public void nowPlayingTitleWithoutDashShowsWhole() throws Exception {
        // With one line and no " - " separator, every clock index maps to this line, and the whole
        // line becomes the title.
        Path jingle = Files.write(Files.createTempFile("playlist", ".txt"), Collections.singletonList("Station Jingle"));
        Notification notification = playAndPoll(jingle);
        assertEquals("Station Jingle", Phone.text(notification, Notification.EXTRA_TITLE));
        assertEquals("", Phone.text(notification, Notification.EXTRA_TEXT));
    }

    @Test
    public void songHistoryListsTheStationsHistoryWithArtwork() throws Exception {
        station = new Station(phone.app.getString(R.string.api_url), playlist);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvMain);
        // Waits until the first row's image has moved past the avatar placeholder, meaning artwork
        // has loaded.
        phone.await(() -> list.getChildCount() > 0 && shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.songImage))
                .getDrawable()).getCreatedFromResId() != R.drawable.avatar);
        // Five rows match the server's HISTORY_SIZE.
        assertEquals(5, list.getCount());
        View row = list.getChildAt(0);
        List<String> tracks = Files.readAllLines(playlist);
        String track = ((TextView) row.findViewById(R.id.songArtist)).getText() + " - " + ((TextView) row.findViewById(R.id.songTitle)).getText();
        assertTrue(track, tracks.contains(track));
        assertNotEquals(R.drawable.avatar, shadowOf(((ImageView) row.findViewById(R.id.songImage)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void songHistoryRowsChangeOnlyOnTheMainThread() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvMain);
        // The server starts only after setup, so the rows asserted below come from the fetch
        // started by this onResume.
        station = new Station(phone.app.getString(R.string.api_url), playlist);
        activity.getSupportFragmentManager().findFragmentById(R.id.container).onResume();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Polls for up to 200 × 50 ms (10 s) and stops as soon as the main looper has queued work.
        for (int i = 0; i < 200 && main.isIdle(); i++) {
            Thread.sleep(50);
        }
        // The fetch has handed its rows to the main thread, which has not run them yet.
        assertEquals(0, list.getAdapter().getCount());
        // Running the queued main-thread tasks is what fills the adapter.
        main.idle();
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void stationDownOrUnknownNameGivesNull() throws Exception {
        ConfigSingleton.getInstance().setParentContext(phone.app);
        // No server is running yet, so this gives null. Below, the unknown path gets a 404 and
        // also gives null.
        assertNull(APIManager.getDataFromServer("NowPlaying"));
        station = new Station(phone.app.getString(R.string.api_url), playlist);
        assertNull(APIManager.getDataFromServer("Unknown"));
        assertNotNull(APIManager.getDataFromServer("History"));
    }

}
