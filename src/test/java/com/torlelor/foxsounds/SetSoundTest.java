/*
 * Checks setting a track as ringtone, notification or alarm sound from a row's context menu, along
 * both permission paths and the refusals. Each test sets the write-settings grant and the storage
 * permission first, then opens the list and registers a receiver that counts RINGTONE_SET
 * broadcasts. Results are read back from RingtoneManager's defaults and from device.sounds(),
 * whose first line holds the sound URI, the copied file's path and the ringtone, notification and
 * alarm flags, separated by spaces.
 */
package com.torlelor.foxsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    @Rule
    public final AppRule app = new AppRule(4000);

    /**
     * Count of RINGTONE_SET broadcasts received; tests wait for it to reach 1, and refusals
     * expects it to stay 0.
     */
    private int ringtonesSet;

    private void open() {
        app.start();
        app.until(() -> app.rows().size() == 6);
        IntentFilter filter = new IntentFilter("com.torlelor.foxsounds.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app.device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ringtonesSet++;
            }
        }, filter);
    }

    /**
     * String.valueOf turns a null URI into the text "null", which is mapped back to null so tests
     * can assert that no sound was set.
     */
    private String sound(int type) {
        String uri = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app.device.app, type));
        return uri.equals("null") ? null : uri;
    }

    private void choose(int row, String item) {
        app.device.hold(row);
        app.device.choose(item);
    }

    private void grantStorage() {
        shadowOf(app.device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void setsAnAssetAsTheNotificationSound() {
        app.device.setWriteSettings(true);
        grantStorage();
        open();
        choose(0, "Set as notification sound");
        app.until(() -> ringtonesSet == 1);
        // The line splits on spaces into URI, file path and three flags, so the path must contain
        // no spaces for these indexes to hold.
        String[] row = app.device.sounds().get(0).split(" ");
        assertEquals(sound(RingtoneManager.TYPE_NOTIFICATION), row[0]);
        File copied = new File(row[1]);
        assertTrue(copied.getPath().contains("/Notifications/chime"));
        // The copy must be the whole asset, 24136 bytes, stored under Notifications.
        assertEquals(24136, copied.length());
        assertEquals("ringtone=0 notification=1 alarm=0", row[2] + " " + row[3] + " " + row[4]);
    }

    @Test
    public void writeSettingsGrantGoesThroughTheSettingsScreen() {
        // Without the write-settings grant, choosing the alarm shows a dialog and, on confirm,
        // opens the manage-write-settings screen for this package.
        app.device.setWriteSettings(false);
        grantStorage();
        open();
        choose(1, "Set as alarm sound");
        assertEquals("The app needs your permission to change the system sounds.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        app.device.button(true);
        Intent settings = shadowOf(app.device.activity()).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.torlelor.foxsounds", settings.getDataString());
        // Coming back still without the grant must set nothing.
        app.device.backFromSettings();
        assertNull(sound(RingtoneManager.TYPE_ALARM));

        choose(1, "Set as alarm sound");
        app.device.button(true);
        // This time the grant is given while on the settings screen, so coming back completes the
        // pending request and sets the alarm.
        app.device.setWriteSettings(true);
        app.device.backFromSettings();
        app.until(() -> ringtonesSet == 1);
        assertTrue(app.device.sounds().get(0).startsWith(sound(RingtoneManager.TYPE_ALARM) + " "));
        // Only the alarm flag is 1, and the file lands under Alarms.
        assertTrue(app.device.sounds().get(0).matches(".*/Alarms/bell.* ringtone=0 notification=0 alarm=1"));
    }

    @Test
    public void storagePermissionAfterItsRationale() {
        app.device.setWriteSettings(true);
        // Forcing the rationale makes the app explain the storage need in a dialog before asking.
        shadowOf(app.device.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();
        choose(0, "Set as notification sound");
        assertEquals("The app needs to save the track to storage to set it as a sound.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        app.device.button(true);
        // A denied request sets nothing; the second attempt, granted, completes.
        app.device.answerPermission(false);
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));

        choose(0, "Set as notification sound");
        app.device.button(true);
        app.device.answerPermission(true);
        app.until(() -> ringtonesSet == 1);
        assertTrue(sound(RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refusals() {
        app.device.setWriteSettings(true);
        grantStorage();
        open();
        // With storage removed the request is refused with a toast; the mounted state is restored
        // for the checks below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Row 3 is Fox Radio, a live stream, which cannot become a sound.
        choose(3, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        app.device.hold(0);
        assertTrue(app.device.contextMenu().contains("Set as ringtone"));
        // Once the phone type is NONE, the ringtone entry is no longer offered for the same row.
        shadowOf(app.device.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        app.device.hold(0);
        assertFalse(app.device.contextMenu().contains("Set as ringtone"));
        // None of the refusals may lead to a success broadcast.
        assertEquals(0, ringtonesSet);
    }
}
