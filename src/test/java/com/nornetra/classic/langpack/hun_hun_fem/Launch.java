/*
 * Runs one install end to end and prints the written files, the broadcasts and the preview's
 * visible texts. It also lends its steps to the tests. openPreview registers the engine's activity
 * and builds the preview. install hands the intent the preview started to a new InstallerActivity.
 * answerEngine replies with the data root and polls. openPreview must run first, since install
 * consumes the intent the preview queued.
 */
package com.nornetra.classic.langpack.hun_hun_fem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part: Android starts the app, and Robolectric plays Android and the engine app.
 * Run it with: mvn test -Dtest=Launch [-DdataRoot=folder]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start() throws Exception
	{
		// The trailing slash lets the installer and the tests append relative paths directly.
		String root = new File(System.getProperty("dataRoot", "target/voice-data")).getAbsolutePath() + "/";
		SvoxPreview preview = openPreview();
		InstallerActivity installer = install(preview, root);
		// Hands the installer's result back to the preview so it builds its main screen, whose
		// texts are printed below.
		shadowOf(preview).receiveResult(installer.getIntent(), shadowOf(installer).getResultCode(), shadowOf(installer).getResultIntent());
		// try-with-resources closes the directory stream that Files.walk keeps open.
		try(var files = Files.walk(Path.of(root)))
		{
			files.filter(Files::isRegularFile).forEach(f -> System.out.println(f + " " + f.toFile().length() + " bytes"));
		}
		for(Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
		{
			System.out.println(sent.getAction() + " dataInstalled=" + sent.getIntExtra("dataInstalled", 1));
		}
		printTexts(preview.getWindow().getDecorView());
	}

	/** Installs the engine app and opens the preview, which asks for the installer. */
	static SvoxPreview openPreview()
	{
		// addActivityIfNotPresent keeps a second call in the same test from adding the engine's
		// activity twice.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.nornetra.classic", "com.nornetra.classic.CheckVoiceData"));
		return Robolectric.buildActivity(SvoxPreview.class).setup().get();
	}

	/** Starts the installer with the intent that the preview asked for, and plays the engine for it. */
	static InstallerActivity install(SvoxPreview preview, String root) throws InterruptedException
	{
		// Takes the intent off Robolectric's queue of started activities, so each preview supplies
		// one installer.
		Intent asked = shadowOf(preview).getNextStartedActivityForResult().intent;
		InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class, asked).setup().get();
		answerEngine(installer, root);
		return installer;
	}

	/** Answers the installer's request for the data root, then waits for its end or its retry screen. */
	static void answerEngine(InstallerActivity installer, String root) throws InterruptedException
	{
		Intent request = shadowOf(installer).getNextStartedActivityForResult().intent;
		shadowOf(installer).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("dataRoot", root));
		// A retry button means the installer stopped on its failure screen instead of finishing.
		await(() -> installer.isFinishing() || installer.findViewById(R.id.retryButton) != null);
	}

	static void await(BooleanSupplier done) throws InterruptedException
	{
		// Gives up after 400 × 25 ms, about 10 seconds, without failing; callers assert
		// afterwards. Idling the main looper runs whatever the installer posted back to the main
		// thread.
		for(int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
	}

	private static void printTexts(View view)
	{
		// Hidden views are skipped together with all their children.
		if(view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if(view instanceof TextView)
		{
			System.out.println(((TextView) view).getText());
		}
		// The instanceof check sits in the loop condition, so a plain view runs no iterations.
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
