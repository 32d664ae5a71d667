package com.torlelor.foxsounds;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OpenScreenTest {
    @Rule
    public final AppRule app = new AppRule(4000);

    @Test
    public void opensWithTitleTracksAndIdleBar() {
        Audio218687 activity = app.start();
        assertEquals("Fox Sounds", activity.getSupportActionBar().getTitle().toString());
        app.until(() -> app.rows().size() == 6);
        assertEquals(Arrays.asList(
                "Morning Chime | A bright chime to wake up to | ",
                "Evening Bell | A low bell for the evening | ",
                "Remote Track | A track from the web | ",
                "Fox Radio | Live from the den | ",
                "Episode 1: Tracks in the Snow | How foxes hear what moves under the snow | ",
                "Episode 2: The Night Chorus | Calls and answers after dark | "), app.rows());
        assertEquals("No track playing", app.text(R.id.track_title));
        assertEquals("0:00", app.text(R.id.time_current));
        assertEquals("0:00", app.text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }
}
