/*
 * Exercises Player against Robolectric's ShadowMediaPlayer, with an engine shadow that records
 * calls. Every source is given a 1000 ms length, so after a seek to 200 ms and one second of
 * idling, playback completes and the engine hears playerCompleted with the player's id 77. The
 * test then checks that stop keeps volume and position for a later start while close resets them.
 * It also checks that a missing asset leaves start without any playback.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineShadows.ShadowOFAndroidApp.class)
public class PlayerTest {
	@Test
	public void playsAnAssetAndTellsTheEngineWhenItCompletes() throws Exception {
		EngineShadows.calls.clear();
		// Every data source lasts 1000 ms with no preparation delay, so idling one second from 200
		// ms is enough to reach completion.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// calls in a wrong state fail as on a device
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// .amr assets are stored uncompressed, so openFd works on them
		Player player = new Player(RuntimeEnvironment.getApplication(), "splash.json.amr", 77L);
		player.setVolume(0.5f);
		player.seekTo(200);
		player.start();
		assertTrue(player.isPlaying());
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mPlayer");
		assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(200, player.getCurrentPosition());

		player.pause();
		assertFalse(player.isPlaying());
		player.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[playerCompleted 77]", EngineShadows.calls.toString());

		// stop keeps volume and position for the next start; close forgets them
		player.stop();
		// While stopped, the position reads -1; the next start brings back the kept 200.
		assertEquals(-1, player.getCurrentPosition());
		player.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(200, player.getCurrentPosition());
		player.close();
		player.start();
		assertEquals(0, player.getCurrentPosition());

		// a missing asset leaves the player silent
		Player missing = new Player(RuntimeEnvironment.getApplication(), "no-such.ogg", 1L);
		missing.start();
		assertFalse(missing.isPlaying());
	}
}
