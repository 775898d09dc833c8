/*
 * Tests UnityBinder's plugin setup, app version and gallery pick, and provides two helpers that
 * PurchaseTest also uses. unityMessages collects what the stub UnityPlayer logged.
 * startedMainActivity takes the intent that a UnityBinder call started from the game activity and
 * builds MainActivity from it, just as Android would. MediaProvider stands in for the media store,
 * so a picked image URI resolves to a file path or, on purpose, to none.
 */
package com.example.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityBinderTest {

	Activity game;

	@Before
	public void setUp() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowLog.clear();
	}

	/** What Unity has received so far, as "Object.Method(text)". */
	static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		// Each UnitySendMessage appears as one log item under this tag, already formatted.
		// ShadowLog.clear in setUp empties the list.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Runs the MainActivity that the last UnityBinder call started, as Android would. */
	static MainActivity startedMainActivity(Activity game) {
		// getNextStartedActivity removes the intent it returns, so each call takes one started
		// activity. If nothing was started the intent is null, and the next line fails with a
		// NullPointerException.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// Only create() is run, so MainActivity's onCreate handles the intent, while start and
		// resume are never reached.
		return Robolectric.buildActivity(MainActivity.class, intent).create().get();
	}

	@Test
	public void initPluginTellsUnityAndFinishes() {
		UnityBinder.InitPlugin(game);
		MainActivity main = startedMainActivity(game);

		assertEquals(List.of("PluginManager.OnInitPlugins(SUCCESS!)"), unityMessages());
		assertTrue(main.isFinishing());
	}

	@Test
	public void appVersionIsTheManifestVersionName() {
		UnityBinder.InitPlugin(game);

		// The expected value follows the versionName of the manifest Robolectric loads, so
		// changing that manifest breaks this test.
		assertEquals("1.0", UnityBinder.getAppVersion());
	}

	/** The media store, serving one image row for the picker's answer. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The last path segment picks the case. "9" gives no cursor and "8" gives a cursor
			// without the DATA column. Any other id gives one row, so "7" becomes
			// "/sdcard/DCIM/photo7.jpg".
			if (uri.getLastPathSegment().equals("9")) {
				return null;
			}
			if (uri.getLastPathSegment().equals("8")) {
				return new MatrixCursor(new String[] { MediaStore.MediaColumns._ID });
			}
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { uri.getLastPathSegment(), "/sdcard/DCIM/photo" + uri.getLastPathSegment() + ".jpg" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void galleryPickSendsThePathAndCancelSendsNothing() {
		// "media" is the authority of EXTERNAL_CONTENT_URI, so queries on picked image URIs reach
		// MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		UnityBinder.InitPlugin(game);
		startedMainActivity(game);
		// Takes the init MainActivity and its OnInitPlugins message, so only gallery activity and
		// messages remain.
		ShadowLog.clear();

		UnityBinder.OpenGallery();
		MainActivity main = startedMainActivity(game);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		// The path is shown as a toast as well as being sent to Unity.
		assertEquals("/sdcard/DCIM/photo7.jpg", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("EdithPlugins.OnImageResult(/sdcard/DCIM/photo7.jpg)"), unityMessages());
		assertTrue(main.isFinishing());

		// Cleared so that the cancel check does not see the OnImageResult from the first pick.
		ShadowLog.clear();
		UnityBinder.OpenGallery();
		main = startedMainActivity(game);
		pick = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);

		assertTrue(unityMessages().isEmpty());
		assertTrue(main.isFinishing());

		// A provider with no _data column, or no cursor at all, gives no path: nothing is sent
		for (String id : new String[] { "8", "9" }) {
			UnityBinder.OpenGallery();
			main = startedMainActivity(game);
			pick = shadowOf(main).getNextStartedActivityForResult().intent;
			picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

			assertTrue(unityMessages().isEmpty());
			assertTrue(main.isFinishing());
		}
	}

	@Test
	public void xorWithTheZeroKeyGivesTheTextBack() {
		// A MainActivity made with new runs no lifecycle, so only XOR itself is exercised, and it
		// must return its input unchanged.
		assertEquals("In01 paid: 1000", new MainActivity().XOR("In01 paid: 1000"));
	}
}
