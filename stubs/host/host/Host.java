// Stand-in for what the host (the phone's system) does with the app's views under Robolectric: it
// gives each AutoFitTextureView its SurfaceTexture and tells the listener the app set, shows the
// options menu the app inflates, and runs the main looper while the app works.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Menu;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import com.meldevex.android.objectdetector.AutoFitTextureView;
import java.util.function.BooleanSupplier;

public final class Host {
    public static void makeSurfacesAvailable(Activity activity) {
        makeSurfacesAvailable(activity.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void makeSurfacesAvailable(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                makeSurfacesAvailable(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof AutoFitTextureView && !((TextureView) view).isAvailable()) {
            TextureView textureView = (TextureView) view;
            // Only AutoFitTextureViews get a surface, on texture name 0; a phone gives every
            // TextureView one on its first hardware-accelerated draw.
            SurfaceTexture texture = new SurfaceTexture(0);
            textureView.setSurfaceTexture(texture);
            if (textureView.getSurfaceTextureListener() != null) {
                textureView.getSurfaceTextureListener()
                        .onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            }
        }
    }

    /** Picks a menu item as a user does: from the menu the app inflates, through the window's callback. */
    public static void pickMenuItem(Activity activity, int itemId) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        // A fresh menu is built for each pick, and onPrepareOptionsMenu, which a phone calls
        // before showing the menu, never runs.
        activity.onCreateOptionsMenu(menu);
        if (menu.findItem(itemId) == null) throw new IllegalArgumentException("No menu item " + itemId);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, with short real sleeps for the app's background threads, until done;
     * false if not done in time.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }
}
