/*
 * Shared base for Robolectric tests that run the real screens against a live stub server. Once per
 * test class it starts stubs/server.py on a free port with a fresh database file, reads the
 * server's first output line to point ApiClient at it through a system property, and stops the
 * process afterwards. Tests then use the helpers to sign in, search the view tree by text, hint or
 * type, click buttons and read dialogs. Replies come back on ApiClient's threads but land on the
 * paused main looper, so any wait for a reply must go through waitFor.
 */
package com.daldania.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts a fresh stubs/server.py for each test class and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The stub server process and its database file, shared by every test in one class; sql writes
     * to the same file.
     */
    static Process server;
    static File db;

    @BeforeClass
    public static void startServer() throws Exception {
        // createTempFile reserves a unique name, and deleting the file at once leaves just an
        // unused path for the server's --db option.
        db = File.createTempFile("daldania", ".db");
        db.delete();
        // Port 0 lets the system pick a free port; redirectErrorStream merges stderr into the
        // stream read next, so the first line may come from either.
        server = new ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--db", db.getPath()).redirectErrorStream(true).start();
        // Blocks until the server prints its first line.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("daldania.api.url", line.substring(line.indexOf("http://"), line.indexOf(" (data")));
    }

    /** Runs SQL on the stub server's database, e.g. a trigger that makes its next write fail. */
    static void sql(String script) throws Exception {
        // Script and path travel as argv, so no quoting is needed; timeout=10 lets the connection
        // wait up to ten seconds for a lock held by the server instead of failing at once.
        Process p = new ProcessBuilder("python3", "-c", "import sqlite3, sys; sqlite3.connect(sys.argv[1], timeout=10).executescript(sys.argv[2])",
                db.getPath(), script).inheritIO().start();
        // A non-zero exit, such as an SQL error in the script, fails the test.
        assertTrue(p.waitFor() == 0);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Runs the main looper until the condition holds, while the network threads answer. */
    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, "timed out waiting");
    }

    static void waitFor(BooleanSupplier condition, String failure) {
        // The limit is 15 seconds of wall-clock time, not of looper time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs every callback ApiClient has posted to the main handler so far; without it
            // replies stay queued and the condition never changes.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A condition that asserts counts as not yet met while the assertion fails, so
                // helpers like dialog() can serve as conditions.
                if (condition.getAsBoolean()) return;
            } catch (AssertionError notYet) {
                // e.g. the dialog that a reply opens is not shown yet
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError(failure);
    }

    /** Signs in through LoginActivity and opens the MainActivity it starts. */
    static MainActivity signIn(String user) {
        // Every sign-in through this overload uses the same password.
        return signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, "daldania123");
    }

    /** Types the credentials into the login screen; null when it shows an error instead of going on. */
    static MainActivity signIn(LoginActivity login, String user, String pass) {
        ((EditText) login.findViewById(R.id.etLoginUser)).setText(user);
        ((EditText) login.findViewById(R.id.etLoginPass)).setText(pass);
        login.findViewById(R.id.btnLoginSubmit).performClick();
        // Stops on either outcome: goToMain finishes the login screen, while an empty field or
        // refusal shows tvAuthError.
        waitFor(() -> login.isFinishing() || login.findViewById(R.id.tvAuthError).getVisibility() == View.VISIBLE);
        Intent next = shadowOf(login).getNextStartedActivity();
        // No started activity means the error path was taken.
        if (next == null) return null;
        // Robolectric does not launch started activities, so MainActivity is built from the
        // captured intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Waiting for "" only needs contentContainer to have a child, i.e. the first screen has
        // been drawn.
        waitForText(main.contentContainer, "");
        return main;
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Hidden subtrees are skipped whole, so text inside GONE or INVISIBLE views never matches.
        if (v.getVisibility() != View.VISIBLE) return;
        // EditText is checked before TextView because it is one; typed values appear in brackets,
        // e.g. "[Pune]", so tests can tell input from labels.
        if (v instanceof EditText) sb.append('[').append(((EditText) v).getText()).append("]\n");
        else if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    static void waitForText(View root, String text) {
        // The failure text is built when waitFor is called, so it shows the tree as it was when
        // waiting began.
        waitFor(() -> ((ViewGroup) root).getChildCount() > 0 && texts(root).contains(text), "no " + text + " in:\n" + texts(root));
    }

    static <T extends View> T find(View root, Class<T> type, String text) {
        // Pre-order search returning the first match; a null text matches any view of the type,
        // and a non-null text assumes the type is a TextView.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().contains(text))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first input whose hint contains the text. */
    static EditText input(View root, String hint) {
        // String.valueOf turns a missing hint into "null", so inputs without a hint do not throw.
        if (root instanceof EditText && String.valueOf(((EditText) root).getHint()).contains(hint)) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText t = input(((ViewGroup) root).getChildAt(i), hint);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Selecting the item runs the navigation listener as a tap would.
     */
    static void tab(MainActivity a, int id) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.bottomNav)).setSelectedItemId(id);
    }

    /** The content card that shows the text. */
    static View card(MainActivity a, String text) {
        // Only direct children of contentContainer are checked, and the first whose visible text
        // matches wins.
        for (int i = 0; i < a.contentContainer.getChildCount(); i++) {
            if (texts(a.contentContainer.getChildAt(i)).contains(text)) return a.contentContainer.getChildAt(i);
        }
        throw new AssertionError("no card with " + text + " in:\n" + texts(a.contentContainer));
    }

    /** Clicks the first button whose label contains the text. */
    static void click(View root, String label) {
        Button b = find(root, Button.class, label);
        assertTrue("no button " + label + " in:\n" + texts(root), b != null);
        b.performClick();
    }

    static AlertDialog dialog() {
        // Idling first lets a dialog opened by a just-handled click or reply show up.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog may be one already dismissed, which the isShowing check rejects.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog open", d != null && d.isShowing());
        return (AlertDialog) d;
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    static void chooseItem(int position) {
        AlertDialog d = dialog();
        // Clicks the list row with position and id both set to the index, and no row view.
        d.getListView().performItemClick(null, position, position);
    }

    /** Clicks the camera button and answers the capture with a small photo, as a camera app would. */
    static void takePhoto(MainActivity a, View root, String label) {
        // Granting CAMERA first means a permission check in the app passes.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(root, label);
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // Answers the exact intent the click started for a result, so the request code matches
        // what the activity expects.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, photo);
    }

    static String sharedText(MainActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The shared intent is wrapped inside the chooser's EXTRA_INTENT.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    static SessionManager session() {
        // A new SessionManager on the application context, so tests see what the screens saved.
        return new SessionManager(RuntimeEnvironment.getApplication());
    }
}
