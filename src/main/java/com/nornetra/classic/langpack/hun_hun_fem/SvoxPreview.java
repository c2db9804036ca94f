/*
 * Entry screen that first launches the installer activity in this package for a result and, when
 * it returns, shows a preview screen whatever the outcome. The preview has a button that speaks a
 * fixed Hungarian sample through TextToSpeech. Depending on the platform level it also offers the
 * system TTS settings, the settings of a separate TTS package, or a market link to get that
 * package when it is absent. The TextToSpeech instance is created on the first tap and shut down
 * in onDestroy.
 */
package com.nornetra.classic.langpack.hun_hun_fem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class SvoxPreview extends Activity
{

	private static final int INSTALL_LANGPACK_REQUEST_CODE = 201;
	private static final int INSTALL_TTSEXTENDED_REQUEST_CODE = 202;
	private static final String PACKAGE_NAME = "com.nornetra.classic.langpack.hun_hun_fem";
	private static final String ACTIVITY_NAME = "com.nornetra.classic.langpack.hun_hun_fem.InstallerActivity";
	
	/**
	 * Below Froyo, TTS settings live in the separate com.google.tts package; from Froyo on, the
	 * platform Settings app hosts them.
	 */
	private static final String TTS_EXTENDED_MARKET_URI = "market://search?q=pname:com.google.tts";
	private static final String TTS_EXTENDED_PACKAGE_NAME = "com.google.tts";
	private static final String TTS_EXTENDED_SETTINGS = "com.google.tts.ConfigurationManager";
	private static final String FROYO_SETTINGS_PACKAGE_NAME = "com.android.settings";
	private static final String FROYO_SETTINGS_TTS = "com.android.settings.TextToSpeechSettings";
	private static final String SPEAK_SAMPLE = "Jó napot kívánok! Ez egy magyar női hang.";

	private Button m_speakbutton;
	private Button m_settingsbutton;

	private Button m_downloadbutton;
	private TextView m_longdesc;
	private TextToSpeech m_tts;

	View.OnClickListener playBtnListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Created on the first tap, speaking from onInit because the engine is not ready
			// before that callback; later taps speak directly, and QUEUE_FLUSH drops any sample
			// still playing.
			if(m_tts == null)
			{
				m_tts = new TextToSpeech(SvoxPreview.this, new TextToSpeech.OnInitListener()
				{
					public void onInit(int status)
					{
						m_tts.setLanguage(new Locale("hu", "HU"));
						m_tts.speak(SPEAK_SAMPLE, TextToSpeech.QUEUE_FLUSH, null);
					}
				});
			}
			else
			{
				m_tts.speak(SPEAK_SAMPLE, TextToSpeech.QUEUE_FLUSH, null);
			}
		}

	};

	View.OnClickListener downloadBtnListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Uri marketUri = Uri.parse(TTS_EXTENDED_MARKET_URI);
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
        	// onActivityResult handles only the installer's code, so returning from the market
        	// leaves the preview unchanged.
        	startActivityForResult(marketIntent, INSTALL_TTSEXTENDED_REQUEST_CODE);
		}

	};

	View.OnClickListener settingsBtnListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent settingsIntent = new Intent();
			
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO)
			{
				settingsIntent.setClassName(TTS_EXTENDED_PACKAGE_NAME, TTS_EXTENDED_SETTINGS);
			}
			else
			{
				settingsIntent.setClassName(FROYO_SETTINGS_PACKAGE_NAME, FROYO_SETTINGS_TTS);
			}
			
			try
			{
				// finish runs only after startActivity succeeds; if the chosen settings activity
				// does not exist the preview stays open.
				startActivity(settingsIntent);
				finish();
			} catch (ActivityNotFoundException notfound)
			{
				notfound.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = new Intent();
		intent.setClassName(PACKAGE_NAME, ACTIVITY_NAME);
		
		try
		{
			// No layout is set here; the preview appears only when the installer returns through
			// onActivityResult.
			startActivityForResult(intent, INSTALL_LANGPACK_REQUEST_CODE);
		}
		catch(ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onDestroy()
	{
		// Releases the engine only if a tap ever created it.
		if(m_tts != null)
		{
			m_tts.shutdown();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a cancelled install, leads to the preview screen.
        if(requestCode == INSTALL_LANGPACK_REQUEST_CODE)
        {
        	setContentView(R.layout.main);

			m_speakbutton = (Button) findViewById(R.id.SpeakButton);
			m_speakbutton.setOnClickListener(playBtnListener);
			m_longdesc = (TextView) findViewById(R.id.LanguageDesc2);
			m_downloadbutton = (Button) findViewById(R.id.DownloadButton);
			m_settingsbutton = (Button) findViewById(R.id.SettingsButton);
			
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO)
			{
				// getApplicationInfo throwing NameNotFoundException means the extended TTS package
				// is absent, so the download button and its text are shown; otherwise the settings
				// button is.
				PackageManager packageManager = getPackageManager();
				try
				{
					packageManager.getApplicationInfo(TTS_EXTENDED_PACKAGE_NAME, 0); 
					m_longdesc.setText(R.string.desc_21_yes);
					m_settingsbutton.setVisibility(android.view.View.VISIBLE);
					m_settingsbutton.setOnClickListener(settingsBtnListener);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					m_downloadbutton.setVisibility(android.view.View.VISIBLE);
					m_downloadbutton.setOnClickListener(downloadBtnListener);
					m_longdesc.setText(R.string.desc_21_no);
				}
			}
			else
			{
				m_longdesc.setText(R.string.desc_22);
				m_settingsbutton.setVisibility(android.view.View.VISIBLE);
				m_settingsbutton.setOnClickListener(settingsBtnListener);
			}
        }
    }
}
