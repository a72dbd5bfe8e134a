/*
 * STAND-IN for the phone and its Android system, which Robolectric plays. This adds what the phone
 * does around the app that Robolectric leaves out:
 * - the network: the app's http and https requests for HOSTS go to SongServer on 127.0.0.1 (the
 *   port in its PORT property); the URLs in the app's code stay as they are;
 * - the media player (a device): ShadowMediaPlayer prepares any stream URL and plays it for
 *   SONG_MILLIS; no stream is fetched;
 * - AsyncTasks run their background work in line, their results arrive when the main looper runs;
 * - the activity and service managers: settle() creates the activities and services the app
 *   started and ends those it finished or stopped; intents for other apps (a browser) are kept.
 * main() is the start: it opens the launcher activity named by the manifest and prints the screen.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class Phone {

    public static final List<String> HOSTS = Arrays.asList("www.evnoto.com", "www.songstream.example");
    public static final int SONG_MILLIS = 180000;
    public static final int PREPARE_MILLIS = 200;

    /** The app's open screens, the last on top. */
    static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    static final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents the app sent to other apps, such as a browser. */
    public static final List<Intent> otherApps = new ArrayList<>();

    /** The JDK's own http handler, taken before the network setting is installed. */
    static URL jdkHttp;

    /** Call inside Robolectric, before the app's first screen. */
    public static void install() throws Exception {
        SongServer.start();
        installNetwork();
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(SONG_MILLIS, PREPARE_MILLIS));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screens.clear();
        stopped.clear();
        services.clear();
        otherApps.clear();
    }

    private static synchronized void installNetwork() throws Exception {
        if (System.getProperty("standin.network") != null) {
            return;
        }
        jdkHttp = new URL("http://127.0.0.1/");
        URL jdkHttps = new URL("https://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new Redirect(jdkHttp)
                : protocol.equals("https") ? new Redirect(jdkHttps) : null);
        System.setProperty("standin.network", "installed");
    }

    /** Sends requests for HOSTS to the stand-in server; others go where they name. */
    static class Redirect extends URLStreamHandler {
        final URL jdk;

        Redirect(URL jdk) {
            this.jdk = jdk;
        }

        @Override
        protected URLConnection openConnection(URL u) throws java.io.IOException {
            if (HOSTS.contains(u.getHost())) {
                String port = System.getProperty(SongServer.PORT);
                return new URL(jdkHttp, "http://127.0.0.1:" + port + u.getFile()).openConnection();
            }
            return new URL(jdk, u.toExternalForm()).openConnection();
        }
    }

    /** Opens the launcher activity that the manifest names, as tapping the app's icon does. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return top();
    }

    public static Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /**
     * Runs the main looper and does what Android's activity and service managers would do with
     * what the app asked for, until nothing more happens.
     */
    public static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    end(screen);
                    changed = true;
                }
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                changed |= stopService(intent.getComponent().getClassName());
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    changed |= stopService(name);
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class), intent).create());
                }
                services.get(name).startCommand(0, 1);
                changed = true;
            }
            if ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                open(intent);
                changed = true;
            } else if (!screens.isEmpty() && stopped.remove(screens.get(screens.size() - 1))) {
                screens.get(screens.size() - 1).restart().resume();
                changed = true;
            }
        }
    }

    private static boolean stopService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
        return controller != null;
    }

    private static void end(ActivityController<? extends Activity> screen) {
        if (!stopped.remove(screen)) {
            screen.pause().stop();
        }
        screen.destroy();
        screens.remove(screen);
    }

    private static void open(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            otherApps.add(intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < screens.size(); i++) {
                if (screens.get(i).get().getClass() == type) {
                    while (screens.size() > i) {
                        end(screens.get(screens.size() - 1));
                    }
                }
            }
        }
        if (!screens.isEmpty() && !stopped.contains(screens.get(screens.size() - 1))) {
            ActivityController<? extends Activity> previous = screens.get(screens.size() - 1);
            if (!previous.get().isFinishing()) {
                previous.pause().stop();
                stopped.add(previous);
            }
        }
        screens.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Prints the screen: its visible texts and buttons, and a dialog over it. */
    public static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (ok != null) {
                System.out.println("  [" + ok.getText() + "]");
            }
        }
    }

    private static void print(View view) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println(view instanceof Button ? "  [" + text + "]" : "  " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The start, run by Robolectric as the phone. */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void launch() throws Exception {
            install();
            print(Phone.launch());
        }
    }
}
