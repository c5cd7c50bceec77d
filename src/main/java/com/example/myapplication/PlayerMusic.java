/*
 * Holds one process-wide ExoPlayer for a fixed HTTP stream URL and is created once through
 * getInstance. Each call to play builds and prepares a fresh ProgressiveMediaSource, so restarting
 * reconnects to the live stream instead of resuming old buffered data. pause, stop and release all
 * only clear playWhenReady, and isPlaying reports that flag instead of actual audio output.
 */
package com.example.myapplication;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class PlayerMusic {



    private SimpleExoPlayer exoPlayer;
    private MediaSource mediaSource;
    private static PlayerMusic instance;
    /**
     * Set only by the first getInstance call; play uses it to build its data source factory.
     */
    private static Context context;
    private final static String URL="http://stream.example:8279";

    private Uri urlStreaming=Uri.parse(URL);
    /**
     * Later calls ignore their context argument and return the existing player.
     */
    public static PlayerMusic getInstance(Context context){
        if(instance==null){
            PlayerMusic.context=context;
            instance=new PlayerMusic(context);
        }


        return instance;
    }
    private PlayerMusic(Context context){
        DefaultBandwidthMeter meter=new DefaultBandwidthMeter();

        // Builds the player with adaptive track selection and a default bandwidth meter.
        exoPlayer= new SimpleExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(new AdaptiveTrackSelection.Factory())).setBandwidthMeter(meter).build();
        // The polling thread of MainActivity calls stop and play from its own thread.
        exoPlayer.setThrowsWhenUsingWrongThread(false);

        // El Uri del origen de nuestro audio

        Uri   uri = Uri.parse(URL);


        // Instancia que creara un data source HTTP
        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory("exoplayer_video");
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This first source is prepared at construction, but nothing plays until play, which
        // replaces it.
        mediaSource  = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(uri);


        // Foreground mode keeps the player's resources held even while idle, so restarting does
        // not wait for them again.
        exoPlayer.setForegroundMode(true);

        // Habilitar shuffle mode

        exoPlayer.setShuffleModeEnabled(true);


        // Se prepara el reproductor con el media source

        exoPlayer.prepare(mediaSource);
    }
    public void play(){
// Produce DataSource instances through which media data is loaded
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "streamingapploading"));

// This is the MediaSource representing the media to be played
        ProgressiveMediaSource freshSource;
        // A new source is built on every call, so each play reconnects to the stream URL.
        freshSource=new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(URL));
        exoPlayer.setForegroundMode(true);
        exoPlayer.prepare(freshSource);

        // Playback begins as soon as enough data is buffered.
        exoPlayer.setPlayWhenReady(true);
    }
    public void pause(){
        exoPlayer.setPlayWhenReady(false);
    }
    public void stop(){
        exoPlayer.setPlayWhenReady(false);
    }
    public boolean isPlaying(){
        // Returns playWhenReady, so it is true as soon as play is called, even while the stream is
        // still buffering.
        return  exoPlayer.getPlayWhenReady()?true:false;
    }
    public  void  release(){
        // Only clears playWhenReady; the player stays built, so the singleton can be played again
        // later.
        exoPlayer.setPlayWhenReady(false);
    }
}
