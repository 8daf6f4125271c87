/*
 * Shows the quick-start help and, until the licence agreement is accepted, an accept or decline
 * choice, reporting the outcome to the caller through the activity result. onCreate attaches
 * preferences, sets up the window and wires the four buttons. onResume then chooses which buttons
 * and texts are visible from the stored acceptance flag each time the screen returns. onResume and
 * onPause also start and stop the fish bowl view with the activity's lifecycle.
 */
package com.privono.lib.viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Layouts;
import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.fish.FishBowlView;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;

/**
 *  ShowQuickStart displays information about how to use the application.
 */
public class ShowQuickStart extends Activity 
	{

	/**
	 * May be null if the layout has no such view, so onResume and onPause check it before use.
	 */
	private FishBowlView fishBowl;
	
	private Context context;
   
	private Button okButton;		
	private Button rateButton;
    private Button acceptButton;		
	private Button declineButton;

	private TextView eulaInstructions;
	private TextView eulaAccepted;

	/**
	 * Version label appended under the help text in onCreate.
	 */
	private String helpSuffix;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		try {
			context = this;
		
			// Done before any other PhotoSettings call in this activity, including the version
			// label read on the next line.
			PhotoSettings.attachPreferences(this);		  
			helpSuffix = PhotoSettings.getVersionLabel();

		  	// Disable the title bar for all non-BNRV devices.
		  	if (!PhotoSettings.isBnrvModel())
		  		{
		  		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		  		// Android requires window features to be requested before setContentView below,
		  		// and throws otherwise.
		  		requestWindowFeature(Window.FEATURE_NO_TITLE);
		  		}

			setContentView(Layouts.quickstart);

			fishBowl = (FishBowlView)findViewById(Ids.fishBowl);

			okButton = (Button)findViewById(Ids.qs_btn_ok);
			// Returns RESULT_OK without touching the acceptance flag; onResume hides this button
			// until the agreement has been accepted.
			okButton.setOnClickListener(new View.OnClickListener()
				{ 
				@Override
				public final void onClick(View v)
					{ 
					setResult(RESULT_OK, null);
					finish(); 
					} 
				});

			rateButton = (Button)findViewById(Ids.qs_btn_rate);
			rateButton.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public final void onClick(View v)
					{
					try
						{
						// A null intent does nothing, and a device with no app to handle it gets a
						// toast instead of a crash.
						Intent mrkt = PhotoUtil.createMarketIntent(getString(Strings.market_id));
						if (mrkt != null)
							startActivity(mrkt);
						}
					catch (ActivityNotFoundException e1)
						{ showToast(Strings.err_no_rate_me_activity); }
					catch (Exception e1)
						{ AppLog.logError("ShowQuickStart", e1, null); }
					}
				});

			acceptButton = (Button)findViewById(Ids.qs_btn_accept);
			acceptButton.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public final void onClick(View v)
					{ 
					// Accepting stores the flag and returns RESULT_OK, the same result as the OK
					// button.
					if (!PhotoSettings.isEulaAccepted())
						PhotoSettings.setEulaAccepted(true);
					setResult(RESULT_OK, null);
					finish(); 
					} 
				});

			declineButton = (Button)findViewById(Ids.qs_btn_decline);
			declineButton.setOnClickListener(new View.OnClickListener()
				{ 
				@Override
				public final void onClick(View v)
					{ 
					// The flag stays unset, so the accept and decline choice appears again on the
					// next visit.
					setResult(RESULT_CANCELED, null);
					finish(); 
					} 
				});	

			eulaInstructions = (TextView)findViewById(Ids.qs_eula_instructions);
			eulaAccepted = (TextView)findViewById(Ids.qs_eula_accepted);

			// Show the version number under the help information.
			TextView versionLabel = (TextView)findViewById(Ids.helpText);
	    	versionLabel.append("\n" + helpSuffix);

			PhotoSettings.isLegacyDevice();
			}
		catch (Exception e1)
			{ AppLog.logError("ShowQuickStart", e1, null); }
		}

	/**
	 * Uses the context set in onCreate, so it must not be called before onCreate has run.
	 */
	public final void showToast(int res)
		{
		String mess = getString(res);
	    if (mess != null)
	    	Toast.makeText(context, mess, Toast.LENGTH_SHORT).show();
		}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		// Only the first press of search or back is handled here: search is swallowed, and back
		// finishes with RESULT_OK if the agreement was accepted and RESULT_CANCELED otherwise.
		// Repeats and other keys go to the superclass.
		boolean handled = true;		
		try {
			if (keyCode == KeyEvent.KEYCODE_SEARCH 
					&& event.getRepeatCount() == 0)
				{
				return handled;
				}	
			else if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0)
				{	
				if (PhotoSettings.isEulaAccepted())
					{
					setResult(RESULT_OK, null);
					finish();	
					}
				else
					{
					setResult(RESULT_CANCELED, null);
					finish();
					}
				
				return handled;
				}
			}
		catch (Exception e1)
			{ AppLog.logError("ShowQuickStart", e1, null); }
		
		handled = super.onKeyDown(keyCode, event);
		return handled;
		}
		
	@Override
	public void onStart() 
		{ super.onStart(); }

	@Override
	public void onRestart() 
		{ super.onRestart(); }
	
	@Override
	public void onResume() 
		{ 
		super.onResume(); 
		
		// Runs on every return to the screen. Without acceptance, OK and rate are hidden and
		// accept, decline and the instructions are shown. With acceptance, only the two texts are
		// swapped, and the buttons keep their current visibility.
		if (!PhotoSettings.isEulaAccepted())
			{
			okButton.setVisibility(View.INVISIBLE);
			rateButton.setVisibility(View.INVISIBLE);
			acceptButton.setVisibility(View.VISIBLE);
			declineButton.setVisibility(View.VISIBLE);
			eulaInstructions.setVisibility(View.VISIBLE);
			eulaAccepted.setVisibility(View.GONE);
			}
		else
			{
			eulaInstructions.setVisibility(View.GONE);
			eulaAccepted.setVisibility(View.VISIBLE);
			}
			
		if (fishBowl != null)
			fishBowl.resume();
		}

	@Override
	public void onPause() 
	   	{ 
		super.onPause(); 
		if (fishBowl != null)
			fishBowl.pause();
		}
	
	@Override
	protected void onDestroy()
		{ super.onDestroy(); }
	}
