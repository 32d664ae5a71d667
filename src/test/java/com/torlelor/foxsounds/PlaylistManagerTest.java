/*
 * Checks the playlist manager service end to end on Robolectric: loading a saved playlist file,
 * expanding the feed, saving, and reporting status. Each test either drives the activity or sends
 * intents straight to the service, then waits on the status read back through readStatus or on the
 * rows shown. Helpers rewrite the saved JSON on disk between runs of the activity, so a test can
 * make the saved copy fresh, stale or corrupt. The served feed file is edited in place to add an
 * episode, which shows whether a later start reloaded the saved list or fetched the feed again.
 */
package com.torlelor.foxsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.Window;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the saved playlist in the app's files directory; saved() resolves it with
     * getFileStreamPath, and load intents name it directly.
     */
    private static final String FILE = "Audio218687_playlist.json";
    /**
     * Prefix for the manager's intent extras; the tests append MAX_AGE_MILLISECS, STATUS and
     * FILENAME to it.
     */
    private static final String EXTRA = "com.torlelor.foxsounds.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 86,400,000, used to put timestamps and max ages a day or two either
     * side of now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public final AppRule app = new AppRule(4000);

    private PlaylistStatus status() {
        return Audio218687_PlaylistManager.readStatus(app.device.app);
    }

    private File saved() {
        return app.device.app.getFileStreamPath(FILE);
    }

    /**
     * Starts the activity and waits for exactly this many rows: six with the two feed episodes
     * expanded, seven once addEpisode has run and the feed was fetched again.
     */
    private void open(int rows) {
        app.start();
        app.until(() -> app.rows().size() == rows);
    }

    /** Adds a third episode to the served feed. */
    private void addEpisode() throws Exception {
        Path feed = app.files.resolve("feed.xml");
        String xml = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8);
        // Inserts the item just before the closing channel tag, so it becomes the last item; the
        // search text must match the file's indentation exactly or nothing is replaced, and the
        // enclosure reuses episode1.wav, so only the title marks it as new.
        Files.write(feed, xml.replace("  </channel>", "    <item><title>Episode 3: Den Life</title><description>New</description>"
                + "<enclosure url=\"http://localhost:8765/files/episode1.wav\" type=\"audio/wav\" /></item>\n  </channel>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Parses the saved file, overwrites only its timestamp field and writes it back, leaving the
     * playlist itself unchanged; the file must already exist and hold valid JSON.
     */
    private void setSavedTimestamp(long timestamp) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
        Files.write(saved().toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes the activity through pause, stop and destroy so that the next open() creates it anew
     * and loads the playlist again.
     */
    private void closeActivity() {
        app.device.controller.pause().stop().destroy();
        app.device.settle();
    }

    @Test
    public void firstStartExpandsTheFeedAndSaves() {
        // Six rows: the four listed tracks plus the two feed episodes, with Episode 2 last.
        open(6);
        assertEquals("Episode 2: The Night Chorus | Calls and answers after dark | ", app.rows().get(5));
        assertTrue(saved().exists());
        app.until(() -> status() == PlaylistStatus.SAVED);
    }

    @Test
    public void freshSavedPlaylistLoadsAndAStaleOneExpandsAgain() throws Exception {
        open(6);
        closeActivity();
        addEpisode();
        // The saved copy was written moments ago, so it counts as fresh and is loaded as it is;
        // the third episode just added to the feed must not appear.
        open(6);
        assertFalse(app.rows().toString().contains("Episode 3"));

        closeActivity();
        // Backdating the saved copy by two days makes it stale, so this start expands the feed
        // again and picks up Episode 3 as the seventh row.
        setSavedTimestamp(System.currentTimeMillis() - 2 * DAY);
        open(7);
        assertTrue(app.rows().get(6).startsWith("Episode 3: Den Life"));
    }

    @Test
    public void refreshShowsProgressUntilExpanded() throws Exception {
        open(6);
        addEpisode();
        MenuItem refresh = Device.findItem(app.device.optionsMenu(), "Refresh");
        // Selecting the item through the activity lets the test check the action view right away,
        // while the expansion is still running.
        app.device.activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertTrue(refresh.isActionViewExpanded());
        app.until(() -> app.rows().size() == 7);
        // Once the seventh row is shown the expansion has finished, and the progress view must
        // have collapsed.
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void feedThatCantBeFetchedKeepsTheList() {
        open(6);
        // With the server down the fetch fails; the manager must report ERROR_EXPANDING, collapse
        // the progress view and keep the six rows already shown.
        app.server.stop();
        MenuItem refresh = Device.findItem(app.device.optionsMenu(), "Refresh");
        app.device.menu("Refresh");
        app.until(() -> status() == PlaylistStatus.ERROR_EXPANDING);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, app.rows().size());
    }

    /**
     * Sends each intent to the service in order, then waits for the saved status to become the
     * expected one; passing several intents tests how an earlier one affects a later one.
     */
    private void assertStatus(PlaylistStatus expected, Intent... intents) {
        for (Intent intent : intents) {
            app.device.app.startService(intent);
        }
        app.until(() -> status() == expected);
    }

    /**
     * Builds a load intent for the file, adding the largest age in milliseconds that a saved copy
     * may have.
     */
    private Intent load(String filename, long maxAge) {
        return Audio218687_PlaylistManager.createLoadIntent(app.device.app, filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void managerRules() throws Exception {
        // Writes a minimal playlist so the load cases below have a valid file to read.
        Playlist playlist = new Playlist();
        playlist.id = "rules";
        new Playlist.PlaylistFile(playlist).write(app.device.app, FILE);

        // These two cases pin down the freshness rule: a max age of 0 gives FRESH even for a
        // timestamp of 1000, and a timestamp a day in the future gives STALE though it is well
        // within a two-day max age.
        setSavedTimestamp(1000);
        assertStatus(PlaylistStatus.FRESH, load(FILE, 0));
        setSavedTimestamp(System.currentTimeMillis() + DAY);
        assertStatus(PlaylistStatus.STALE, load(FILE, 2 * DAY));
        // A missing file is NOT_FOUND, while a null filename is ERROR_LOADING.
        assertStatus(PlaylistStatus.NOT_FOUND, load("missing.json", 0));
        assertStatus(PlaylistStatus.ERROR_LOADING, load(null, 0));

        Intent cancel = new Intent("com.torlelor.foxsounds.Audio218687.PlaylistManager.action.CANCEL", null,
                app.device.app, Audio218687_PlaylistManager.class);
        // A cancel sent before the load makes that load end as CANCELLED_LOADING.
        assertStatus(PlaylistStatus.CANCELLED_LOADING, cancel, load(FILE, 0));

        // A cancel that comes before the expansion starts ends it with one cancelled error.
        List<String> errors = new ArrayList<>();
        // Collects the STATUS extra of each ERROR broadcast so the test can count them.
        IntentFilter filter = new IntentFilter("com.torlelor.foxsounds.Audio218687.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app.device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
        Intent expand = new Intent("com.torlelor.foxsounds.Audio218687.PlaylistManager.action.EXPAND", null,
                app.device.app, Audio218687_PlaylistManager.class);
        assertStatus(PlaylistStatus.CANCELLED_EXPANDING, cancel, expand);
        // Settling first lets any later broadcast arrive, so the check below would also catch a
        // second error.
        app.device.settle();
        assertEquals(List.of("CANCELLED_EXPANDING"), errors);

        // A lone brace is not valid JSON, so loading the existing file gives ERROR_LOADING rather
        // than NOT_FOUND.
        Files.write(saved().toPath(), "{".getBytes(StandardCharsets.UTF_8));
        assertStatus(PlaylistStatus.ERROR_LOADING, load(FILE, 0));
        // A save to an empty filename must end as ERROR_SAVING.
        Intent save = new Intent("com.torlelor.foxsounds.Audio218687.PlaylistManager.action.SAVE", null,
                app.device.app, Audio218687_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "");
        assertStatus(PlaylistStatus.ERROR_SAVING, save);
    }
}
