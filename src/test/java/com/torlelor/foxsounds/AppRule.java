/*
 * JUnit rule that copies stubs/files into a new temporary directory before its statement runs. It
 * then starts a StubServer on port 8765 that serves that copy at the rule's bitrate with a fixed
 * song title, and creates a new Device. Afterwards it stops the server. Tests start the activity,
 * wait with until, and read rows or a TextView's text.
 */
package com.torlelor.foxsounds;

import android.content.Intent;
import android.widget.TextView;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** A device and the stand-in server of the track list, serving a copy of stubs/files. */
class AppRule extends ExternalResource {
    static final String SONG = "Howl, Yip, and Bark";

    Device device;
    Path files;
    StubServer server;
    private final int bitrate;

    AppRule(int bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    protected void before() throws IOException {
        // Tests may change files in the copy without touching stubs/files.
        files = Files.createTempDirectory("stubs");
        try (var list = Files.list(Paths.get("stubs/files"))) {
            for (Path file : (Iterable<Path>) list::iterator) {
                Files.copy(file, files.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        startServer();
        device = new Device();
    }

    void startServer() throws IOException {
        startServer(bitrate);
    }

    /** Serves at the given line rate in kbps. */
    void startServer(int kbps) throws IOException {
        // The running server is stopped first so that the new one can take the same port, for
        // example to change the line rate mid-test.
        if (server != null) {
            server.stop();
        }
        server = new StubServer(8765, files, kbps, SONG).start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    Audio218687 start() {
        return device.start(new Intent());
    }

    /** Settles the device until the condition holds, for at most ten seconds. */
    void until(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            device.settle();
        }
        // The condition is checked once more after the loop, so a state reached by the hundredth
        // settle still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("The device never got there");
        }
    }

    List<String> rows() {
        return device.rows();
    }

    String text(int id) {
        return ((TextView) device.activity().findViewById(id)).getText().toString();
    }
}
