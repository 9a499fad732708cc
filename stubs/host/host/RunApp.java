// The host's launcher (not a test): starts the app under Robolectric with the camera stand-in and does
// what a user does, from system properties (README, "Start the app"):
//   -Dframe=stubs/frames/red-square.png  the picture the camera sees (default)
//   -Dpermission=deny                    refuse the camera permission (default: grant)
//   -Dmenu=classifier,toggle             menu items to pick in order: detector, classifier, toggle
//   -Dscreenshot=target/screen.png       save the window as PNG after the last step (its pixels need
//                                        -Drobolectric.graphicsMode=NATIVE, x86_64 Linux only)
// Prints the title and the text shown (or the Snackbar's text) at the start and after each pick.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import com.meldevex.android.objectdetector.MainActivity;
import com.meldevex.android.objectdetector.R;
import java.io.FileOutputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Frames.class, CameraStandIn.Device.class, CameraStandIn.Session.class})
public class RunApp {
    private static final Map<String, Integer> ITEMS = Map.of("detector", R.id.detectorItem,
            "classifier", R.id.classifierItem, "toggle", R.id.toggleLivePreviewItem);
    private int updates;

    @Test
    public void run() throws Exception {
        CameraStandIn.addBackCamera();
        CameraStandIn.frame = System.getProperty("frame", "stubs/frames/red-square.png");
        boolean grant = !"deny".equals(System.getProperty("permission"));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = controller.get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // On a phone this result arrives after the user answers the system dialog; here it is
        // delivered at once, with no dialog shown.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        controller.postCreate(null).resume().visible();
        Host.makeSurfacesAvailable(activity);

        TextView textView = activity.findViewById(R.id.textView);
        textView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { updates++; }
        });
        if (grant) waitForResult(activity);
        show(activity, "start");
        String menu = System.getProperty("menu", "");
        for (String name : menu.isEmpty() ? new String[0] : menu.split(",")) {
            Integer id = ITEMS.get(name.trim());
            if (id == null) throw new IllegalArgumentException("Menu item " + name + ": detector, classifier or toggle");
            Host.pickMenuItem(activity, id);
            // stopJob lets a pass under way end and pickMenuItem shows its text, so the next update is the new model's.
            if (grant && activity.findViewById(R.id.imageView).getVisibility() != View.VISIBLE) {
                waitForResult(activity);
            }
            show(activity, name.trim());
        }
        String screenshot = System.getProperty("screenshot");
        if (screenshot != null) {
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + screenshot);
        }
        controller.pause();
    }

    /** Lets the app's loop run until textView shows a result after a new update. */
    private void waitForResult(MainActivity activity) {
        TextView textView = activity.findViewById(R.id.textView);
        String initializing = activity.getString(R.string.initializing);
        int target = updates + 1;
        boolean shown = Host.runUntil(() -> updates >= target && textView.length() > 0
                && !textView.getText().toString().equals(initializing), 30_000);
        if (!shown) throw new AssertionError("No result shown in 30 s");
    }

    private static void show(MainActivity activity, String step) {
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        TextView text = snackbar != null ? snackbar : activity.findViewById(R.id.textView);
        System.out.println("[" + step + "] " + activity.getTitle() + "\n" + text.getText() + "\n");
    }
}
