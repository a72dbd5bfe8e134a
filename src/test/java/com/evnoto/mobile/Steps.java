package com.evnoto.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Phone;
import standin.SongServer;

/** What a user does on the phone, one step at a time; each step lets the phone settle. */
class Steps {

    static final AtomicInteger users = new AtomicInteger();

    static Activity top() {
        return Phone.top();
    }

    static <T extends Activity> T top(Class<T> type) {
        assertEquals(type, top().getClass());
        return type.cast(top());
    }

    static void click(View view) throws Exception {
        view.performClick();
        Phone.settle();
    }

    static void click(int id) throws Exception {
        click(top().findViewById(id));
    }

    static void menu(int id) throws Exception {
        shadowOf(top()).clickMenuItem(id);
        Phone.settle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    static void answer(int button) throws Exception {
        click(dialog().getButton(button));
    }

    static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    static <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == type) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The visible TextView among the group's children with this text. */
    static TextView text(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) {
                return (TextView) child;
            }
        }
        throw new AssertionError("no " + text);
    }

    static void fill(Fragment fragment, int id, String value) {
        ((EditText) fragment.getView().findViewById(id)).setText(value);
    }

    /** From Category, taps the category, then the mood: Playlist opens. */
    static void openMood(String category, String mood) throws Exception {
        click(text(top(Category.class).findViewById(R.id.llCategory2), category));
        click(text(top(Mood.class).findViewById(R.id.llMood2), mood));
        top(Playlist.class);
    }

    /** Taps a row of a Playlist tab, then lets the player prepare the song. */
    static void tap(Class<? extends ListFragment> tab, int position) throws Exception {
        ListView list = fragment(tab).getListView();
        shadowOf(list).performItemClick(position);
        Phone.settle();
        prepare();
    }

    static void prepare() throws Exception {
        waitFor(Phone.PREPARE_MILLIS);
    }

    static void waitFor(int millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Phone.settle();
    }

    /** Points the phone's network at a closed port; returns the port to point it back at. */
    static String serverDown() throws Exception {
        String port = System.getProperty(SongServer.PORT);
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(SongServer.PORT, String.valueOf(closed.getLocalPort()));
        }
        return port;
    }

    /** Waits up to five seconds for the image loader to show a picture in the view. */
    static Drawable loaded(ImageView view) throws Exception {
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            Phone.settle();
        }
        return view.getDrawable();
    }

    static EvnotoMobile app() {
        return (EvnotoMobile) RuntimeEnvironment.getApplication();
    }

    /** From the launcher, registers a new user; returns the name (the password is the name too). */
    static String register() throws Exception {
        String name = "user" + users.incrementAndGet() + "_" + System.nanoTime();
        Phone.launch();
        click(R.id.bLoginRegister);
        RegisterFragment form = fragment(RegisterFragment.class);
        fill(form, R.id.etUsername, name);
        fill(form, R.id.etEmail, name + "@example.com");
        fill(form, R.id.etPassword, name);
        click(form.getView().findViewById(R.id.bSend));
        return name;
    }
}
