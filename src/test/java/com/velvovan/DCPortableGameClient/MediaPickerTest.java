/*
 * Runs MediaPicker.pickImage end to end: the ACTION_PICK intent it starts, the result fed back
 * through the activity's onActivityResult, and the single line it reports to the engine. The pick
 * helper launches a fresh activity on each call, so one test can check several outcomes in turn
 * and always read the line at index 0.
 */
package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerTest {

	/**
	 * A media-store URI whose content is whatever bytes pick registers for it.
	 */
	private static final Uri IMAGE = Uri.parse("content://media/external/images/media/7");

	/** Picks IMAGE with the given bytes, or hands back resultCode and data, and gives the engine's line. */
	private static String pick(byte[] bytes, int resultCode, Intent data) throws Exception {
		// With invalid image data refused, bytes that are not an image decode to nothing, which
		// gives the invalid file type case.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		DCPortableGameClient activity = Engine.launch().get();
		MediaPicker.pickImage();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		if (bytes != null) {
			// The bytes are registered after the picker has started but before its result is
			// delivered.
			shadowOf(activity.getContentResolver()).registerInputStream(IMAGE, new ByteArrayInputStream(bytes));
		}
		shadowOf(activity).receiveResult(picker.intent, resultCode, data);
		return Engine.lines().get(0);
	}

	@Test
	public void pickedImageReachesTheEngineAsPng() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 2x3 ARGB PNG written with ImageIO, so the decoder gets real image data.
		ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_ARGB), "png", png);
		String line = pick(png.toByteArray(), Activity.RESULT_OK, new Intent().setData(IMAGE));
		// The line carries width 2, height 3 and a positive number; the line itself is the failure
		// message.
		assertTrue(line, line.matches("nativeOnImagePicked\\(2, 3, [1-9][0-9]*\\)"));
	}

	@Test
	public void cancelAndFailuresAreReported() throws Exception {
		// Three cases in turn: a cancel; OK with bytes that are not an image; and OK with no data
		// intent.
		assertEquals("nativeOnImagePickCancelled", pick(null, Activity.RESULT_CANCELED, null));
		assertEquals("nativeOnImagePickFailed(Invalid file type)",
				pick(new byte[] { 1, 2, 3 }, Activity.RESULT_OK, new Intent().setData(IMAGE)));
		assertEquals("nativeOnImagePickFailed(Cannot retrieve data)", pick(null, Activity.RESULT_OK, null));
	}
}
