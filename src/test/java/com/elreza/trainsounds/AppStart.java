/*
 * Smoke run of the launcher activity. It starts a stub sound server and the audio cache service,
 * launches whatever activity the manifest names and lets the pending work finish. It then prints
 * the title, the status text and the track rows.
 */
package com.elreza.trainsounds;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import soundserver.SoundServer;

/**
 * The app's start under Robolectric: with the stub sound server running, it launches the activity
 * that the manifest gives the launcher, does the host's part (Host) and prints what the screen
 * shows. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Serves files from stubs/sounds on the fixed port 8089.
        SoundServer server = new SoundServer(8089, new File("stubs/sounds")).start();
        Host host = new Host();
        try {
            host.create(AudioCacheService.class);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher class is looked up by name from the launch intent's component, so the
            // test follows the manifest without naming an activity.
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup drives the activity through create, start and resume before settle lets the
            // host finish the work this caused.
            Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            host.settle();

            System.out.println("== " + screen.getTitle() + " ==");
            System.out.println("status: " + ((TextView) screen.findViewById(R.id.status)).getText());
            RecyclerView tracks = screen.findViewById(R.id.track_list);
            // getChildCount counts only the rows the RecyclerView has laid out, not every adapter
            // item.
            for (int i = 0; i < tracks.getChildCount(); i++) {
                System.out.println("track: " + ((TextView) tracks.getChildAt(i)).getText());
            }
        } finally {
            // Runs even when the activity fails to start, so the port is freed.
            host.stopAll();
            server.stop();
        }
    }
}
