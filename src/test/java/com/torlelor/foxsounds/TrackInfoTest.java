/*
 * Checks the track info dialog for assets, streams and missing files, and how its background
 * metadata fetch behaves. Each test long-presses a row, chooses Track info and waits for info() to
 * find a showing dialog with the title field; field() then reads a text view, or null when it is
 * hidden. For the stream row the dialog shows the server's status page, whose counters follow live
 * connections to /stream, so a test can hold a listener open to change the numbers it expects.
 * statusPageParsing checks the comma-separated layout on its own.
 */
package com.torlelor.foxsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * URL of the Fox Radio row; after a failed fetch the activity records it as lastBadHtml.
     */
    private static final String STREAM = "http://localhost:8765/stream";

    /**
     * The 4000 matches the bitrate the stream test expects to read back as 4000 kbps.
     */
    @Rule
    public final AppRule app = new AppRule(4000);

    private Audio218687 open() {
        Audio218687 activity = app.start();
        app.until(() -> app.rows().size() == 6);
        return activity;
    }

    private void trackInfo(int row) {
        app.device.hold(row);
        app.device.choose("Track info");
        app.until(() -> info() != null);
    }

    /** The open info dialog, or null. */
    private Dialog info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only while it is showing and holds the title field, so a progress or
        // other dialog shown last makes this null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private String field(int id) {
        View view = info().findViewById(id);
        // Hidden fields read as null, so a test can assert that a field was left out.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void streamShowsTheStatusPage() throws Exception {
        open();
        // The info dialog is shown again for a second track, prepared with that track's fields.
        trackInfo(0);
        // Closing the first dialog with its positive button lets the same dialog be shown again
        // for the stream.
        app.device.button(true);
        // Reading one byte keeps a live connection open on /stream while the status page is
        // fetched, so current, peak and unique listeners all read 1.
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read();
            trackInfo(3);
        }
        // The title field joins the item's title and the song from the status page with a blank
        // line.
        assertEquals("Fox Radio\n\n" + AppRule.SONG, field(R.id.title_text));
        assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 100\nBitrate: 4000 kbps",
                field(R.id.shoutcast_text));
        assertEquals("Live from the den", field(R.id.description_text));
        assertNull(field(R.id.artist_text));
    }

    @Test
    public void assetShowsItsTags() {
        open();
        trackInfo(0);
        assertEquals("Morning Chime", field(R.id.title_text));
        assertEquals("Fox Sound Lab", field(R.id.artist_text));
        assertEquals("Forest Tones", field(R.id.album_text));
        assertEquals("2021", field(R.id.year_text));
        assertEquals("A bright chime to wake up to", field(R.id.description_text));
        assertNull(field(R.id.shoutcast_text));
        assertEquals(View.GONE, info().findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void failedStatusPageAndMissingAssetShowTheItemsOwnDetails() {
        Audio218687 activity = open();
        // With the server stopped the fetch fails; the dialog falls back to the item's own details
        // and the activity keeps the failed URL.
        app.server.stop();
        trackInfo(3);
        assertEquals("Fox Radio", field(R.id.title_text));
        assertNull(field(R.id.shoutcast_text));
        assertEquals(STREAM, activity.lastBadHtml);
        info().dismiss();

        app.device.hold(3);
        app.device.choose("Track info");
        // A second request for the same stream starts no fetch: currentTask stays null and the
        // dialog's fields can be read at once.
        assertNull(activity.currentTask);
        assertEquals("Live from the den", field(R.id.description_text));
        info().dismiss();

        ((AudioItem) ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(1)).uri = "missing.wav";
        trackInfo(1);
        assertEquals("Evening Bell", field(R.id.title_text));
        assertEquals("A low bell for the evening", field(R.id.description_text));
        assertNull(field(R.id.artist_text));
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() throws Exception {
        Audio218687 activity = open();
        app.server.stop();
        // A socket on the server's port that accepts but never answers holds the fetch open, so
        // the progress dialog is still up when back is pressed.
        try (ServerSocket silent = new ServerSocket(8765)) {
            app.device.hold(3);
            app.device.choose("Track info");
            MetadataTask task = activity.currentTask;
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().onBackPressed();
            app.device.settle();
            // Back on the progress dialog must cancel the task and clear currentTask, and no info
            // dialog may follow.
            assertTrue(task.isCancelled());
            assertNull(activity.currentTask);
            assertNull(info());
        }
    }

    @Test
    public void rotationBringsTheInfoDialogBack() {
        Audio218687 activity = open();
        AudioItem bell = (AudioItem) ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(1);
        // Sixty lines of description make the text tall enough to scroll by 300 pixels.
        bell.description = "A low bell for the evening.\n".repeat(60);
        trackInfo(1);
        app.device.pass(Duration.ofMillis(500));
        ScrollView scroll = (ScrollView) info().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());

        // After rotation the dialog is shown on the new activity with the same track and the same
        // scroll offset.
        app.device.rotate();
        assertFalse(activity == app.device.activity());
        assertEquals("Evening Bell", field(R.id.title_text));
        assertEquals("Fox Sound Lab", field(R.id.artist_text));
        assertEquals(300, ((ScrollView) info().findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void statusPageParsing() {
        // Fields in order: current 3, status 1, peak 7, max 100, unique 5, bitrate 128; everything
        // after the sixth comma is the song, commas included, the same layout StubServer writes.
        StreamMetadata metadata = StreamMetadata.parse("<html><body>3,1,7,100,5,128,Song, with, commas</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(7, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Song, with, commas", metadata.getSongTitle());
        // Fewer than seven fields gives null rather than a partial result.
        assertNull(StreamMetadata.parse("<html><body>3,1,7,100</body></html>"));
    }
}
