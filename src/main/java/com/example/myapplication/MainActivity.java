/*
 * Runs a one-screen live radio player with a play/stop button, volume controls and link buttons,
 * all driving the shared PlayerMusic instance. Every button image update reads the player's
 * isPlaying flag, which happens in onResume, onRestart, onAudioFocusChange and in posts to the
 * main looper. A background thread polls the audio mode every second to stop playback during calls
 * and restart it afterwards, next to a PhoneStateListener. onStop starts a second thread that
 * polls the speakerphone. playMusic checks connectivity first and then toggles playback, the
 * playService service and, on Android O and later, an ongoing notification with ID 1 that
 * onBackPressed cancels.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

/**
 * Registers itself for audio focus in onCreate and abandons it in onDestroy; its focus callback
 * only refreshes the button image.
 */
public class MainActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {

    ViewFlipper flipper;
    private PlayerMusic music;
    private  ImageView buttonPlayStop;
    private  TelephonyManager telephonyManager;
    private  PhoneStateListener phoneStateListener;
    /**
     * calling is written only by the polling thread and records that playback was stopped for a
     * call, so play is called exactly once when the mode returns to normal; isOnline is set by
     * checkConnectivity right before playMusic reads it.
     */
    private boolean calling,isOnline;
    /**
     * thread is created in onCreate; speakerThread exists only after the first onStop, and each
     * onStop replaces it with a new thread.
     */
    private Thread thread,speakerThread;
    private  AudioManager audioManager;
    /**
     * Built at the end of onCreate and used by playMusic, onDestroy and ExitApp to start and stop
     * playService.
     */
    Intent serviceIntent;

    /**
     * This flag is the loop condition of the polling thread. onCreate resets it and onBackPressed
     * sets it.
     */
    private   static boolean stado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main5);
        // getInstance hands back the same player across activity instances, so a stream started by
        // an earlier instance keeps playing and its state drives this screen's button.
        music = PlayerMusic.getInstance(this);
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        buttonPlayStop=findViewById(R.id.id_play_button);
        audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
        // Later focus changes arrive in onAudioFocusChange on this activity.
        audioManager.requestAudioFocus(this,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        telephonyManager =(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Must run after setContentView, because it looks up the volume views in the inflated
        // layout.
        CreateEvent();
        ChangeBackground(R.drawable.pantalla1);
        //ViewFlipper
        flipper=findViewById(R.id.flider);
        //Set control incomind  calling
        phoneStateListener=new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state){
                    case TelephonyManager.CALL_STATE_IDLE:
                        if(!music.isPlaying())
                            music.stop();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        //pause
                        if(music.isPlaying())
                            music.stop();
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // The flag is static, so a previous instance's onBackPressed may have left it true;
        // without this reset the new polling loop would exit on its first check.
        stado=false;
        thread=new Thread(){

            @Override
            public void run() {
                try {
                    while (!stado) {
                        // One-second poll interval; an interrupt from onDestroy during this sleep
                        // throws InterruptedException, which ends run through the catch below.
                        sleep(1000);
                        int mode = audioManager.getMode();
                        // Stop playback while a call is active, resume once it ends
                        if (AudioManager.MODE_IN_CALL == mode) {
                            music.stop();
                            calling = true;
                        }
                        else
                        if (AudioManager.MODE_IN_COMMUNICATION == mode) {
                            music.stop();
                            calling = true;

                        } else if (AudioManager.MODE_RINGTONE == mode) {
                            music.stop();
                            calling = true;

                        } else {
                            // Example: the mode goes to MODE_IN_CALL, so stop runs and calling
                            // becomes true; on the next tick the mode is normal, so play runs once
                            // and calling becomes false; later normal ticks do nothing.
                            if (calling) {
                                music.play();
                                calling = false;
                            }

                        }

                        if(audioManager.isSpeakerphoneOn()) {
                            audioManager.setSpeakerphoneOn(true);
                        }else{
                            audioManager.setSpeakerphoneOn(false);
                            // Views may only be touched on the UI thread, so the button refresh is
                            // posted to the main looper instead of being run here.
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    PlayPauseMusic();

                                }
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        // Sets the button image once at start, e.g. the stop image when the shared player is still
        // playing from an earlier activity.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PlayPauseMusic();
            }
        });

        try {
            serviceIntent=new Intent(this,playService.class);
        }catch (Exception ex){
        }
    }
    /**
     * Shows the stop image while playWhenReady is set and the play image otherwise; it must run on
     * the UI thread.
     */
    private void PlayPauseMusic(){
        if(music.isPlaying()) {
            buttonPlayStop.setImageResource(R.drawable.stopbutton);
        }
        else {
            buttonPlayStop.setImageResource(R.drawable.playbutton);
        }
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Cancels the notification, clears playback through release, sets the flag that ends the
        // polling loop, and then finishAffinity closes every activity in the task.
        cancelNotification();
        music.release();
        stado=true;
        this.finishAffinity();
    }
    /**
     * Only acts on Android O and later, where a channel is needed; creating a channel with an
     * existing ID again is harmless. The notification is ongoing, so it cannot be swiped away, and
     * tapping it reopens MainActivity. ID 1 matches cancelNotification.
     */
    private void notification(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "1";
            CharSequence channel="RADIO EN VIVO";
            NotificationChannel notificationChannel = new NotificationChannel(id,channel, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                notificationManager.createNotificationChannel(notificationChannel);
            Intent settingsIntent = new Intent(MainActivity.this, MainActivity.class);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent notificationPendingIntent = PendingIntent.getActivity(MainActivity.this, 0,new Intent(this, getClass()), 0);
            Notification notification = new NotificationCompat.Builder(this,id)
                    .setSmallIcon(R.drawable.exo_notification_small_icon)
                    .setContentTitle("RADIO EN VIVO").setTicker("RADIO EN VIVO")
                    .setAutoCancel(false).setOngoing(true).setNumber(100)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT).setDefaults(Notification.FLAG_ONGOING_EVENT)
                    .setContentIntent(notificationPendingIntent).setContentText("Se esta reproduciendo en segundo plano").setChannelId(id).build();
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(notificationChannel);
            nm.notify(1, notification);
        }

    }
    private void cancelNotification() {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(1); // ID of notification
    }
    /**
     * Toggles the stream. When playing, it shows the play image, stops and stops the service. When
     * stopped, it shows the stop image and plays, and on Android O and later it posts the
     * notification and starts the foreground service. When offline, it shows a dialog and resets
     * the image.
     */
    public void playMusic(View v){
        checkConnectivity();
        if(isOnline) {
            if (music.isPlaying()) {
                buttonPlayStop.setImageResource(R.drawable.playbutton);
                music.stop();
                stopService(serviceIntent);

            } else {
                buttonPlayStop.setImageResource(R.drawable.stopbutton);
                music.play();

                // Below Android O only playback starts, with no notification or service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification();
                    startForegroundService(serviceIntent);
                }
            }
        }
        else{
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("SIN CONEXION A INTERNET");
            alertDialog.setMessage("su equipo no cuenta con acceso a internet");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The dialog has a single OK button; a button set this way also dismisses the
                    // dialog when clicked.
                    alertDialog.closeOptionsMenu();
                }
            });
            alertDialog.setIcon(R.drawable.exo_icon_next);
            buttonPlayStop.setImageResource(R.drawable.playbutton);
            alertDialog.show();

        }
    }
    private void CreateEvent(){
         TextView max=findViewById(R.id.id_max);
         TextView min=findViewById(R.id.id_min);
         // Returning false leaves the touch event unconsumed, so it continues to the view's own
         // handling.
         max.setOnTouchListener(new View.OnTouchListener() {
             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 ChangeVolume(AudioManager.ADJUST_RAISE);
                 return false;
             }
         });

        min.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ChangeVolume(AudioManager.ADJUST_LOWER);
                return false;
            }
        });
    }
    /**
     * Raises or lowers the volume by one step on the stream the system considers active.
     */
    private void ChangeVolume(int val){
        // FLAG_PLAY_SOUND plays the feedback tone.
        audioManager.adjustVolume(val,AudioManager.FLAG_PLAY_SOUND);
    }

    public void ClickedFacebook(View v){

        Share("https://www.facebook.com/examplestation");
    }
    /**
     * Builds a plain-text share with the app label as subject and a store link from
     * BuildConfig.APPLICATION_ID, then shows a chooser; any failure is ignored silently.
     */
    public void ShareApp(View view){
        try {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String ShareSub = getApplicationInfo().loadLabel(getPackageManager()).toString();
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ShareSub);
        String ShareBody = "\nTe recomiendo esta aplicación\n\n" + "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID + "\n\n";
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, ShareBody);
        startActivity(Intent.createChooser(shareIntent, "Compartir: " + ShareSub));
        } catch (Exception e) {
        }
}

    public void ClickedInstagram(View v){
        Share("https://www.instagram.com/examplestation/");
    }
    public void ClickedPage(View v){

        Share("https://station.example/");
    }
    public void ClickedWhastapp(View v){

        Share("https://api.whatsapp.com/send?phone=+15550100000");
    }
    public void ClickedTwitter(View v){
        Share("https://twitter.com/examplestation");

    }
    /**
     * Opens the URL with ACTION_VIEW in whichever installed app handles it, e.g. a browser or the
     * app that claims the link.
     */
    private void  Share(String urlLink){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlLink));
        startActivity(intent);
    }
    private void  ChangeBackground(int IdImg){
        GridLayout background = findViewById(R.id.fondoid);
        background.setBackgroundResource(IdImg);

    }
    /**
     * Resyncs the button whenever the screen returns, since playback may have changed while it was
     * hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!music.isPlaying())
            buttonPlayStop.setImageResource(R.drawable.playbutton);
        else
            buttonPlayStop.setImageResource(R.drawable.stopbutton);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // While the activity is stopped, this thread turns the speakerphone on every second
        // whenever it is off; onRestart and onDestroy interrupt it.
        speakerThread=new Thread(){

            @Override
            public void run() {
                try {
                    while (true) {
                        sleep(1000);
                        if(!audioManager.isSpeakerphoneOn())
                        audioManager.setSpeakerphoneOn(true);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        speakerThread.start();


    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Interrupting during sleep raises InterruptedException in the speaker thread and ends it,
        // then the button is resynced.
        speakerThread.interrupt();

        if(!music.isPlaying())
            buttonPlayStop.setImageResource(R.drawable.playbutton);
        else
            buttonPlayStop.setImageResource(R.drawable.stopbutton);

    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Playback is not changed here; only the button image is updated to match the player.
        if(!music.isPlaying())
            buttonPlayStop.setImageResource(R.drawable.playbutton);
        else
            buttonPlayStop.setImageResource(R.drawable.stopbutton);


    }

    /**
     * Stops playback, the service and both threads, and gives up audio focus. The PlayerMusic
     * singleton itself outlives this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        music.stop();
        stopService(serviceIntent);
        thread.interrupt();
        speakerThread.interrupt();
        audioManager.abandonAudioFocus(this);
    }

    private void checkConnectivity() {
        ConnectivityManager connectivityManager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mobile=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Online if mobile or Wi-Fi is connected or connecting; a null NetworkInfo counts as
        // offline. For example, with mobile null and Wi-Fi connecting, the result is true.
        if(mobile!=null && mobile.isConnectedOrConnecting()==true || wifi!=null && wifi.isConnectedOrConnecting()==true  )
            isOnline=true;
        else
            isOnline=false;
    }
    public void ExitApp(View v){
        try {
            // The service is stopped first, because killProcess then ends this app's process.
            stopService(serviceIntent);
            finishAndRemoveTask();
            android.os.Process.killProcess(android.os.Process.myPid());
            moveTaskToBack(true);
            finish();
            System.exit(0);

        }catch (Exception ex){
        }
    }

}
