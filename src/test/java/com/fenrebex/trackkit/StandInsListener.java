package com.fenrebex.trackkit;

import com.fenrebex.stubs.RealtimeServer;
import com.fenrebex.stubs.TrackServer;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the account/track and realtime server stand-ins on free loopback ports before any test
 * runs (surefire listener, see pom.xml) and points ServerManager and RealtimeTrackingManager at
 * them. Their URLs are read once, when the singletons are made, so this must precede every test.
 */
public class StandInsListener extends RunListener {

    private File dataDir;

    @Override
    public void testRunStarted(Description description) throws Exception {
        dataDir = Files.createTempDirectory("trackserver").toFile();
        System.setProperty("trackkit.server.url", "http://127.0.0.1:" + TrackServer.start(0, dataDir) + "/maps_s3");
        System.setProperty("trackkit.realtime.url", "http://127.0.0.1:" + RealtimeServer.start(0));
    }

    @Override
    public void testRunFinished(Result result) {
        TrackServer.stop();
        RealtimeServer.stop();
        try (Stream<Path> paths = Files.walk(dataDir.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
