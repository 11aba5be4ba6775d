/*
 * Plays songs from the device's shared audio library through one MediaPlayer and reports playback
 * events to a Unity object named "_LibMusic" with UnitySendMessage. getSongList returns the songs
 * as a JSON array, and its ids are what load takes. load resets the player and prepares it
 * asynchronously; play, pause, stop, seek and the time getters act only after onPrepared sets
 * readyToPlay. play attaches a Visualizer whose capture callback keeps currentAmplitude up to date
 * for getAmplitude polling. Completion or an error resets the player and clears readyToPlay, so
 * each new song needs another load.
 */
package com.ixnoro.libmusic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibMusic  implements 
MediaPlayer.OnPreparedListener, 
MediaPlayer.OnErrorListener,
MediaPlayer.OnCompletionListener
{
    /**
     * Set only by onPrepared and cleared by load, onCompletion and onError; it gates the transport
     * calls and the time getters.
     */
    boolean readyToPlay = false;
    MediaPlayer player;	
	Activity activity;
    Context context;    
    Visualizer visualizer;
    /**
     * Level from the latest Visualizer capture, as computed by computedbAmp; it is reset to 0 on
     * each prepare.
     */
    double currentAmplitude;
    
	//-------------------------------------------------------------------------
	// singleton
	//-------------------------------------------------------------------------
    private static LibMusic _instance;
    
    protected LibMusic() {
		// The field is still null in a fresh object, so this constructor always takes Unity's
		// current activity.
		if(this.activity == null)
			this.activity = UnityPlayer.currentActivity;
		this.context = this.activity.getApplicationContext();
		
        this.player = new MediaPlayer();
        
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
    }
        
    protected LibMusic(Activity activity) {
		this.activity = activity;        
		this.context = this.activity.getApplicationContext();

        this.player = new MediaPlayer();

        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
    }
    
	public static LibMusic getInstance() {
       if(_instance == null)
       {
          _instance = new LibMusic();
       }
       return _instance;
	}
	
	/**
	 * The activity argument is used only when no instance exists yet; otherwise the existing
	 * instance comes back with its original activity.
	 */
	public static LibMusic getInstance(Activity activity) {
       if(_instance == null)
       {
          _instance = new LibMusic(activity);
       }
       return _instance;
	}
    
    //-------------------------------------------------------------------------
	// Song
    //-------------------------------------------------------------------------
    public String getSongList() {    	
    	ArrayList<Song> songs = new ArrayList<Song>();

    	ContentResolver cr = this.context.getContentResolver();
    	// Queries every column of all external audio rows; a null cursor leaves the list empty, so
    	// the method returns "[]".
    	Cursor cur = cr.query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,null,null, null);
    	if(cur != null) {
    		if(cur.moveToFirst()) {
    			// columns
    			int title = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
    			int id = cur.getColumnIndex(MediaStore.Audio.Media._ID);
    			int artist = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
    			int path  = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
    			
    			do {
    				// The MediaStore _ID becomes the song's id, and load builds its content URI
    				// from this same number.
    				long songId = cur.getLong(id);
    				String title_str = cur.getString(title);
    				String artist_str = cur.getString(artist);
    				String path_str = cur.getString(path);
    				
    				songs.add(new Song(songId, title_str, artist_str, path_str));
    			}
    			while(cur.moveToNext());
    		}
    		cur.close();
    	}
    	// String.compareTo is case-sensitive, so "Zebra" sorts before "apple" because 'Z' (90) is
    	// less than 'a' (97).
    	Collections.sort(songs, new Comparator<Song>() {
    		public int compare(Song a, Song b) {
    			return a.getTitle().compareTo(b.getTitle());
    		}
    	});
    	
    	JSONArray songs_json = new JSONArray();
    	for(Song s : songs) {
    		JSONObject song_json = new JSONObject();    			
    		// If a put fails, the exception is only printed and the partly filled object is still
    		// added to the array.
    		try {
    			song_json.put("id", s.getId());
    			song_json.put("title", s.getTitle());
    			song_json.put("artist", s.getArtist());
    			song_json.put("path", s.getPath());
    		}
    		catch(JSONException e) {
    			e.printStackTrace();
    		}
    		songs_json.put(song_json);
    	}
    	return songs_json.toString();
    }
    
    //-------------------------------------------------------------------------
    // init
    //-------------------------------------------------------------------------
    public void load(int index) {
    	
    	// reset returns the player to idle from any state, which setDataSource requires;
    	// readyToPlay stays false until onPrepared fires for the new source.
    	this.player.reset();
    	this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		this.readyToPlay = false;
    		
    		// The index is a MediaStore audio id, as in getSongList's "id" field, not a position
    		// in that list; for id 42 the URI is the external audio URI with /42 appended.
    		Uri myUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, index);

    		try {
    			this.player.setDataSource(this.context, myUri);
    		}
	    	catch (Exception e)
	    	{
	    		// On failure Unity gets _OnError and prepareAsync is skipped, so readyToPlay stays
	    		// false.
	    		UnityPlayer.UnitySendMessage("_LibMusic", "_OnError", "error loading song " + index + ": " + e.toString());
	    		return;
	    	}
			// Returns at once; the player later calls onPrepared or onError.
			this.player.prepareAsync();
    }
    
	//-------------------------------------------------------------------------
	// play
	//-------------------------------------------------------------------------
    public void play() {
    	if(this.readyToPlay) {
    		this.player.start();
    		// The Visualizer is attached once per loaded song: onCompletion releases it and sets
    		// the field to null, so the next play attaches a new one.
    		if(visualizer == null)
    		{
    			linkRecorder(this.player);
    		}
    	}
    }
    
    public void pause() {
    	if(this.readyToPlay) {
    		this.player.pause();
    	}
    }
    
    public void stop() {
    	if(this.readyToPlay) {
    		// Pausing and seeking to 0 keeps the player prepared, so a later play starts from the
    		// beginning without another load.
    		this.player.pause();
    		player.seekTo(0);
    		
    	}    	
    }
    
    public void seek( float time ) {
    	// Seconds become truncated milliseconds, e.g. 1.5 becomes 1500.
    	if(this.readyToPlay)
    		this.player.seekTo((int)(time * 1000));
    }
    
    public float getSeek() {
    	if(this.readyToPlay)
    		return (float)this.player.getCurrentPosition() / 1000.0f;
    	
    	return 0;
    }
    
    public float getTotalTime() {
    	if(this.readyToPlay)
    		return (float)this.player.getDuration() / 1000.0f;
    	
    	return 0;
    }
    
    /**
     * Changes the system music stream volume, not just this player's. The fraction of the stream
     * maximum is truncated, so with a maximum of 15 a value of 0.5 gives index 7.
     */
    public void setVolume(float volume) {
    	AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    	int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)((max * volume)), 0);    	
    }
    
    /**
     * The inverse of setVolume: index 7 of 15 gives about 0.467, so a set-then-get round trip can
     * come back lower.
     */
    public float getVolume() {
    	AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        return (float) cur / (float) max;
    }
    
    public void mute(boolean flag) {
    	AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, flag);
    }
    
    public float getAmplitude() {
    	return (float)currentAmplitude;
    }
    
    public void linkRecorder(MediaPlayer mediaPlayer) {
        visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
        visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
        // getCaptureSizeRange returns {min, max}; index 1 picks the largest capture size.
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // The listener captures at half the maximum rate, with waveform data on and FFT data off,
        // so the system calls the waveform callback.
        visualizer.setDataCaptureListener(
            new Visualizer.OnDataCaptureListener() {
            	public void onWaveFormDataCapture(Visualizer visualizer,byte[] bytes, int samplingRate) {
                	currentAmplitude = computedbAmp(bytes);
                }
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes,int samplingRate) {
                	Util.TRACE("capture "+ bytes.length );
                	currentAmplitude = computedbAmp(bytes);
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
        
        visualizer.setEnabled(true);        
    }
    
    /**
     * Reads the buffer as little-endian signed 16-bit pairs with the low byte masked to unsigned,
     * scales each pair to -1..1 and sums the absolute values, then divides by the byte count and
     * by 2. For the bytes 0x00, 0x40 the pair is 16384, giving 0.5, and the result is 0.5 / 2 / 2
     * = 0.125.
     */
    public double computedbAmp(byte[] fft){
        double amp = 0;
        for(int i =0; i< (fft.length/2); i++){
       	    amp  += Math.abs(((fft[i*2] & 0xff) | fft[i*2+1] << 8) / 32768.0); // the low byte unsigned
        }
        amp = amp/(fft.length);
        amp = amp/2;
        return amp;
   }
    
    //-------------------------------------------------------------------------
	// Listener
	//-----------------------------------------------------------------------------

  
    public void onCompletion(MediaPlayer _player) {
    	
    	if(visualizer != null) {
    		visualizer.setEnabled(false);
    		visualizer.release();
    		visualizer = null;
    	}
    	
    	// After reset the player is idle, so play and the other gated calls do nothing until the
    	// next load and prepare.
    	_player.reset();
    	this.readyToPlay = false;
    	
    	UnityPlayer.UnitySendMessage("_LibMusic", "_OnEnd", "");
    }
    
    public boolean onError(MediaPlayer _player, int what, int extra) {
    	
    	_player.reset();
    	this.readyToPlay = false;
    	
		UnityPlayer.UnitySendMessage("_LibMusic", "_OnError", what + "->" + extra);
    	return true; // handled: the player doesn't go on to onCompletion
    }
   
    public void onPrepared(MediaPlayer player) {
    	// readyToPlay is set before Unity is told, so a play issued in response already passes the
    	// check.
    	this.readyToPlay = true;    		
    	UnityPlayer.UnitySendMessage("_LibMusic", "_OnReadyToPlay", "");
    	
    	currentAmplitude = 0.0d;
    }
}
