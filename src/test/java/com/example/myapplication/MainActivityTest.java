/*
 * Robolectric tests that launch MainActivity from the package's launch intent and drive it by
 * clicks, touches, lifecycle steps and faked network, phone and audio state. A local audio server
 * is shared by the whole class. Before each test the PlayerMusic singleton is cleared, so the
 * activity builds a fresh player. Private fields such as the polling thread and exoPlayer are read
 * through field(), and playback waits go through waitFor. VolumeShadow and its static list apply
 * only in the test whose @Config names it.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started once for the class; it listens on loopback port 8279, the port of the stream URL
     * that launch must prepare.
     */
    private static HttpServer stream;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Application app;

    @BeforeClass
    public static void startStream() throws IOException {
        // If port 8279 is taken, binding throws IOException here and every test in the class
        // fails.
        stream = StreamServer.start();
    }

    @AfterClass
    public static void stopStream() {
        stream.stop(0);
    }

    @Before
    public void launch() throws Exception {
        // A new process would start without the player that an earlier test built.
        field(PlayerMusic.class, "instance").set(null, null);
        app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so every test begins with a
        // resumed, shown activity.
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsTheScreenAndPreparesTheStream() throws Exception {
        assertNotNull(activity.flipper);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(R.drawable.pantalla1, shadowOf(activity.findViewById(R.id.fondoid).getBackground()).getCreatedFromResId());
        assertIcon(R.drawable.playbutton);
        SimpleExoPlayer player = player();
        // Launch alone prepares the player on this URL; a state other than idle shows that
        // preparation began without any press of play.
        assertEquals("http://stream.example:8279", player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The activity is itself the focus listener, which is why another test calls
        // onAudioFocusChange on it directly.
        assertEquals(activity, shadowOf(audio).getLastAudioFocusRequest().listener);
        assertTrue(((Thread) field(MainActivity.class, "thread").get(activity)).isAlive());
    }

    @Test
    public void playFetchesTheStreamInTheForegroundAndSecondPressStops() throws Exception {
        // Thread-safe types, since player and audio-track callbacks may fire on threads other than
        // the test thread.
        List<Integer> states = new CopyOnWriteArrayList<>();
        AtomicLong audioBytes = new AtomicLong();
        player().addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                states.add(state);
            }
        });
        // Every track write reaches this listener, so a positive count means audio from the local
        // server was decoded and written.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));

        activity.findViewById(R.id.id_play_button).performClick();
        assertIcon(R.drawable.stopbutton);
        // Robolectric only records startService, so the service is built and started by hand with
        // that intent; its onStartCommand then finds notification 1, which the click posted.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(playService.class.getName(), started.getComponent().getClassName());
        ShadowService service = shadowOf(Robolectric.buildService(playService.class, started).create().startCommand(0, 1).get());
        assertEquals(1, service.getLastForegroundNotificationId());
        assertEquals("RADIO EN VIVO", service.getLastForegroundNotification().extras.getString("android.title"));
        waitFor(() -> states.contains(Player.STATE_READY) && audioBytes.get() > 0);

        // In the background the radio keeps playing, and the thread that onStop starts ends on return.
        controller.pause().stop();
        Thread inBackground = (Thread) field(MainActivity.class, "speakerThread").get(activity);
        Thread.sleep(3000);
        assertTrue(PlayerMusic.getInstance(app).isPlaying());
        controller.restart().resume();
        // join bounds the wait at 3 s, so a thread that never ends fails the assertion instead of
        // hanging the test.
        inBackground.join(3000);
        assertFalse(inBackground.isAlive());

        // The second press toggles back: play icon, stopped player and a stopService for
        // playService.
        activity.findViewById(R.id.id_play_button).performClick();
        assertIcon(R.drawable.playbutton);
        assertFalse(PlayerMusic.getInstance(app).isPlaying());
        assertEquals(playService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void offlinePlayShowsTheDialogAndStartsNothing() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // newInstance takes detailed state, type, subtype, availability and state; both networks
        // are reported DISCONNECTED, so no connected network remains.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));

        activity.findViewById(R.id.id_play_button).performClick();
        assertEquals("SIN CONEXION A INTERNET", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertIcon(R.drawable.playbutton);
        assertFalse(PlayerMusic.getInstance(app).isPlaying());
        assertNull(shadowOf(app).getNextStartedService());

        // A Wi-Fi-only tablet has no mobile network at all.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        activity.findViewById(R.id.id_play_button).performClick();
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    @Config(shadows = VolumeShadow.class)
    public void plusAndMinusRaiseAndLowerTheVolumeAStep() {
        // steps is static and outlives each test, so it is emptied first.
        VolumeShadow.steps.clear();
        // Only ACTION_DOWN is dispatched, with no up event or click, so the buttons must act on
        // touch down.
        activity.findViewById(R.id.id_max).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        activity.findViewById(R.id.id_min).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(Arrays.asList(AudioManager.ADJUST_RAISE, AudioManager.ADJUST_LOWER), VolumeShadow.steps);
    }

    @Test
    public void eachLinkOpensItsOwnUrl() {
        String[][] links = {{"Facebook", "https://www.facebook.com/examplestation"},
                {"Instagram", "https://www.instagram.com/examplestation/"}, {"Twitter", "https://twitter.com/examplestation"},
                {"WhatsApp", "https://api.whatsapp.com/send?phone=+15550100000"}, {"Página", "https://station.example/"}};
        for (String[] link : links) {
            // press matches visible text, so renaming a label breaks this lookup.
            press(link[0]);
            // getNextStartedActivity removes what it returns, so each round sees only the intent
            // its own press started.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }
    }

    @Test
    public void shareOffersTheStoreLinkInAChooser() {
        press("Compartir");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartir: Radio en Vivo", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Only the path with the application id is checked, not the whole link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("store/apps/details?id=" + BuildConfig.APPLICATION_ID));
    }

    @Test
    public void callsStopPlaybackAndTheEndOfACallResumesItOnce() throws Exception {
        PlayerMusic music = PlayerMusic.getInstance(app);
        // play() is called on the player directly, bypassing the button and the service.
        music.play();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(music.isPlaying());

        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The audio mode is watched apart from the call state: each of these modes must pause
        // playback and MODE_NORMAL must resume it; waitFor allows the change to be noticed after
        // setMode returns.
        for (int mode : new int[] {AudioManager.MODE_RINGTONE, AudioManager.MODE_IN_CALL}) {
            music.play();
            audio.setMode(mode);
            waitFor(() -> !music.isPlaying());
            audio.setMode(AudioManager.MODE_NORMAL);
            waitFor(music::isPlaying);
        }
        // After an explicit stop, 1.5 s in MODE_NORMAL must not bring playback back, so resuming
        // happens once per call, not on every check.
        music.stop();
        Thread.sleep(1500);
        assertFalse(music.isPlaying());
    }

    @Test
    public void audioFocusChangeAndResumeSyncTheIcon() {
        PlayerMusic music = PlayerMusic.getInstance(app);
        music.play();
        // Focus loss is fed straight to the listener; the icon is then the one shown while
        // playing.
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertIcon(R.drawable.stopbutton);
        music.stop();
        // pause then resume re-syncs the icon from the player, which was stopped without the
        // activity's button.
        controller.pause().resume();
        assertIcon(R.drawable.playbutton);
    }

    @Test
    public void backCancelsTheNotificationAndEndsPlaybackAndPolling() throws Exception {
        activity.findViewById(R.id.id_play_button).performClick();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(1));

        activity.onBackPressed();
        assertNull(shadowOf(notifications).getNotification(1));
        assertFalse(PlayerMusic.getInstance(app).isPlaying());
        Thread polling = (Thread) field(MainActivity.class, "thread").get(activity);
        polling.join(3000);
        assertFalse(polling.isAlive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitStopsTheServiceAndEndsTheTaskAndProcess() {
        SecurityManager before = System.getSecurityManager();
        // Every permission is allowed except exit, so the rest of the code runs normally while a
        // System.exit call throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("ExitApp's System.exit must not end the test JVM");
            }
        });
        try {
            press("Salir");
        } finally {
            // Restored in finally so later tests run under the previous manager even when press
            // throws.
            System.setSecurityManager(before);
        }
        assertEquals(playService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // ShadowProcess records Process.killProcess for a pid instead of killing the test process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Robolectric's AudioManager does not implement adjustVolume: this records its direction. */
    @Implements(AudioManager.class)
    public static class VolumeShadow extends ShadowAudioManager {
        /**
         * Static because Robolectric creates shadow instances itself; the test reads the recorded
         * directions through the class.
         */
        static final List<Integer> steps = new CopyOnWriteArrayList<>();

        /**
         * Stands in for adjustVolume on every AudioManager while this shadow is configured; flags
         * are ignored.
         */
        @Implementation
        protected void adjustVolume(int direction, int flags) {
            steps.add(direction);
        }
    }

    /**
     * Clicks the first view under fondoid whose text contains word, compared case-insensitively;
     * with no match, get(0) throws IndexOutOfBoundsException.
     */
    private void press(String word) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.fondoid).findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private void assertIcon(int drawable) {
        ImageView play = activity.findViewById(R.id.id_play_button);
        assertEquals(drawable, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    private SimpleExoPlayer player() throws Exception {
        // Reads the private exoPlayer of whatever singleton getInstance returns now.
        return (SimpleExoPlayer) field(PlayerMusic.class, "exoPlayer").get(PlayerMusic.getInstance(app));
    }

    /** ExoPlayer moves only as the main looper's clock moves. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each of at most 1000 rounds moves the looper clock 10 ms and sleeps 5 ms for work on
        // other threads, so a timeout takes at least 5 s.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on type itself, not inherited ones;
        // setAccessible opens private ones for get and set.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
