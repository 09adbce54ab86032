package ru.zendavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import ru.zendavex.ui.SplashActivity;
import server.ApiServer;

/**
 * The program's start, not a test (README: `bash scripts/start.sh`): starts the API server stand-in
 * on 127.0.0.1 at the port that R.string.BASE_SERVER_API_URL names, launches the launcher activity
 * through the Application that the manifest names, follows each screen it starts until one stays,
 * and writes that screen's screenshot and view tree into target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Uses a fixed port rather than a free one, because the app reaches the server through its
        // configured URL.
        server = ApiServer.start(8089);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        // The same intent a home screen sends, so the launcher activity starts as on a device.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Ten hops bound a chain of screens that keep starting each other; the loop stops early
        // when a screen starts nothing within 15 seconds.
        for (int hop = 0; hop < 10; hop++) {
            Intent next = null;
            long until = System.nanoTime() + 15_000_000_000L;
            while (next == null && System.nanoTime() < until) {
                // Runs results that background work posted to the main thread before looking for a
                // started activity.
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
                // Sleeps only while nothing has started, giving background threads time to finish.
                if (next == null) Thread.sleep(100);
            }
            if (next == null) break;
            // asSubclass throws if the intent names a class that is not an Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("started " + cls.getName());
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
        // Lets the last screen apply pending posted work before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        File dir = new File("target/start");
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        // Sizes are at least 1 because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "views.txt"))) {
            out.println(activity.getClass().getName());
            dump(root, "", out);
        }
        System.out.println("reached " + activity.getClass().getName() + "; wrote " + dir + "/screen.png and views.txt");
    }

    private static void dump(View view, String indent, PrintWriter out) {
        String id = "";
        try {
            // Views without an id (-1) get no name, and an id with no resource entry throws and is
            // written as its number.
            if (view.getId() > 0) id = view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            id = String.valueOf(view.getId());
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Each view gets one line: simple class name, #id name, quoted text, and "(hidden)" for
        // both INVISIBLE and GONE.
        out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, in child order, with two more spaces of indent per level.
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
