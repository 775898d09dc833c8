package com.example.mylibrary;

import static com.example.mylibrary.UnityBinderTest.startedMainActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part, as the game's scripts would: calls UnityBinder with the game's
 * Activity and runs each MainActivity that it starts. The log shows what Unity receives.
 * Start it with: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	@Test
	public void play() {
		ShadowLog.stream = System.out;
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();

		UnityBinder.InitPlugin(game);
		startedMainActivity(game);

		System.out.println("getMessage: " + UnityBinder.getMessage());
		System.out.println("getAppVersion: " + UnityBinder.getAppVersion());
		System.out.println("getMarketVersionFast: " + UnityBinder.getMarketVersionFast());

		// The picker is cancelled: nothing is sent
		UnityBinder.OpenGallery();
		MainActivity main = startedMainActivity(game);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		// The purchase screen is backed out of: nothing is paid
		UnityBinder.Payment1();
		main = startedMainActivity(game);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
	}
}
