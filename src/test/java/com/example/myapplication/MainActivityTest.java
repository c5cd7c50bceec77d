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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static HttpServer stream;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Application app;

    @BeforeClass
    public static void startStream() throws IOException {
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
        assertEquals("http://stream.example:8279", player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertNotEquals(Player.STATE_IDLE, player.getPlaybackState());
        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        assertEquals(activity, shadowOf(audio).getLastAudioFocusRequest().listener);
        assertTrue(((Thread) field(MainActivity.class, "thread").get(activity)).isAlive());
    }

    @Test
    public void playFetchesTheStreamInTheForegroundAndSecondPressStops() throws Exception {
        List<Integer> states = new CopyOnWriteArrayList<>();
        AtomicLong audioBytes = new AtomicLong();
        player().addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                states.add(state);
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audioBytes.addAndGet(data.length));

        activity.findViewById(R.id.id_play_button).performClick();
        assertIcon(R.drawable.stopbutton);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(playService.class.getName(), started.getComponent().getClassName());
        ShadowService service = shadowOf(Robolectric.buildService(playService.class, started).create().startCommand(0, 1).get());
        assertEquals(1, service.getLastForegroundNotificationId());
        assertEquals("RADIO EN VIVO", service.getLastForegroundNotification().extras.getString("android.title"));
        waitFor(() -> states.contains(Player.STATE_READY) && audioBytes.get() > 0);

        activity.findViewById(R.id.id_play_button).performClick();
        assertIcon(R.drawable.playbutton);
        assertFalse(PlayerMusic.getInstance(app).isPlaying());
        assertEquals(playService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void offlinePlayShowsTheDialogAndStartsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));

        activity.findViewById(R.id.id_play_button).performClick();
        assertEquals("SIN CONEXION A INTERNET", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertIcon(R.drawable.playbutton);
        assertFalse(PlayerMusic.getInstance(app).isPlaying());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void assertIcon(int drawable) {
        ImageView play = activity.findViewById(R.id.id_play_button);
        assertEquals(drawable, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    private SimpleExoPlayer player() throws Exception {
        return (SimpleExoPlayer) field(PlayerMusic.class, "exoPlayer").get(PlayerMusic.getInstance(app));
    }

    /** ExoPlayer moves only as the main looper's clock moves. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
