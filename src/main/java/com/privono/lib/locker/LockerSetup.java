package com.privono.lib.locker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.privono.lib.ResourceIds.Animations;
import com.privono.lib.ResourceIds.Ids;
import com.privono.lib.ResourceIds.Layouts;
import com.privono.lib.ResourceIds.Strings;
import com.privono.lib.fish.FishBowlView;
import com.privono.lib.util.AlbumConversionException;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.FeatureFlags;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;
import com.privono.photo.metadata.AppStatsManager;

import java.util.concurrent.locks.ReentrantLock;

import org.acra.ErrorReporter;

public class LockerSetup extends Activity {

	static final int ACTION_UNLOCK                = 0;
	static final int ACTION_RESET                 = 1;
	
	// Top level page flipper contains the following pages in order
	private static final int PAGE_DEFAULT         = 0;
	private static final int PAGE_VISIBLE         = 1;
	private static final int PAGE_RESET           = 2;
	private static final int PAGE_CHANGE          = 3;
	
	private static final int MAX_PWD_ATTEMPTS     = 3;

	private static final String KEY_ATTEMPTS      = "lkratt";
	private static final String VAR_CREATE_PWD    = "fiSh#!";
	private static final String TAG               = "LockerSetup";

	private static final int MSG_UNLOCK_ALBUM     = 1;
	private static final int MSG_INFO_TOAST       = 2;
	private static final int MSG_WARN_TOAST       = 3;
	
	private ViewFlipper flipper;
	private FishBowlView fishBowl;
	private Button okButton;
	private Button cancelButton;
	private LockerSetup activity;

	private String headerLabel;
	private Handler handler;
	private ReentrantLock lock = new ReentrantLock();

	// This is set whenever the activity is called
	private int action = ACTION_UNLOCK;
	private int page = PAGE_DEFAULT;
	
	// A transient setting that keeps track of the failed attempts
	private int failedAttempts = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			activity = this;
			handler = new Handler(new MessageCallback());
			PhotoSettings.attachPreferences(this);
			headerLabel = PhotoSettings.getVersionLabel();
			
			// Abort this activity if the check fails
			if (!FeatureFlags.isPremiumSecondary()) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			
			// Excludes the title bar if it is not a BNRV model
			if (!PhotoSettings.isBnrvModel()) {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			
			setContentView(Layouts.locker_setup);
			
			if (savedInstanceState != null) {
				try {
					failedAttempts = savedInstanceState.getInt(KEY_ATTEMPTS, 0);
				} catch (Exception ex) {
					AppLog.logError(TAG, ex, null);
				}
			}
			
			// Finalise the header text
			TextView header = (TextView) findViewById(Ids.headerText);
			header.append("\n" + headerLabel);

			flipper = (ViewFlipper) findViewById(Ids.flipper);
			flipper.setInAnimation(activity, Animations.fade_in);
			flipper.setOutAnimation(activity, Animations.fade_out);
			
			// Read the action from intent
			Intent intent = getIntent();
			if (intent != null) {
				try {
					action = intent.getIntExtra("action", ACTION_UNLOCK);
				} catch (Exception ex) {
					AppLog.logError(TAG, ex, null);
				}
			}
			
			okButton = (Button) findViewById(Ids.locker_btn_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performAction(page);
				}
			});
			
			cancelButton = (Button) findViewById(Ids.locker_btn_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(Activity.RESULT_OK, null);
					finish();
				}
			});
			
			// Run the default action only if the configuration data is empty
			if (getLastNonConfigurationInstance() == null) {
				performAction(page);
			}
		} catch (OutOfMemoryError ex) {
			AppStatsManager.recordOomError();
			showInfoRes(Strings.err_app_start_no_memory);
			ErrorReporter.getInstance().handleException(ex);
			setResult(Activity.RESULT_CANCELED);
			finish();
		} catch (Exception ex) {
			AppLog.logError(TAG, ex, null);
			showInfoRes(Strings.err_app_start);
			ErrorReporter.getInstance().handleException(ex);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * For the default page, this routine checks whether the locker still has the
	 * default password and picks the page to show. Otherwise, it submits the form
	 * of the given view page.
	 */
	private void performAction(final int viewPage) {
		final String[] input = readInput(viewPage);
		Runnable worker = new Runnable() {
			public void run() {
				boolean showNewPage;
				try {
					lock.lock();			
					switch (action) {
					case ACTION_RESET:
						showNewPage = true;
						if (viewPage == PAGE_DEFAULT) {
							boolean visited = Locker.unlockLocker(VAR_CREATE_PWD);
							if (visited) {
								// Show the setup page if the password has not been created
								page = PAGE_VISIBLE;
								action = ACTION_UNLOCK;
							} else {
								page = PAGE_RESET;
								final String question = Locker.getResetQuestion();
								if (question != null) {
									// Views are only touched on the UI thread
									handler.post(new Runnable() {
										public void run() {
											TextView tv = (TextView) findViewById(Ids.locker_reset_question);
											tv.setText(question);
										}
									});
								}
							}
						} else if (viewPage == PAGE_RESET) {
							String answer = input[0];
							String pwd = input[1];
							String confirm = input[2];
							
							showNewPage = false;
							if (isBlank(answer) || isBlank(pwd) || isBlank(confirm)) {
								showToastRes(Strings.locker_setup_empty_field, false);
							} else {
								// Make sure that the new password matches its confirmation
								int result = pwd.compareTo(confirm);
								if (result != 0) {
									// Show warning message if password does not match
									showToastRes(Strings.locker_setup_pwd_mismatch, false);
								} else if (failedAttempts >= MAX_PWD_ATTEMPTS) {
									showToastRes(Strings.locker_exceeded_attempts, false);
								} else {
									// Attempt to reset the password when the password and 
									// confirmation fields match and there is no empty input
									boolean done = Locker.resetPassword(answer, pwd);
									if (done) {
										showToastRes(Strings.locker_setup_ok, false);
										setResult(RESULT_OK);
										finish();
									} else {
										failedAttempts++;
										showToastRes(Strings.locker_pwd_reset_failed, true);
									}
								}
								
							}
						} else {
							page = PAGE_DEFAULT;
						}
						
						if (showNewPage) {
							PhotoUtil.sendIntMessage(handler, MSG_UNLOCK_ALBUM, "pageNum", page); 
						}
						break;
					default: // ACTION_UNLOCK
						showNewPage = true;
						if (viewPage == PAGE_DEFAULT) {
							// Check whether the locker still opens with the default password.
							// If yes, assume that it has not been set up yet.
							boolean visited = Locker.unlockLocker(VAR_CREATE_PWD);
							if (visited) {
								// Show the setup page if the password has not been created
								page = PAGE_VISIBLE;
							} else {
								// Otherwise show the change password page
								page = PAGE_CHANGE;
							}
						} else if (viewPage == PAGE_VISIBLE) {
			
							String old = input[0];
							String confirm = input[1];
							String recoveryQuestion = input[2];
							String recoveryAnswer = input[3];
							
							showNewPage = false;
							// Checking the blank entries							
							if (isBlank(old) || isBlank(confirm)
									|| isBlank(recoveryQuestion) || isBlank(recoveryAnswer)) {
								showToastRes(Strings.locker_setup_empty_field, false);
							} else {
								// Make sure that the password matches its confirmation
								int result = old.compareTo(confirm);
								if (result != 0) {
									// Show warning message if password does not match
									showToastRes(Strings.locker_setup_pwd_mismatch, false);
								} else {
									// Attempt to create the locker with the password and the
									// reset question and answer when there is no empty input
									boolean done = Locker.createLocker(old, recoveryQuestion, recoveryAnswer);
									if (done) {
										showToastRes(Strings.locker_setup_ok, false);
										setResult(RESULT_OK);
										finish();
									} else {
										showToastRes(Strings.locker_setup_failed, true);
									}
								}
							}
						} else if (viewPage == PAGE_CHANGE) {
							String old      = input[0];
							String pwd      = input[1];
							String confirm  = input[2];
							
							showNewPage = false;
							if (isBlank(old) || isBlank(pwd) || isBlank(confirm)) {
								showToastRes(Strings.locker_setup_empty_field, false);
							} else {
								// Make sure that the new password matches its confirmation
								int result = pwd.compareTo(confirm);
								if (result != 0) {
									// Show warning message if password does not match
									showToastRes(Strings.locker_setup_pwd_mismatch, false);
								} else if (failedAttempts >= MAX_PWD_ATTEMPTS) {
									showToastRes(Strings.locker_exceeded_attempts, false);
								} else {
									// Attempt to change the password when the old/new passwords are
									// valid and there is no empty input
									boolean done = Locker.changePassword(old, pwd);
									if (done) {
										showToastRes(Strings.locker_setup_ok, false);
										setResult(RESULT_OK);
										finish();
									} else {
										failedAttempts++;
										showToastRes(Strings.locker_pwd_change_failed, true);
									}
								}
							}
						} else {
							page = PAGE_DEFAULT;
							showNewPage = true;
						}
						
						if (showNewPage) {
							PhotoUtil.sendIntMessage(handler, MSG_UNLOCK_ALBUM, "pageNum", page); 
						}
						break;
					}
				} catch (AlbumConversionException ex) {
					int errorCode = Locker.getErrorCode(ex);
					String message = 
						getString(Strings.locker_cannot_create_destination, errorCode);
					postMessage(message, false);
					setResult(RESULT_CANCELED);
					finish();
				} catch (Exception ex) {
					AppLog.logError(TAG, ex, null);
					showToastRes(Strings.unlock_all_album_error, false);
					setResult(RESULT_CANCELED);
					finish();
				} finally {
					lock.unlock();
				}
			}
		};
		
		PhotoUtil.runOnNewThread(worker);
	}
	
	private static boolean isBlank(String str) {
		boolean result = (str == null) || ((str != null) && (str.trim().length() <= 0));
		return result;
	}
	
	private String[] readInput(int viewPage) {
		int[] ids;
		if (viewPage == PAGE_RESET) {
			ids = new int[] { Ids.locker_reset_answer_box, Ids.locker_reset_new_pwd_box,
					Ids.locker_reset_new_pwd_confirm_box };
		} else if (viewPage == PAGE_VISIBLE) {
			ids = new int[] { Ids.locker_setup_pwd_box, Ids.locker_setup_pwd_confirm_box,
					Ids.locker_setup_recovery_box, Ids.locker_setup_recovery_confirm_box };
		} else if (viewPage == PAGE_CHANGE) {
			ids = new int[] { Ids.locker_pwd_change_box, Ids.locker_new_pwd_box,
					Ids.locker_new_pwd_confirm_box };
		} else {
			return new String[0];
		}
		String[] values = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			values[i] = ((EditText) findViewById(ids[i])).getText().toString().trim();
		}
		return values;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		try {
			if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
				// Consume the search button
				return result;
			} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				setResult(Activity.RESULT_OK, null);
				finish();
				return result;
			}
		} catch (Exception ex) {
			AppLog.logError(TAG, ex, null);
		}
		
		result = super.onKeyDown(keyCode, event);
		return result;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (fishBowl != null) {
			fishBowl.resume();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// Save the number of attempts
			outState.putInt(KEY_ATTEMPTS, failedAttempts);
		} catch (Exception ex) {
			AppLog.logError(TAG, ex, null);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (fishBowl != null) {
			fishBowl.pause();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void showInfoRes(int resId) {
		final String message = getString(resId);
		showToast(message, false);
	}
	
	private void showToast(final String message, final boolean outOfMemory) {
		if (message != null) {
			if (outOfMemory) {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void showToastRes(int resId, final boolean outOfMemory) {
		final String message = activity.getString(resId);
		postMessage(message, outOfMemory);
	}
	
	private void postMessage(final String message, final boolean outOfMemory) {
		try {
			boolean validState = ((message != null) & (handler != null)); 
			if (validState) {
				Message msg = handler.obtainMessage();
				
				if (outOfMemory) {
					msg.what = MSG_INFO_TOAST;
				} else {
					msg.what = MSG_WARN_TOAST;
				}
				
				Bundle data = new Bundle();
				data.putString("text", message);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		} catch (Exception ex) {
			AppLog.logError(TAG, ex, null);
		}
	}
	
	private final class MessageCallback implements Handler.Callback {
		
		@Override
		public final boolean handleMessage(final Message msg) {
			boolean result = true;

			try {
				final Bundle data = msg.getData();
				switch (msg.what) {
				case MSG_INFO_TOAST:
				{
					String info = data.getString("text");
					showToast(info, true);
				}
				break;
				case MSG_WARN_TOAST:
				{
					String warn = data.getString("text");
					showToast(warn, false);
				}
				break;
				case MSG_UNLOCK_ALBUM:
				{
					int pageNum = data.getInt("pageNum", 0);
					flipper.setDisplayedChild(pageNum);
				}
				break;
				default:
					break;
				}
			} catch (Exception ex) {
				result = false;
				AppLog.logError(TAG, ex, null);
			}
			
			return result;
		}
		
	}
	
}
