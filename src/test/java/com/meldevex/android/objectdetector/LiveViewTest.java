/*
 * Runs the live camera loop in a resumed MainActivity, with frames read from the file
 * CameraStandIn.frame names. It checks the camera lifecycle, the text shown in detection and
 * classification mode, and the live-preview toggle. It also checks that pausing or freezing while
 * a pass is under way makes no thread throw. Each test starts from a freshly set-up activity with
 * surfaces available and the camera permission granted, and the @After pause closes the camera
 * unless the test already paused. Results are awaited by polling the text view with generous time
 * limits, since passes run off the test thread.
 */
package com.meldevex.android.objectdetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import host.CameraStandIn;
import host.Host;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 3-7 with the camera permission held, the stand-in back camera and the red-square frame. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Frames.class, CameraStandIn.Device.class, CameraStandIn.Session.class})
public class LiveViewTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    // Set by tests that pause by themselves, so the @After does not pause a second time.
    private boolean paused;

    @Before
    public void resume() {
        CameraStandIn.addBackCamera();
        // Every test starts on the red-square frame, which detection must report as person and
        // classification as strawberry.
        CameraStandIn.frame = "stubs/frames/red-square.png";
        CameraHandler.Companion.setReady(false); // companion state left by an earlier test
        // Granted before setup, so resume finds the permission already held and opens the camera
        // straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.makeSurfacesAvailable(activity);
    }

    @After
    public void pause() {
        if (!paused) controller.pause();
    }

    // Polls until the text contains part or millis run out, and returns false on a timeout. This
    // lets assertFalse(shows(...)) check that a text never appears within that time.
    private boolean shows(String part, long millis) {
        TextView textView = activity.findViewById(R.id.textView);
        return Host.runUntil(() -> textView.getText().toString().contains(part), millis);
    }

    @Test
    public void resumeOpensTheCameraWithARepeatingRequestAndPauseClosesIt() {
        // A newly made CameraHandler sees the open state the activity's resume set.
        CameraHandler camera = new CameraHandler(activity);
        assertTrue(camera.isCameraOpen());
        assertTrue(CameraHandler.Companion.isReady());
        assertNotNull(CameraStandIn.repeatingRequest);
        controller.pause();
        paused = true;
        assertFalse(camera.isCameraOpen());
    }

    @Test
    public void liveDetectionListsTheRedSquareAsPerson() {
        // Allows up to 20 seconds for the first pass to finish.
        assertTrue(shows("Class: person | Confidence: 1.00", 20_000));
        assertEquals("Detection mode", activity.getTitle().toString());
    }

    @Test
    public void classifierAndDetectorMenuItemsSwitchTheModel() {
        // The title must change at once, while the text changes only after a pass with the new
        // model finishes.
        Host.pickMenuItem(activity, R.id.classifierItem);
        assertEquals("Classification mode", activity.getTitle().toString());
        assertTrue(shows("Class: strawberry | Confidence: 1.00", 20_000));

        Host.pickMenuItem(activity, R.id.detectorItem);
        assertEquals("Detection mode", activity.getTitle().toString());
        assertTrue(shows("Class: person", 20_000));
    }

    @Test
    public void toggleFreezesTheViewAndTapResumesIt() {
        assertTrue(shows("Class: person", 20_000));
        View imageView = activity.findViewById(R.id.imageView);
        // The toggle must make imageView visible immediately.
        Host.pickMenuItem(activity, R.id.toggleLivePreviewItem);
        assertEquals(View.VISIBLE, imageView.getVisibility());
        Host.runUntil(() -> false, 500); // a pass already under way ends
        // The frame turns grey only after the earlier pass has ended. Any "Nothing detected" could
        // then only come from a new pass, so 1.5 seconds without it shows the loop stopped.
        CameraStandIn.frame = "stubs/frames/grey.png";
        assertFalse("loop stopped", shows("Nothing detected", 1500));

        // A click on the overlay must hide imageView and restart the loop, which then reports the
        // grey frame.
        activity.findViewById(R.id.overlayTextureView).performClick();
        assertEquals(View.INVISIBLE, imageView.getVisibility());
        assertTrue("loop running", shows("Nothing detected", 20_000));
    }

    /**
     * Lets the next pass wait inside getBitmap for a frame that comes a second later, runs the steps
     * meanwhile and returns what the loop's threads threw.
     */
    private List<Throwable> whileAPassWaitsForItsFrame(Runnable steps) throws Exception {
        // A first result shows the loop is running before the frame source changes.
        assertTrue(shows("Class: person", 20_000));
        Path pipe = Paths.get("target/frame-pipe");
        Files.deleteIfExists(pipe);
        // mkfifo makes a named pipe, whose opening for reading blocks until the writer opens it.
        // That block is what holds the pass inside getBitmap. Exit code 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
        CameraStandIn.frame = pipe.toString();
        Host.runUntil(() -> false, 500); // the next pass waits inside getBitmap for the frame
        Thread writer = new Thread(() -> {
            try {
                // The one-second delay lets the steps run while the pass is still blocked.
                Thread.sleep(1000);
                try (OutputStream out = Files.newOutputStream(pipe)) {
                    // Writing the red-square image releases the blocked pass with a person frame.
                    Files.copy(Paths.get("stubs/frames/red-square.png"), out);
                }
            } catch (Exception e) {
                // Rethrown so a failed write reaches the default handler and appears in the
                // returned list.
                throw new RuntimeException(e);
            }
        });
        // A daemon thread cannot keep the JVM alive if its write never completes.
        writer.setDaemon(true);
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects the uncaught exceptions of every thread that has no handler of its own, the
        // loop's threads included. The previous handler is restored in finally, even if a step
        // fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            writer.start();
            steps.run();
            // Waits at most 5 seconds for the frame to be written.
            writer.join(5000);
            Thread.sleep(1000); // the pass, if still under way, ends
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        return uncaught;
    }

    @Test
    public void pauseLetsAPassUnderWayEndBeforeTheModelIsClosed() throws Exception {
        // An empty list means that after the pause the waiting pass ended without any thread
        // throwing.
        assertEquals(List.of(), whileAPassWaitsForItsFrame(() -> {
            controller.pause();
            paused = true;
        }));
    }

    @Test
    public void freezingLetsAPassUnderWayEndBeforeAPauseClosesTheModel() throws Exception {
        assertEquals(List.of(), whileAPassWaitsForItsFrame(() -> {
            CameraStandIn.frame = "stubs/frames/grey.png"; // the frame the freeze keeps
            // Freezes and then pauses while the pass is still blocked; the pass must still end
            // without a throw.
            Host.pickMenuItem(activity, R.id.toggleLivePreviewItem);
            controller.pause();
            paused = true;
        }));
    }

    @Test
    public void resumingRunsNoPassBesideTheFrozenLoopsLastOne() throws Exception {
        // A thread-safe list, since the watcher may add entries from a thread other than the
        // test's.
        List<String> shown = new CopyOnWriteArrayList<>();
        TextView textView = activity.findViewById(R.id.textView);
        whileAPassWaitsForItsFrame(() -> {
            textView.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable text) {
                    shown.add(text.toString());
                }
            });
            CameraStandIn.frame = "stubs/frames/grey.png";
            Host.pickMenuItem(activity, R.id.toggleLivePreviewItem);
            // Freezes and at once unfreezes while the blocked pass waits.
            activity.findViewById(R.id.overlayTextureView).performClick();
        });
        assertTrue(shows("Nothing detected", 20_000));
        // The first text change after the watcher was added must be the blocked pass's person
        // result, so no new pass on the grey frame ran beside it.
        assertTrue("the waiting pass's red square came first: " + shown, shown.get(0).contains("person"));
    }
}
