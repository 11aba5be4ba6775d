/*
 * Drives the LibMusic singleton under Robolectric against a fake media store of two songs, of
 * which only song 7 has media info for the shadow player. Each test launches the game first, then
 * checks one of these: the song list JSON, the load, play, pause, seek, stop and end cycle, error
 * reports, the music stream volume, or the visualizer amplitude. Unity callbacks are checked
 * through Game.unity by object and method name. Simulated time moves only through elapse or
 * Game.idle, so playback positions follow those calls exactly.
 */
package com.ixnoro.libmusic;

import static com.ixnoro.isparkle.Game.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.provider.MediaStore;

import com.ixnoro.isparkle.Game;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Config line puts DeviceVisualizer in place of the Visualizer shadow for every test here, so
 * the player's visualizer sees device-like limits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibMusicTest.DeviceVisualizer.class)
public class LibMusicTest {

    // The capture sizes and rate that a device's audio effects report; Robolectric has none.
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation protected static int[] getCaptureSizeRange() { return new int[]{128, 1024}; }
        @Implementation protected static int getMaxCaptureRate() { return 20000; }
    }

    @Before
    public void launch() throws Exception {
        Game.launch();
        // Each row is id, title, artist and path; Zebra is given first, so a sorted list must move
        // it behind Apple.
        Game.mediaStore(new Object[]{7, "Zebra", "Band", "/music/zebra.mp3"}, new Object[]{3, "Apple", "Solo", "/music/apple.mp3"});
        // song 7 lasts 90 s and takes 100 ms to prepare
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Game.app(),
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7)), new ShadowMediaPlayer.MediaInfo(90000, 100));
    }

    /**
     * Runs every task and player event posted to the main looper that falls due within the given
     * simulated milliseconds; the 100 ms used after each load matches the prepare time given to
     * song 7.
     */
    static void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void songListIsTheMediaStoreSortedByTitle() throws Exception {
        // Apple (id 3) comes first although its row was inserted second, so the order is not that
        // of insertion.
        JSONArray songs = new JSONArray(LibMusic.getInstance().getSongList());
        assertEquals(2, songs.length());
        assertEquals("Apple", songs.getJSONObject(0).getString("title"));
        assertEquals(3, songs.getJSONObject(0).getLong("id"));
        assertEquals("Band", songs.getJSONObject(1).getString("artist"));
        assertEquals("/music/zebra.mp3", songs.getJSONObject(1).getString("path"));

        // With no rows at all the list is the empty JSON array, not null or an error.
        Game.mediaStore();
        assertEquals("[]", LibMusic.getInstance().getSongList());
    }

    @Test
    public void loadedSongPlaysPausesSeeksStopsAndEnds() {
        LibMusic music = LibMusic.getInstance();
        // Play before any load must do nothing and leave the total time at 0.
        music.play();
        assertEquals(0, music.getTotalTime(), 0);
        music.load(7);
        // 100 ms is song 7's prepare time, after which ready is reported exactly once and the
        // total time is 90, the 90000 ms of its media info in seconds.
        elapse(100);
        assertEquals(1, unity("_LibMusic", "_OnReadyToPlay").size());
        assertEquals(90, music.getTotalTime(), 0);

        music.play();
        // Two simulated seconds of playback move the seek to 2; during the pause the same two
        // seconds leave it there.
        elapse(2000);
        assertEquals(2, music.getSeek(), 0.01);
        music.pause();
        elapse(2000);
        assertEquals(2, music.getSeek(), 0.01);
        // Seek and stop act through posted work, so Game.idle runs it before the position is read;
        // stop returns it to 0.
        music.seek(30);
        Game.idle();
        assertEquals(30, music.getSeek(), 0.01);
        music.stop();
        Game.idle();
        assertEquals(0, music.getSeek(), 0.01);

        // Playing from 0 for the full 90 s reaches the end: one end message, and the total time
        // drops back to 0.
        music.play();
        elapse(90000);
        assertEquals(1, unity("_LibMusic", "_OnEnd").size());
        assertEquals(0, music.getTotalTime(), 0);
    }

    @Test
    public void songThatCannotBeOpenedOrFailsReportsAnError() {
        LibMusic music = LibMusic.getInstance();
        // Song 3 has no media info in the shadow player, so its load fails at once and the first
        // error text starts with the song id.
        music.load(3);
        assertTrue(unity("_LibMusic", "_OnError").get(0).startsWith("error loading song 3"));

        music.load(7);
        elapse(100);
        // The listener's what and extra reach Unity joined by an arrow, 1 and -1004 giving
        // 1->-1004, and the failed song's total time reads 0 again.
        shadowOf(music.player).invokeErrorListener(1, -1004);
        assertEquals("1->-1004", unity("_LibMusic", "_OnError").get(1));
        assertEquals(0, music.getTotalTime(), 0);
    }

    @Test
    public void volumeIsAShareOfTheMusicStreamAndCanBeMuted() {
        LibMusic music = LibMusic.getInstance();
        AudioManager audio = (AudioManager) Game.app().getSystemService(Context.AUDIO_SERVICE);
        // The expected index is the integer half of the stream's maximum, so an odd maximum rounds
        // down; the 0.05 tolerance on getVolume covers that, for example 7 of 15 is about 0.467.
        music.setVolume(0.5f);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0.5f, music.getVolume(), 0.05f);

        // Muting acts on the whole music stream of the AudioManager, and unmuting clears it.
        music.mute(true);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        music.mute(false);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void visualizerCapturesUpdateTheAmplitude() {
        LibMusic music = LibMusic.getInstance();
        music.load(7);
        elapse(100);
        // The visualizer field is used only once the song is loaded and playing; the capture
        // source must be set before triggerDataCapture, which hands it the waveform to fill.
        music.play();
        shadowOf(music.visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override public int getWaveForm(byte[] waveForm) {
                for (int i = 0; i < waveForm.length; i += 2) waveForm[i + 1] = 64; // a sample of 16384, half of full scale
                return 0;
            }
        });
        shadowOf(music.visualizer).triggerDataCapture();
        // Every sample is the same, so the amplitude of the capture must equal computedbAmp of one
        // two-byte sample {0, 64}, which the next check pins at 0.125.
        assertEquals(music.computedbAmp(new byte[]{0, 64}), music.getAmplitude(), 1e-6);
        assertEquals(0.125, music.getAmplitude(), 1e-6);
    }
}
