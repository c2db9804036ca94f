/*
 * Drives InstallerActivity through Launch's helpers, which play the preview that asks for the
 * installer and the engine that answers with a data root inside a temporary folder. Each test
 * checks the extracted files byte for byte against res/raw/langpack.zip. It also reads the
 * TTS_DATA_INSTALLED broadcasts and their dataInstalled extra, which are 0 after a completed
 * install and -1 when a finishing installer fails. Every test starts with the installer's static
 * flags reset, so it begins as if in a new process.
 */
package com.nornetra.classic.langpack.hun_hun_fem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private String root;

	@Before
	public void freshProcess()
	{
		// The flags are static, so they outlive each activity instance; clearing both lets an
		// install run again as in a new process.
		ReflectionHelpers.setStaticField(InstallerActivity.class, "sInstallationSuccess", false);
		ReflectionHelpers.setStaticField(InstallerActivity.class, "sIsInstalling", false);
		// The trailing slash matters because assertInstalled appends zip entry names straight onto
		// root.
		root = folder.getRoot() + "/voice/";
	}

	@Test
	public void installsTheArchiveUnderTheEnginesDataRoot() throws Exception
	{
		InstallerActivity installer = install();
		assertTrue(installer.isFinishing());
		assertInstalled();
		assertEquals(List.of(0), dataInstalled());

		// openPreview has already registered the engine's CheckVoiceData activity, so this bare
		// installer asks for a result at once; a canceled answer makes it finish.
		InstallerActivity canceled = Robolectric.buildActivity(InstallerActivity.class).setup().get();
		shadowOf(canceled).receiveResult(shadowOf(canceled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(canceled.isFinishing());
	}

	@Test
	public void leavesAnInstalledVoiceAloneAndReinstallsAFileOfAnotherSize() throws Exception
	{
		install();
		File voice = new File(root, "hun_hun_fem/voice.dat");
		// Same length but all zero bytes: if the installer rewrote the file, the contents would
		// change back and the check two lines down would fail.
		byte[] sameSize = new byte[(int) voice.length()];
		Files.write(voice.toPath(), sameSize);
		assertTrue(install().isFinishing());
		assertArrayEquals(sameSize, Files.readAllBytes(voice.toPath()));
		// No second broadcast, so an equal-sized voice.dat counts as already installed.
		assertEquals(List.of(0), dataInstalled());

		// One byte no longer matches the archive's size; the flags are reset so this install is
		// not skipped as already done in this process.
		Files.write(voice.toPath(), new byte[1]);
		freshProcess();
		install();
		assertInstalled();
		assertEquals(List.of(0, 0), dataInstalled());
	}

	@Test
	public void aFailedExtractionOffersRetryAndAFinishingInstallerReportsIt() throws Exception
	{
		// A plain file named voice occupies the path where the voice/ directory must go, so
		// extraction fails and the installer shows its retry screen.
		File plainFile = folder.newFile("voice");
		InstallerActivity installer = install();
		assertFalse(installer.isFinishing());
		plainFile.delete();
		installer.findViewById(R.id.retryButton).performClick();
		// Retry installs again off the test's call, so the test polls until the installer
		// finishes.
		Launch.await(installer::isFinishing);
		assertInstalled();
		assertEquals(List.of(0), dataInstalled());

		freshProcess();
		folder.newFile("other");
		// other is a plain file, so every path under other/voice/ fails.
		root = folder.getRoot() + "/other/voice/";
		InstallerActivity finishing = Robolectric.buildActivity(InstallerActivity.class).setup().get();
		// The installer finishes before the engine answers, so its failure is reported as -1
		// instead of a retry screen. The broadcast list keeps the earlier 0 because it is the same
		// application.
		finishing.finish();
		Launch.answerEngine(finishing, root);
		Launch.await(() -> dataInstalled().size() == 2);
		assertEquals(List.of(0, -1), dataInstalled());
	}

	@Test
	public void withoutTheEngineOffersTheMarketAndAsksTheEngineOnceItIsThere()
	{
		// openPreview was not called, so no engine activity is registered and the install button
		// goes to the market.
		InstallerActivity installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();
		installer.findViewById(R.id.installButton).performClick();
		Intent market = shadowOf(installer).getNextStartedActivityForResult().intent;
		assertEquals("market://search?q=pname:com.nornetra.classic", market.getDataString());
		shadowOf(installer).receiveResult(market, Activity.RESULT_CANCELED, null);
		assertTrue(installer.isFinishing());

		installer = Robolectric.buildActivity(InstallerActivity.class).setup().get();
		installer.findViewById(R.id.installButton).performClick();
		// Registers the engine's activity before the market returns OK; the preview it builds is
		// discarded.
		Launch.openPreview();
		shadowOf(installer).receiveResult(market, Activity.RESULT_OK, null);
		assertEquals("com.nornetra.classic.CheckVoiceData",
				shadowOf(installer).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(installer.isFinishing());
	}

	private InstallerActivity install() throws Exception
	{
		return Launch.install(Launch.openPreview(), root);
	}

	private void assertInstalled() throws Exception
	{
		// The relative path resolves against the working directory. Directory entries are skipped
		// because only files have bytes to compare.
		try(ZipFile archive = new ZipFile("res/raw/langpack.zip"))
		{
			for(ZipEntry entry : Collections.list(archive.entries()))
			{
				if(!entry.isDirectory())
				{
					assertArrayEquals(archive.getInputStream(entry).readAllBytes(), Files.readAllBytes(new File(root + entry.getName()).toPath()));
				}
			}
		}
	}

	private static List<Integer> dataInstalled()
	{
		List<Integer> results = new ArrayList<>();
		for(Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
		{
			if(sent.getAction().equals("android.speech.tts.engine.TTS_DATA_INSTALLED"))
			{
				// A default of 1 marks a broadcast without the extra, since neither 0 nor -1 can
				// be mistaken for it.
				results.add(sent.getIntExtra("dataInstalled", 1));
			}
		}
		return results;
	}
}
