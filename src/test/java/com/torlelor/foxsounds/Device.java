package com.torlelor.foxsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android system around the app under Robolectric: it starts the services that the app starts
 * and binds, lets background work and the main looper run, gives the media framework the length
 * of each WAV source and the tags of each shipped sound as the device's decoder would, and answers
 * for the user.
 */
class Device {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<DataSource, Integer> durations = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    ActivityController<Audio218687> controller;
    private int startId;
    private Intent lastStarted;
    private ShadowActivity.PermissionsRequest answered;
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();

    Device() throws IOException {
        // A new device runs the app in a new process: no statics are left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "running", null);
        ReflectionHelpers.setStaticField(Audio218687_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(AudioService.class, "managerPlaylist", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a new device, the app may not change system settings until the user allows it.
        setWriteSettings(false);
        // A decoder is handed file descriptors: the device knows a file by its first bytes.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                FileChannel channel = new FileInputStream(fd).getChannel();
                ByteBuffer head = ByteBuffer.allocate(256);
                channel.read(head, offset);
                return "fd:" + Arrays.hashCode(head.array());
            } catch (IOException e) {
                return "fd:" + fd;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Integer shipped = durations.get(source);
                int length = shipped != null ? shipped : length(ReflectionHelpers.getField(source, "dataSource"));
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(length, 0);
                if (length < 0) {
                    // A live stream has no end: it plays until it is stopped.
                    info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
                }
                return info;
            } catch (IOException e) {
                return null; // a source that can't be read: setDataSource fails
            }
        });
        for (String name : app.getAssets().list("")) {
            if (name.endsWith(".wav")) {
                learnSound(name);
            }
        }
        // The activity binds the player with its START action (or any other), the cache plainly.
        IBinder player = service(AudioService.class).onBind(new Intent(app, AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class)));
    }

    /** Reads a shipped WAV file's length and its INFO tags, as the device's decoder would. */
    private void learnSound(String name) throws IOException {
        byte[] bytes;
        try (InputStream in = app.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            bytes = out.toByteArray();
        }
        ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, String> tags = new HashMap<>();
        for (int at = 12; at + 8 <= bytes.length; ) {
            String id = new String(bytes, at, 4);
            int size = wav.getInt(at + 4);
            if (id.equals("LIST")) {
                for (int t = at + 12; t < at + 8 + size; ) {
                    int length = wav.getInt(t + 4);
                    tags.put(new String(bytes, t, 4), new String(bytes, t + 8, length).replace("\0", ""));
                    t += 8 + length + (length & 1);
                }
            }
            at += 8 + size + (size & 1);
        }
        AssetFileDescriptor afd = app.getAssets().openFd(name);
        durations.put(DataSource.toDataSource(afd), wavLength(new ByteArrayInputStream(bytes)));
        DataSource file = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.get("INAM"));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.get("IART"));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.get("IPRD"));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, tags.get("ICRD"));
        afd.close();
    }

    /** A WAV file's length in milliseconds, read from its header as the device's decoder would. */
    private static int wavLength(InputStream in) throws IOException {
        byte[] head = in.readNBytes(12);
        if (head.length < 12 || !new String(head, 0, 4).equals("RIFF")) {
            throw new IOException("not a WAV file");
        }
        int byteRate = 0;
        while ((head = in.readNBytes(8)).length == 8) {
            String id = new String(head, 0, 4);
            int size = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
            if (id.equals("data") && byteRate > 0) {
                return (int) (size * 1000L / byteRate);
            }
            byte[] body = in.readNBytes(size + (size & 1));
            if (id.equals("fmt ")) {
                byteRate = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
            }
        }
        throw new IOException("no audio data");
    }

    /**
     * The length of a file, or of a URL from its first bytes; -1 for a live stream, which the server
     * sends with no Content-Length.
     */
    private static int length(String source) throws IOException {
        if (!source.startsWith("http")) {
            try (InputStream in = new FileInputStream(source)) {
                return wavLength(in);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        try {
            InputStream in = connection.getInputStream();
            return connection.getContentLengthLong() < 0 ? -1 : wavLength(in);
        } finally {
            connection.disconnect();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create()).get();
    }

    Audio218687 start(Intent intent) {
        controller = Robolectric.buildActivity(Audio218687.class, intent).setup();
        settle();
        return activity();
    }

    /** Each row's title, description and state, as the list shows them. */
    List<String> rows() {
        PlaylistAdapter adapter = (PlaylistAdapter) activity().recyclerView.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            PlaylistAdapter.ViewHolder holder = adapter.createViewHolder(activity().recyclerView, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(holder.title.getText() + " | " + holder.description.getText() + " | " + holder.status.getText());
        }
        return rows;
    }

    /** The sound files in the device's MediaStore, with their flags. */
    List<String> sounds() {
        List<String> sounds = new ArrayList<>();
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                sounds.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
                        + " " + cursor.getString(1) + " ringtone=" + cursor.getInt(2) + " notification=" + cursor.getInt(3)
                        + " alarm=" + cursor.getInt(4));
            }
        }
        return sounds;
    }

    Audio218687 activity() {
        return controller.get();
    }

    /** Runs the main looper, hands started services their intents and waits for background work. */
    void settle() {
        for (int quiet = 0; quiet < 10; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Robolectric lists each bind as a start too: a bind's intent is the one just
                // started (playTrack), or the cache's plain intent, and starts nothing.
                if (intent != lastStarted && !(intent.getAction() == null
                        && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))) {
                    try {
                        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                        service(type);
                        services.get(type).withIntent(intent).startCommand(0, ++startId);
                        lastStartIds.put(type, startId);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                lastStarted = intent;
                quiet = 0;
            } else {
                quiet++;
                sleep(30);
                stopServicesDone();
            }
        }
    }

    View row(int position) {
        View row = activity().layoutManager.findViewByPosition(position);
        if (row == null) {
            activity().recyclerView.scrollToPosition(position);
            settle();
            row = activity().layoutManager.findViewByPosition(position);
        }
        return row;
    }

    void tap(int position) {
        row(position).performClick();
        settle();
    }

    /** Long-presses a row, which opens its context menu. */
    void hold(int position) {
        row(position).performLongClick();
        settle();
    }

    static ListView listOf(Dialog dialog) {
        return dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView() : null;
    }

    /** Chooses an item of the open context menu by its title. */
    void choose(String title) {
        ListView list = listOf(ShadowDialog.getLatestDialog());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(title)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("no context menu item " + title);
    }

    /** The titles of the open context menu's items. */
    List<String> contextMenu() {
        List<String> titles = new ArrayList<>();
        ListView list = listOf(ShadowDialog.getLatestDialog());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return titles;
    }

    Menu optionsMenu() {
        Menu menu = shadowOf(activity()).getOptionsMenu();
        activity().onPrepareOptionsMenu(menu);
        return menu;
    }

    static MenuItem findItem(Menu menu, String path) {
        String[] parts = path.split("/", 2);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && String.valueOf(item.getTitle()).equalsIgnoreCase(parts[0])) {
                return parts.length > 1 ? findItem(item.getSubMenu(), parts[1]) : item;
            }
        }
        throw new IllegalArgumentException("no menu item " + path);
    }

    /** Chooses an options menu item, "Parent/Child" for a submenu's. */
    void menu(String path) {
        activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, findItem(optionsMenu(), path));
        settle();
    }

    void click(int id) {
        activity().findViewById(id).performClick();
        settle();
    }

    /** Drags the seek bar. */
    void seek(int millis) {
        SeekBar seekBar = (SeekBar) activity().findViewById(R.id.seekbar);
        seekBar.setProgress(millis);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        settle();
    }

    /** Presses the open dialog's positive or negative button. */
    void button(boolean positive) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int which = positive ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE;
        View button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        settle();
    }

    /** Turns the device: the activity is made anew, and shown as the system shows it. */
    void rotate() {
        Configuration config = new Configuration(activity().getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        if (!activity().getWindow().getDecorView().isAttachedToWindow()) {
            controller.visible();
        }
        pass(Duration.ofMillis(500));
    }

    /** A service that stopped itself after its last intent goes, unless the activity binds it. */
    private void stopServicesDone() {
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(type).get());
            if (type != AudioService.class && type != AudioCacheService.class && shadow.isStoppedBySelf()
                    && lastStartIds.get(type) != null && shadow.getStopSelfId() == lastStartIds.get(type)) {
                services.remove(type).destroy();
            }
        }
    }

    /** Lets time pass on the device. */
    void pass(Duration time) {
        for (long step = 0; step < time.toMillis(); step += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            settle();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The user turns the app's write-settings switch on or off on the system's settings screen. */
    void setWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                app.getApplicationInfo().uid, app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Comes back from the settings screen that the activity opened. */
    void backFromSettings() {
        ShadowActivity shadow = shadowOf(activity());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        settle();
    }

    /** The activity's runtime permission request that awaits an answer, or null. */
    ShadowActivity.PermissionsRequest pendingPermissionRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        return request == answered ? null : request;
    }

    /** Answers the activity's last runtime permission request. */
    void answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = pendingPermissionRequest();
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // As the system answers: through the activity's dispatch, which ends the pending request.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity(), "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        settle();
    }
}
