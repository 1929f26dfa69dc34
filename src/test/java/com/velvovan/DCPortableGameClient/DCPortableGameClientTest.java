/*
 * Checks what the launched activity puts in main_layout: the order of views that onCreate sets up,
 * and the +1 button that GoogleServicesWrapper places and removes. Both tests launch through
 * Engine.launch, so each starts with a fresh GoogleServicesWrapper instance.
 */
package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.widget.Button;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DCPortableGameClientTest {

	@Test
	public void startShowsCameraBehindGameSurfaceAndReachesEngine() throws Exception {
		DCPortableGameClient activity = Engine.launch().get();
		RelativeLayout main = activity.findViewById(R.id.main_layout);
		// The children are printed to help read a failure of the count below.
		for (int i = 0; i < main.getChildCount(); i++) {
			System.out.println("main_layout[" + i + "]: " + main.getChildAt(i));
		}
		// The Camera2View that onCreate inserts at index 0 comes before the layout's
		// GLSurfaceView; with RelativeLayout drawing later children on top, the game surface stays
		// in front.
		assertEquals(2, main.getChildCount());
		assertTrue(main.getChildAt(0) instanceof Camera2View);
		assertTrue(main.getChildAt(1) instanceof GLSurfaceView);

		// No camera is set up on this device.
		CameraBaseView.setupCameraView();
		assertTrue(Engine.lines().contains("nativeOnCameraLayerLoadFailed(Device Not Found(Camera))"));
	}

	@Test
	public void plusOneButtonIsPlacedByAlignAndHidden() throws Exception {
		DCPortableGameClient activity = Engine.launch().get();
		RelativeLayout main = activity.findViewById(R.id.main_layout);
		GoogleServicesWrapper.showAppPlusOneButton("top right", 1, 2, 3, 4);
		// Engine.lines idles the main looper, so any posted UI work has run before the children
		// are counted.
		Engine.lines();
		assertEquals(3, main.getChildCount());
		// The button is added last, after the two original children, so it sits at index 2.
		Button button = (Button) main.getChildAt(2);
		assertEquals("+1", button.getText().toString());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
		// "top right" sets only the top and right rules, so the bottom rule stays 0.
		assertTrue(params.getRule(RelativeLayout.ALIGN_PARENT_TOP) != 0);
		assertTrue(params.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0);
		assertEquals(0, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		// The margins come in the order left, top, right, bottom, so the last value, 4, is the
		// bottom margin.
		assertEquals(4, params.bottomMargin);

		GoogleServicesWrapper.hideAppPlusOneButton();
		Engine.lines();
		// Hiding removes the button and leaves the two original children.
		assertEquals(2, main.getChildCount());
	}
}
