/*
 * Installs a zipped language pack bundled as a raw resource into a data directory reported by a
 * separate engine app, then broadcasts whether the install worked. onCreate asks the engine's
 * check activity for that directory, or first sends the user to the market to get the engine.
 * onActivityResult takes the directory, skips all work when every zipped file already exists with
 * matching size, and otherwise calls runInstaller. runInstaller extracts on a background thread
 * whose unzipper either broadcasts success and finishes, broadcasts failure, or shows a retry
 * screen. Static flags guarded by one lock keep a second extraction from starting while one runs
 * or after one succeeded.
 */
package com.nornetra.classic.langpack.hun_hun_fem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InstallerActivity extends Activity
{
	/**
	 * Request codes let onActivityResult tell the engine check activity's result apart from the
	 * return from the market.
	 */
	private static final int INSTALL_CLASSIC_REQUEST_CODE = 217;
	private static final int DATA_ROOT_DIRECTORY_REQUEST_CODE = 216;
	private static final String CLASSIC_CHECKVOICEDATA = "com.nornetra.classic.CheckVoiceData";
	private static final String CLASSIC_PACKAGE_NAME = "com.nornetra.classic";
	private static final String CLASSIC_MARKET_URI = "market://search?q=pname:com.nornetra.classic";
	
	/**
	 * Static, so a recreated activity in the same process sees an extraction started by an earlier
	 * instance; sIsInstalling is set under the lock before runInstaller and cleared by unzipper,
	 * and sInstallationSuccess keeps the last extraction result.
	 */
	private static boolean sInstallationSuccess = false;
	private static boolean sIsInstalling = false;
	private static final Object sInstallerStateLock = new Object();
	
	/**
	 * Set in onCreate so the background runnable can send broadcasts and finish this activity.
	 */
	private InstallerActivity self;
	private GoogleAnalyticsTracker tracker;
	/**
	 * Replaced by the dataRoot extra before any check or extraction; every zip entry name is
	 * appended directly to it.
	 */
	private String rootDirectory = "";

	/**
	 * Posted to the UI thread after a failed extraction; shows the retry layout whose button
	 * starts a new extraction.
	 */
	public class retryDisplayer implements Runnable
	{
		public void run()
		{
			setContentView(R.layout.retry);
	        Button retryButton = (Button) findViewById(R.id.retryButton);
	        retryButton.setOnClickListener(new View.OnClickListener()
	        {
				public void onClick(View v)
				{
					synchronized(sInstallerStateLock)
					{
						// Testing and setting the flag inside the lock keeps repeated taps from
						// starting a second extraction thread.
						if(!sIsInstalling)
						{
							sIsInstalling = true;
							runInstaller();
						}					
					}
				}
			});	        
		}	
	}
	
	/**
	 * Runs on the thread started by runInstaller and owns the stream, which unzipLangPack reads to
	 * the end and closes.
	 */
	private class unzipper implements Runnable
	{
	    private InputStream stream;
		
	    public unzipper(InputStream is) 
	    {
	        this.stream = is;
	    }

	    @Override
	    public void run()
	    {
	        boolean result = unzipLangPack(this.stream);
	        
	        // Result and busy flag change together under the lock, so a retry tap or a returning
	        // result sees a consistent pair.
	        synchronized(sInstallerStateLock)
			{
	        	sInstallationSuccess = result;
	        	sIsInstalling = false;
			}
	        
	        if(sInstallationSuccess)
	        {
	        	//now get the google tracker and track installation here
	        	tracker = GoogleAnalyticsTracker.getInstance();
	    		tracker.start("UA-00000000-0", self);
	    		tracker.trackPageView("/hunHUNFemale");
	    		tracker.dispatch();
	    		tracker.stop();
	        	Intent installCompleteIntent = new Intent("android.speech.tts.engine.TTS_DATA_INSTALLED");
				installCompleteIntent.putExtra("dataInstalled", TextToSpeech.SUCCESS);
				self.sendBroadcast(installCompleteIntent);
				self.finish();
	        }
	        else
	        {
	        	// A finishing activity can no longer show a retry screen, so the error is
	        	// broadcast instead; otherwise the retry layout is posted to the UI thread because
	        	// setContentView must run there.
	        	if(self.isFinishing())
	        	{
		        	Intent installCompleteIntent = new Intent("android.speech.tts.engine.TTS_DATA_INSTALLED");
					installCompleteIntent.putExtra("dataInstalled", TextToSpeech.ERROR);
					self.sendBroadcast(installCompleteIntent);
	        	}
	        	else
	        	{
	        		runOnUiThread(new retryDisplayer());
	        	}
	        }
	    }

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		self = this;
                
        // Explicit component intent for the engine's check activity, whose result carries the
        // dataRoot extra.
        Intent getRootDirectoryIntent = new Intent();
        getRootDirectoryIntent.setClassName(CLASSIC_PACKAGE_NAME, CLASSIC_CHECKVOICEDATA);
        if(isIntentAvailable(this, getRootDirectoryIntent))
        {
        	startActivityForResult(getRootDirectoryIntent, DATA_ROOT_DIRECTORY_REQUEST_CODE);
        }
        else
        {
        	// Engine app missing: the prerequisite screen's button opens a market search and comes
        	// back through onActivityResult with INSTALL_CLASSIC_REQUEST_CODE.
        	setContentView(R.layout.prereq);
        	Button installButton = (Button) findViewById(R.id.installButton);
        	installButton.setOnClickListener(
        			new View.OnClickListener()
        			{
						
						@Override
						public void onClick(View v)
						{
							Uri marketUri = Uri.parse(CLASSIC_MARKET_URI);
							Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
				        	startActivityForResult(marketIntent, INSTALL_CLASSIC_REQUEST_CODE);
						}
					});
        }
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == DATA_ROOT_DIRECTORY_REQUEST_CODE)
		{
			// Entry names are appended to this string with no separator, so it is expected to end
			// with one. Without a result intent (the user backed out) there is no root to install to.
			if(data == null)
			{
				finish();
				return;
			}
			rootDirectory = data.getStringExtra("dataRoot");
			try
			{
				// If every file entry already exists with the right size nothing is extracted; an
				// unreadable resource also ends the activity.
				if(isPackageInstalled())
				{
					finish();
					return;
				}
			} catch (IOException e)
			{
				e.printStackTrace();
				finish();
				return;
			}
			
			synchronized (sInstallerStateLock)
			{
				// No new extraction while one is running, and none after one has already succeeded
				// in this process.
				if (!sIsInstalling && !sInstallationSuccess)
				{
					sIsInstalling = true;
					runInstaller();
				}
			}
			
		}
		else if(requestCode == INSTALL_CLASSIC_REQUEST_CODE)
		{
			// After the market returns the engine is probed again; if it is still absent the
			// activity ends without installing.
			Intent getRootDirectoryIntent = new Intent();
	        getRootDirectoryIntent.setClassName(CLASSIC_PACKAGE_NAME, CLASSIC_CHECKVOICEDATA);
	        if(isIntentAvailable(this, getRootDirectoryIntent))
	        {
	        	startActivityForResult(getRootDirectoryIntent, DATA_ROOT_DIRECTORY_REQUEST_CODE);
	        }  	
	        else
	        {
	        	Log.d("SvoxLangInstaller", "ENGINE IS STILL NOT INSTALLED");
	        	finish();
	        }
		}
	}
	
	/**
	 * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY, that is, when
	 * startActivityForResult can launch it.
	 */
	private boolean isIntentAvailable(Context context, Intent intent)
	{
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/**
	 * Opens a fresh stream over the raw langpack resource; checkLangPackIsInstalled reads and
	 * closes it.
	 */
	private boolean isPackageInstalled() throws IOException
	{
		Resources resources = getResources();
		AssetFileDescriptor assetFileDescriptor = resources.openRawResourceFd(R.raw.langpack);
		InputStream stream = assetFileDescriptor.createInputStream();
		return checkLangPackIsInstalled(stream);
	}
	
	/**
	 * Callers set sIsInstalling under the lock first; the installing layout is shown in either
	 * branch once the resource has been tried.
	 */
	private void runInstaller()
	{
		Resources resources;
		AssetFileDescriptor assetFileDescriptor;
		try
		{
			resources = getResources();
			assetFileDescriptor = resources.openRawResourceFd(R.raw.langpack);
			InputStream stream = assetFileDescriptor.createInputStream();
			new Thread(new unzipper(stream)).start();
		} catch (IOException e)
		{
			Log.e("SvoxLanguageInstaller", "Unable to open language pack resource.");
			e.printStackTrace();
		}
		
		setContentView(R.layout.installing);
	}
	
	/**
	 * Returns true only when every non-directory entry exists at rootDirectory plus its name with
	 * length equal to the entry's recorded size, stopping at the first mismatch. getSize gives -1
	 * when the size is unknown, which no file length equals, so such an entry counts as not
	 * installed. Read errors give false; an archive with no file entries gives true.
	 */
	private boolean checkLangPackIsInstalled(InputStream stream)
	{
		boolean result = true;
		try(ZipInputStream zis = new ZipInputStream(stream))
		{
			ZipEntry entry = zis.getNextEntry();
			while(entry != null)
			{
				if(!entry.isDirectory())
				{
					String name = entry.getName();
					File outputFile = new File(rootDirectory + name);
					
					Log.d("SvoxLanguageInstaller", "Checking file " + rootDirectory + name);
					
					if(!outputFile.exists())
					{
						Log.d("SvoxLanguageInstaller", "File does not exists, package not installed");
						result = false;
						break;
					}
					
					if(outputFile.length() != entry.getSize())
					{
						Log.d("SvoxLanguageInstaller", "File exists but has different size, package not installed");
						result = false;
						break;
					}
				}
				entry = zis.getNextEntry();
			}
		} catch (IOException e)
		{
			result = false;
			e.printStackTrace();
		}
		
		if(result)
		{
			Log.d("SvoxLanguageInstaller", "Package already installed, skipping...");
		}
		
		return result;
	}
	
	/**
	 * Extracts all entries in a single pass over the zip stream; the first IOException returns
	 * false and leaves files already written in place.
	 */
	private boolean unzipLangPack(InputStream stream)
	{
		// 16 KiB copy buffer reused for every entry.
		byte[] buf = new byte[16384];

		try(ZipInputStream zis = new ZipInputStream(stream))
		{		
			ZipEntry entry = zis.getNextEntry();
			while(entry != null)
			{
				if(!entry.isDirectory())
				{
					String name = entry.getName();
					File outputFile = new File(rootDirectory + name);
					// split the canonical path into parent directory and file name
					String outputPath = outputFile.getCanonicalPath();
					// Example without symlinks: root /x/voice/ and entry a/../b.bin canonicalize
					// to /x/voice/b.bin, giving directory /x/voice and name b.bin.
					name = outputPath.substring(outputPath.lastIndexOf("/") + 1);
					outputPath = outputPath.substring(0, outputPath.lastIndexOf("/"));
					File outputDir = new File(outputPath);
					// mkdirs creates every missing parent, so a file entry can be written even
					// when its directory entries are absent or come later.
					outputDir.mkdirs();
					outputFile = new File(outputPath, name);
					outputFile.createNewFile();
					try(FileOutputStream out = new FileOutputStream(outputFile))
					{
						while(true)
						{
							// ZipInputStream.read returns -1 at the end of the current entry,
							// which ends the copy for this file before getNextEntry moves on.
							int numread = zis.read(buf);
							if(numread <= 0)
							{
								break;
							}
							out.write(buf, 0, numread);
						}
					}
				}
				else
				{
					// mkdir creates only the last level, so this relies on parents already
					// existing; file entries make their own parents with mkdirs.
					File newDir = new File(rootDirectory + entry.getName());
					newDir.mkdir();
				}
				entry = zis.getNextEntry();
			}
		}
		catch( IOException e )
		{
			Log.e("SvoxLanguageInstaller", "Failed to unzip voice package.");
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
