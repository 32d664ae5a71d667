/*
 * Drives the app by hand under Robolectric: main runs the single test method run through JUnit and
 * exits with 1 on any failure. run starts a Device with the launcher intent, then reads commands
 * from standard input, one per line, until end of input or quit. Each line is split into a command
 * word and the rest as its argument, handed to command, and followed by device.settle. The device
 * field is the state every command acts on, and restart replaces it with a fresh one. screens
 * numbers the pictures that each screen command writes under target.
 */
package com.torlelor.foxsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Hosts the app as Android would, with Robolectric: starts the launcher activity, then plays the
 * device and the user by the commands read from standard input, one a line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * The current simulated device; restart replaces it, so code reads it anew each time instead
     * of keeping an old reference.
     */
    private Device device;
    /**
     * Count of pictures written so far; screen pre-increments it, so files are numbered from 1.
     */
    private int screens;

    public static void main(String[] args) {
        // Going through JUnitCore rather than a plain main lets the Robolectric runner set up the
        // Android environment first; the exit code 1 lets a calling script notice a failure.
        int failures = JUnitCore.runClasses(Launcher.class).getFailureCount();
        System.exit(failures == 0 ? 0 : 1);
    }

    /** The launcher's intent, with the AutoPlayTrack extra when -DAutoPlayTrack=N gives it (am start --ei). */
    private static Intent launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String track = System.getProperty("AutoPlayTrack");
        // A non-numeric property makes Integer.parseInt throw before any activity starts.
        return track == null ? intent : intent.putExtra("AutoPlayTrack", Integer.parseInt(track));
    }

    @Test
    public void run() throws Exception {
        device = new Device();
        device.start(launch());
        // readLine blocks on standard input, so the session only ends on quit or end of input.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Ready. Commands: screen, tap N, hold N, menu [TITLE], choose TITLE, click ID, seek MS,"
                + " button positive|negative, back, grant, deny, allow-settings, wait S, rotate, restart, quit");
        for (String line; (line = in.readLine()) != null; ) {
            // The split limit of 2 keeps everything after the first run of whitespace as one
            // argument, so titles with spaces such as Download and play stay whole; an empty line
            // yields the single word "", which reaches the unknown-command branch.
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            if (words[0].equals("quit")) {
                break;
            }
            // A runtime error in one command, such as a bad number or a missing item, is printed
            // with a ! prefix and the loop goes on; checked exceptions end the test.
            try {
                command(words[0], arg);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            // Settling runs after every command, even a failed one, so the next command starts
            // from the state the last one left.
            device.settle();
        }
    }

    private void command(String name, String arg) throws Exception {
        // Read once before the switch; restart relies on this being the old activity, which it
        // sends back to before the device is replaced.
        Audio218687 activity = device.activity();
        switch (name) {
            case "screen":
                screen();
                break;
            case "tap":
                device.tap(Integer.parseInt(arg));
                break;
            case "hold":
                device.hold(Integer.parseInt(arg));
                break;
            case "menu":
                Menu menu = device.optionsMenu();
                // menu alone lists the top-level items; menu TITLE on an item with a submenu lists
                // that submenu with a TITLE/ prefix, the same Parent/Child form device.menu
                // accepts; any other item is selected.
                if (arg.isEmpty()) {
                    printMenu(menu, "");
                } else {
                    MenuItem item = Device.findItem(menu, arg);
                    if (item.hasSubMenu()) {
                        printMenu(item.getSubMenu(), item.getTitle() + "/");
                    } else {
                        device.menu(arg);
                    }
                }
                break;
            case "choose":
                device.choose(arg);
                break;
            case "click":
                // The argument is a view id name such as pause or next, resolved against the app's
                // package; getIdentifier returns 0 for an unknown name.
                device.click(activity.getResources().getIdentifier(arg, "id", activity.getPackageName()));
                break;
            case "seek":
                device.seek(Integer.parseInt(arg));
                break;
            case "button":
                // Any word other than positive presses the negative button.
                device.button(arg.equals("positive"));
                break;
            case "back":
                // Back goes to the latest dialog Robolectric recorded, not to the activity.
                ShadowDialog.getLatestDialog().onBackPressed();
                break;
            case "grant":
            case "deny":
                device.answerPermission(name.equals("grant"));
                break;
            case "allow-settings":
                // Grants the write-settings permission first, so the app sees it when the user
                // returns from the system settings screen.
                device.setWriteSettings(true);
                device.backFromSettings();
                break;
            case "wait":
                // Advances simulated time in whole seconds; a fractional value fails to parse and
                // is reported as an error.
                device.pass(Duration.ofSeconds(Long.parseLong(arg)));
                break;
            case "rotate":
                device.rotate();
                break;
            case "restart":
                // The user leaves with back, the system ends the process and the user opens the app
                // again from its icon: a new device process, the app's files kept.
                activity.onBackPressed();
                device.controller.pause().stop().destroy();
                device.settle();
                device = new Device();
                // Unlike the first start, this launch carries no AutoPlayTrack extra even when the
                // property is set.
                device.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
                break;
            default:
                System.out.println("! unknown command " + name);
        }
    }

    private static void printMenu(Menu menu, String prefix) {
        // Hidden items are skipped; (checked) marks a selected item and (in progress) an item
        // whose action view is expanded.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println("  menu: " + prefix + item.getTitle() + (item.isChecked() ? " (checked)" : "")
                        + (item.isActionViewExpanded() ? " (in progress)" : ""));
            }
        }
    }

    /**
     * Prints a text dump of what the user would see, then renders the activity window, with any
     * showing dialog centred over it, to a numbered PNG.
     */
    private void screen() throws Exception {
        Audio218687 activity = device.activity();
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        // What the system opened for the app since the last screen.
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            // getNextStartedActivity takes each started intent off the queue, so each one is
            // listed only once.
            System.out.println("  opened: " + started.getAction() + (started.getType() != null ? " " + started.getType() : "")
                    + (started.hasExtra(Intent.EXTRA_TEXT) ? " \"" + started.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
        }
        // Rows are numbered from 0, the same index tap and hold take.
        int n = 0;
        for (String row : device.rows()) {
            System.out.println("  " + n++ + ". " + row);
        }
        System.out.println("  now playing: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total) + "  ["
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play") + "]");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printTexts(dialog.getWindow().getDecorView());
            // listOf can give null for a dialog without a list, which the loop condition checks
            // before reading the adapter.
            ListView list = Device.listOf(dialog);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                System.out.println("    - " + list.getAdapter().getItem(i));
            }
        }
        if (device.pendingPermissionRequest() != null) {
            System.out.println("  permission request: " + String.join(", ", device.pendingPermissionRequest().requestedPermissions));
        }
        // The latest toast ever shown is printed, so it may come from an earlier command.
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // Bundle.getInt gives 0 when a notification has no progress extras.
            System.out.println("  notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " "
                    + notification.extras.get(Notification.EXTRA_TEXT) + " " + notification.extras.getInt(Notification.EXTRA_PROGRESS)
                    + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        // The three default sound URIs show whether the app has set a ringtone, notification or
        // alarm sound.
        System.out.println("  ringtone: " + RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)
                + "  notification sound: " + RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION)
                + "  alarm sound: " + RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        for (String sound : device.sounds()) {
            System.out.println("  sound file: " + sound);
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the window's laid-out size; the NATIVE graphics mode on the class is
        // what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Translating by half the size difference centres the dialog: a 1080x1920 window and a
            // 900x600 dialog give an offset of 90, 660.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The path is relative to the working directory, so the target folder must exist or
        // FileOutputStream throws.
        String file = "target/screen-" + ++screens + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality value of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + file);
    }

    private static String text(Audio218687 activity, int id) {
        // The cast assumes the id names a TextView in the activity's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Walks the view tree depth first and prints each non-empty TextView text. A view that isn't
     * visible hides its whole subtree. A ListView's children are skipped because screen prints the
     * list's adapter items instead.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("    " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
