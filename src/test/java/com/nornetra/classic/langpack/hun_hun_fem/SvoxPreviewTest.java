/*
 * Tests SvoxPreview, which starts InstallerActivity for a result and, once it returns, builds a
 * main screen. Its description text and buttons depend on SDK_INT and on whether com.google.tts is
 * installed. mainScreen and onSdk fake an older Android by overwriting Build.VERSION.SDK_INT
 * around only the calls that read it, then restore the real value.
 */
package com.nornetra.classic.langpack.hun_hun_fem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SvoxPreviewTest
{
	@Test
	public void opensTheInstallerThenTheMainScreen()
	{
		SvoxPreview preview = Robolectric.buildActivity(SvoxPreview.class).setup().get();
		IntentForResult asked = shadowOf(preview).getNextStartedActivityForResult();
		assertEquals(InstallerActivity.class.getName(), asked.intent.getComponent().getClassName());
		// OK with no data is enough for the preview to leave the installer and show its main
		// screen under Robolectric's default SDK.
		shadowOf(preview).receiveResult(asked.intent, Activity.RESULT_OK, null);
		assertEquals(preview.getString(R.string.desc_22), description(preview));
		assertEquals(View.VISIBLE, preview.findViewById(R.id.SettingsButton).getVisibility());
	}

	@Test
	public void settingsOpensTheSystemTtsSettingsOrStaysOpenWhenTheyAreMissing()
	{
		SvoxPreview preview = mainScreen(35);
		preview.findViewById(R.id.SettingsButton).performClick();
		assertEquals(new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings"),
				shadowOf(preview).getNextStartedActivity().getComponent());
		assertTrue(preview.isFinishing());

		// With activity checks on, starting an activity that no package resolves fails. No
		// settings activity is registered, so the preview stays open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		preview = mainScreen(35);
		preview.findViewById(R.id.SettingsButton).performClick();
		assertFalse(preview.isFinishing());
	}

	@Test
	public void olderAndroidOffersTtsExtendedOrItsSettings()
	{
		// SDK 7 with no com.google.tts package gives the no description and a market search from
		// the download button.
		SvoxPreview preview = mainScreen(7);
		assertEquals(preview.getString(R.string.desc_21_no), description(preview));
		preview.findViewById(R.id.DownloadButton).performClick();
		assertEquals("market://search?q=pname:com.google.tts",
				shadowOf(preview).getNextStartedActivityForResult().intent.getDataString());

		// Installing just a package named com.google.tts switches the description to the yes
		// variant.
		PackageInfo ttsExtended = new PackageInfo();
		ttsExtended.packageName = "com.google.tts";
		ttsExtended.applicationInfo = new ApplicationInfo();
		ttsExtended.applicationInfo.packageName = "com.google.tts";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(ttsExtended);
		SvoxPreview withTtsExtended = mainScreen(7);
		assertEquals(preview.getString(R.string.desc_21_yes), description(withTtsExtended));
		// The click also runs under SDK 7, so its handler sees the same old version the screen was
		// built with.
		onSdk(7, () -> withTtsExtended.findViewById(R.id.SettingsButton).performClick());
		assertEquals(new ComponentName("com.google.tts", "com.google.tts.ConfigurationManager"),
				shadowOf(withTtsExtended).getNextStartedActivity().getComponent());
	}

	@Test
	public void speakSpeaksTheSampleInHungarian()
	{
		mainScreen(35).findViewById(R.id.SpeakButton).performClick();
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The shadow does not call onInit itself; firing SUCCESS by hand is what makes the preview
		// set the language and speak.
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(new Locale("hu", "HU"), engine.getCurrentLanguage());
		// SPEAK_SAMPLE is read by reflection, so the test follows whatever sample text the preview
		// holds.
		assertEquals(ReflectionHelpers.getStaticField(SvoxPreview.class, "SPEAK_SAMPLE"), engine.getLastSpokenText());
	}

	/** The preview once the installer has returned, its screen built with SDK_INT set to sdk. */
	private static SvoxPreview mainScreen(int sdk)
	{
		SvoxPreview preview = Robolectric.buildActivity(SvoxPreview.class).setup().get();
		IntentForResult asked = shadowOf(preview).getNextStartedActivityForResult();
		// Calls onActivityResult directly instead of receiveResult, so building the screen happens
		// wholly inside the faked SDK; the request code must be the one the preview used.
		onSdk(sdk, () -> preview.onActivityResult(asked.requestCode, Activity.RESULT_OK, null));
		return preview;
	}

	/** Runs calls with SDK_INT set to sdk, which Robolectric's own calls can't bear below 8. */
	private static void onSdk(int sdk, Runnable calls)
	{
		int real = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		try
		{
			calls.run();
		}
		finally
		{
			// Restored in finally, so a failing call cannot leave later Robolectric work running
			// under the faked version.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
		}
	}

	private static String description(Activity preview)
	{
		// Both the preview's description checks read this one text view.
		return ((TextView) preview.findViewById(R.id.LanguageDesc2)).getText().toString();
	}
}
