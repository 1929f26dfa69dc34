/*
 * Checks VideoPlayerView's static player: opening a clip puts it in the camera view's place in
 * main_layout, and the tests cover playback, size and position, and a pause and resume of the
 * activity. openClip registers a ten-second clip with ShadowMediaPlayer, launches the activity,
 * opens the clip and brings up its surface, flushing the looper after each step. Time moves
 * forward only when a test idles the main looper, which is how the position checks get their
 * numbers. The player lives on from one activity to the next, so the @After method closes it.
 */
package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest {

	/**
	 * The path only has to match the media info registered for it.
	 */
	private static final String CLIP = "/sdcard/Movies/clip.mp4";

	private static ActivityController<DCPortableGameClient> openClip() throws Exception {
		// The clip lasts 10000 ms and takes no time to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(10000, 0));
		ActivityController<DCPortableGameClient> controller = Engine.launch();
		VideoPlayerView.openVideoPlayer(CLIP);
		Engine.lines();
		// The player's surface comes up before any test plays the clip.
		Engine.surfaceCreated(VideoPlayerView.getView());
		Engine.lines();
		return controller;
	}

	/** The activity goes to the background and back, and the new player's surface comes up. */
	private static void pauseAndResume(ActivityController<DCPortableGameClient> controller) {
		controller.pause();
		Engine.lines();
		controller.resume();
		Engine.lines();
		Engine.surfaceCreated(VideoPlayerView.getView());
		Engine.lines();
	}

	/** The player's state is static: each test leaves it closed. */
	@After
	public void close() {
		VideoPlayerView.closeVideoPlayer();
		Engine.lines();
	}

	@Test
	public void playerTakesTheCameraViewsPlaceAndPlays() throws Exception {
		RelativeLayout main = openClip().get().findViewById(R.id.main_layout);
		assertEquals("nativeOnVideoPlayerOpened", Engine.lines().get(0));
		// The player takes index 0, and the camera view leaves the layout.
		assertSame(VideoPlayerView.getView(), main.getChildAt(0));
		assertEquals(-1, main.indexOfChild(CameraBaseView.getView()));
		assertEquals(10000, VideoPlayerView.getVideoDuration());

		VideoPlayerView.playVideo();
		VideoPlayerView.seekVideo(4000);
		VideoPlayerView.pauseVideo();
		// Seeking to 4000 and pausing, then a second of looper time, leaves the position at 4000,
		// so time spent paused does not count.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(4000, VideoPlayerView.getVideoPosition());
		VideoPlayerView.stopVideo();
		Engine.lines();
		// After stop the position reads 100; stopBeforePlayAndAcrossAPauseStaysStopped shows that
		// play goes on from there.
		assertEquals(100, VideoPlayerView.getVideoPosition());

		// setSize fills width and height; setPosition gives the left margin and, with the view
		// pinned to the parent's bottom, the bottom margin, so a y of 20 counts up from the
		// bottom.
		VideoPlayerView.setSize(320, 240);
		VideoPlayerView.setPosition(10, 20);
		Engine.lines();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) VideoPlayerView.getView().getLayoutParams();
		assertEquals(320, params.width);
		assertEquals(240, params.height);
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.bottomMargin);
		assertTrue(params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM) != 0);

		VideoPlayerView.closeVideoPlayer();
		Engine.lines();
		assertEquals(-1, main.indexOfChild(VideoPlayerView.getView()));
		assertSame(CameraBaseView.getView(), main.getChildAt(0));
		// Once closed, the duration reads -1.
		assertEquals(-1, VideoPlayerView.getVideoDuration());
	}

	@Test
	public void aSecondClipReplacesTheFirst() throws Exception {
		RelativeLayout main = openClip().get().findViewById(R.id.main_layout);
		VideoPlayerView.openVideoPlayer(CLIP);
		Engine.lines();
		Engine.surfaceCreated(VideoPlayerView.getView());
		// Opening over an open player adds one line, for 2 in all, and the layout keeps two
		// children, with the new player at index 0.
		assertEquals(2, Engine.lines().size());
		assertSame(VideoPlayerView.getView(), main.getChildAt(0));
		assertEquals(2, main.getChildCount());
	}

	@Test
	public void stopBeforePlayAndAcrossAPauseStaysStopped() throws Exception {
		// EMULATE makes the shadow player act as the real one when called in the wrong state, and
		// it is set only around openClip, while the player is made.
		System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
		ActivityController<DCPortableGameClient> controller = openClip();
		System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
		VideoPlayerView.stopVideo();
		VideoPlayerView.playVideo();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// Stop and then one second of play: 100 plus 1000 gives 1100.
		assertEquals(1100, VideoPlayerView.getVideoPosition());
		// Only the opened line: stop, play and the time that passes add none.
		assertEquals(1, Engine.lines().size());

		VideoPlayerView.stopVideo();
		Engine.lines();
		pauseAndResume(controller);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// Stopped before the pause, the player stays stopped after the resume, so a second later
		// it still reads 100.
		assertEquals(100, VideoPlayerView.getVideoPosition());
	}

	@Test
	public void pauseAndResumeKeepThePositionAndPlayback() throws Exception {
		ActivityController<DCPortableGameClient> controller = openClip();
		VideoPlayerView.playVideo();
		VideoPlayerView.seekVideo(3000);
		Engine.lines();

		pauseAndResume(controller);
		// The resume restores the 3000 position, and playback goes on, reading 4000 one second
		// later.
		assertEquals(3000, VideoPlayerView.getVideoPosition());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(4000, VideoPlayerView.getVideoPosition());
		// Native code heard of the opening once.
		assertEquals(1, Engine.lines().size());
	}
}
