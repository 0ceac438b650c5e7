/*
 * Drives Main under Robolectric the way a user would, and checks what the screen, the played audio
 * and the stored preferences show afterwards. Each test starts Main with launch(), which uses the
 * manifest's launcher intent and drains the main looper. Before each test, registerMedia hooks
 * every player's descriptor so that the shared field played holds the bytes the player was given,
 * and assertPlayed compares those bytes with the asset's file. press waits for the threads a touch
 * starts and then drains the looper, so later checks see every label and preference those threads
 * posted.
 */
package com.jalvivo.kidspiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** The first bytes at the offset of the last descriptor that a player was given. */
    private String played;

    /**
     * Runs before every test, so played always reflects a player opened in the current test.
     */
    @Before
    public void registerMedia() {
        // The host's part: a player reads what its descriptor holds at its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try (FileInputStream in = new FileInputStream(fd)) {
                // Reads at most 1024 bytes from the descriptor's offset with a positional channel
                // read; on a shorter file the rest of the buffer stays zero.
                ByteBuffer bytes = ByteBuffer.allocate(1024);
                in.getChannel().read(bytes, offset);
                // ISO_8859_1 maps each byte to exactly one char, so this string matches
                // assertPlayed's byte for byte.
                played = new String(bytes.array(), StandardCharsets.ISO_8859_1);
                return played;
            } catch (Exception e) {
                // Rethrown as an AssertionError so that a failed read fails the test.
                throw new AssertionError(e);
            }
        });
        // Every source reports a 300 ms duration and no preparation delay, so playback needs no
        // real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Starts Main as a device does, from the manifest's launcher intent; StartApp uses it too. */
    static ActivityController<Main> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("the manifest names a launcher activity", launcher);
        // setup() runs create, start, resume and makes the window visible, so the keys are laid
        // out before any check.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, launcher).setup();
        // Drains tasks that were posted during startup, such as the background picker and the
        // margin work that needs laid-out sizes.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Touches a key and waits for the threads that the touch starts. */
    private static void press(Main main, int key) throws InterruptedException {
        // Any thread absent from this snapshot is taken to be started by the touch and joined for
        // up to 5 s.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at (1, 1) inside the key.
        main.findViewById(key).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(5000);
        }
        // Runs what the joined threads posted to the main thread, such as the note label.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String note(Main main) {
        return ((TextView) main.findViewById(R.id.text_nota_corrente)).getText().toString();
    }

    private static String sound(Main main) {
        return ((TextView) main.findViewById(R.id.text_suono_corrente)).getText().toString();
    }

    private void assertPlayed(String asset) throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("src/main/assets", asset));
        // The asset must be at least 1024 bytes long, or this String constructor throws before
        // comparing.
        assertEquals(asset, new String(file, 0, 1024, StandardCharsets.ISO_8859_1), played);
    }

    /** The margins that SetMargins gives from _do_d as laid out with the black row's previous bottom margin. */
    private static void assertBlackRowOffset(Main main, int previousBottom) {
        View doD = main.findViewById(R.id._do_d);
        View white = main.findViewById(R.id.container_tasti_bianchi);
        RelativeLayout.LayoutParams margins =
                (RelativeLayout.LayoutParams) main.findViewById(R.id.container_tasti_neri).getLayoutParams();
        assertTrue(doD.getWidth() > 0);
        assertEquals(doD.getWidth() / 2, margins.leftMargin);
        assertEquals(0, margins.topMargin);
        assertEquals(-doD.getWidth() / 2, margins.rightMargin);
        // Example: with _do_d 100 px wide, the row gets left 50 and right -50; with a white row
        // 400 px high and a previous bottom of 0, the bottom margin is (int) (400 * 0.4) = 160.
        assertEquals((int) ((white.getHeight() - previousBottom) * 0.4), margins.bottomMargin);
    }

    private static int backgroundColour(Main main) {
        Drawable background = main.findViewById(R.id.stage).getBackground();
        // Reads the top-left pixel, so the background must be a BitmapDrawable.
        return ((BitmapDrawable) background).getBitmap().getPixel(0, 0);
    }

    @Test
    public void opensThePiano() {
        Main main = launch().get();

        assertEquals(14, ((ViewGroup) main.findViewById(R.id.container_tasti_bianchi)).getChildCount());
        assertEquals(10, ((ViewGroup) main.findViewById(R.id.container_tasti_neri)).getChildCount());
        assertEquals("Lena K", sound(main));
        TextView soundName = main.findViewById(R.id.text_suono_corrente);
        assertNotNull(soundName.getTypeface());
        assertSame(soundName.getTypeface(), ((TextView) main.findViewById(R.id.text_nota_corrente)).getTypeface());
        // On the first layout there is no earlier bottom margin, hence 0.
        assertBlackRowOffset(main, 0);
    }

    @Test
    public void turnsToLandscape() {
        ActivityController<Main> controller = launch();
        Main main = controller.get();
        int portraitWidth = main.findViewById(R.id._do_d).getWidth();
        // Captured in portrait, because the landscape margin is computed from the row's previous
        // bottom margin.
        int portraitBottom = ((RelativeLayout.LayoutParams) main.findViewById(R.id.container_tasti_neri).getLayoutParams()).bottomMargin;

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(main.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();

        // The same instance shows that Main handles the change itself rather than being recreated.
        assertSame(main, controller.get());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, main.getResources().getConfiguration().orientation);
        assertNotEquals(portraitWidth, main.findViewById(R.id._do_d).getWidth());
        assertBlackRowOffset(main, portraitBottom);
    }

    @Test
    public void choosesTheBackground() {
        Main main = launch().get();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        assertNotNull(picker.findViewById(R.id.color_m));

        picker.findViewById(R.id.color_f).performClick();

        assertFalse(picker.isShowing());
        assertEquals(0xFFF8BBD0, backgroundColour(main));

        // A second launch shows no new picker and keeps the pink colour, so the choice persists
        // between launches.
        Main next = launch().get();
        assertSame(picker, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0xFFF8BBD0, backgroundColour(next));
    }

    @Test
    public void theOtherBackgroundIsBlue() {
        launch();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.color_m).performClick();
        assertEquals(0xFF90CAF9, backgroundColour(launch().get()));
    }

    @Test
    public void playsNotes() throws Exception {
        Main main = launch().get();

        press(main, R.id._re);
        assertEquals("RE", note(main));
        assertPlayed("audio/Lena_K/xre.mp3");

        press(main, R.id.__sol_d);
        assertEquals("SOL#", note(main));
        assertPlayed("audio/Lena_K/xxsolD.mp3");

        // A note's label is cleared 3 seconds after its press.
        idleFor(Duration.ofSeconds(3));
        assertEquals("", note(main));
    }

    @Test
    public void aNewNoteKeepsItsLabelForItsOwnThreeSeconds() throws Exception {
        Main main = launch().get();
        press(main, R.id._do_d);
        idleFor(Duration.ofSeconds(2));
        // Timeline: DO# at 0 s, MI at 2 s; at 4 s MI is still shown and at 5 s it is cleared, so
        // only the newest note's timer clears the label.
        press(main, R.id.__mi);
        idleFor(Duration.ofSeconds(2));
        assertEquals("MI", note(main));
        idleFor(Duration.ofSeconds(1));
        assertEquals("", note(main));
    }

    @Test
    public void changesTheSound() throws Exception {
        Main main = launch().get();
        // At the first sound, minus stays put; below, a second plus at the last sound stays at
        // Square Wave.
        main.findViewById(R.id.suono_meno).performClick();
        assertEquals("Lena K", sound(main));

        main.findViewById(R.id.suono_piu).performClick();
        assertEquals("Square Wave", sound(main));
        press(main, R.id._do);
        assertPlayed("audio/Square_Wave/xdo.mp3");

        main.findViewById(R.id.suono_piu).performClick();
        assertEquals("Square Wave", sound(main));

        // The chosen sound survives a new launch and picks the folder that the next key plays
        // from.
        Main next = launch().get();
        assertEquals("Square Wave", sound(next));
        press(next, R.id._la_d);
        assertPlayed("audio/Square_Wave/xlaD.mp3");
    }

    @Test
    public void whiteKeysShowAnAdEveryFifteenMinutes() throws Exception {
        Main main = launch().get();
        SharedPreferences prefs = main.getSharedPreferences("com.jalvivo.kidspiano", Context.MODE_PRIVATE);

        long before = System.currentTimeMillis();
        press(main, R.id._do);
        long first = prefs.getLong("last_time_show_ads", 0);
        assertTrue(first >= before && first <= System.currentTimeMillis());
        // Lets the clock move on, so any later write would differ from first.
        Thread.sleep(5);
        idleFor(Duration.ofSeconds(3));
        // Only the time is recorded: a loaded ad would record its own, later time.
        assertEquals(first, prefs.getLong("last_time_show_ads", 0));

        // An ad shown 15 minutes ago, stored before the device restarted: that time is far beyond
        // the uptime now.
        long shownBefore = System.currentTimeMillis() - Duration.ofMinutes(15).toMillis();
        prefs.edit().putLong("last_time_show_ads", shownBefore).commit();
        long second = System.currentTimeMillis();
        press(main, R.id.__si);
        // Right after the touch only the old time is stored; the new one appears after the ad's
        // load completes during the idle.
        assertEquals(shownBefore, prefs.getLong("last_time_show_ads", 0));
        idleFor(Duration.ofSeconds(3));
        long shown = prefs.getLong("last_time_show_ads", 0);
        assertTrue(shown >= second && shown <= System.currentTimeMillis());
    }

    @Test
    public void noAdTooSoonWithoutNetworkOrFromABlackKey() throws Exception {
        Main main = launch().get();
        SharedPreferences prefs = main.getSharedPreferences("com.jalvivo.kidspiano", Context.MODE_PRIVATE);
        // Example: an ad 14 min 55 s ago is 5 s short of the 15 minutes, so a white key records
        // nothing.
        long recent = System.currentTimeMillis() - Duration.ofMinutes(15).minusSeconds(5).toMillis();
        prefs.edit().putLong("last_time_show_ads", recent).commit();
        press(main, R.id._re);
        idleFor(Duration.ofSeconds(3));
        assertEquals(recent, prefs.getLong("last_time_show_ads", 0));

        // This time is due, but _re_d is a black key, so nothing is recorded.
        long due = System.currentTimeMillis() - Duration.ofMinutes(20).toMillis();
        prefs.edit().putLong("last_time_show_ads", due).commit();
        press(main, R.id._re_d);
        idleFor(Duration.ofSeconds(3));
        assertEquals(due, prefs.getLong("last_time_show_ads", 0));

        // With no active network, even a due white key records nothing.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        press(main, R.id._mi);
        idleFor(Duration.ofSeconds(3));
        assertEquals(due, prefs.getLong("last_time_show_ads", 0));
    }
}
