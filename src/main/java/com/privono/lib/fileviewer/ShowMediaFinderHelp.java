/*
 * Help screen that shows the help layout with the version label appended, an animated fish bowl
 * view, and buttons to close it or open a market page. The OK button always finishes with
 * RESULT_OK. Back finishes with OK or CANCELED, depending on whether the EULA has been accepted.
 * The fish bowl is paused and resumed along with the activity. Errors during setup and key
 * handling are logged rather than thrown.
 */
package com.privono.lib.fileviewer;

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

import com.privono.lib.ResourceIds;
import com.privono.lib.fish.FishBowlView;
import com.privono.lib.util.AppLog;
import com.privono.lib.util.PhotoSettings;
import com.privono.lib.util.PhotoUtil;

public class ShowMediaFinderHelp extends Activity {

    private String helpMessage;
    private Context context;
    private Button okButton;
    private Button rateButton;
    private FishBowlView fishBowl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            context = this;
            // Attached before any of the PhotoSettings reads below.
            PhotoSettings.attachPreferences(this);

            helpMessage = PhotoSettings.getVersionLabel();

            // Window flags and features are set before setContentView, because
            // requestWindowFeature must come before it. When isBnrvModel is true, the normal title
            // and status bar stay.
            if (!PhotoSettings.isBnrvModel()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            setContentView(ResourceIds.Layouts.media_finder_help);

            fishBowl = (FishBowlView) findViewById(ResourceIds.Ids.fishBowl);

            okButton = (Button) findViewById(ResourceIds.Ids.mf_btn_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                /** When the ok button is pressed */
                public final void onClick(View p_v) {
                    setResult(RESULT_OK, null);
                    finish();
                }
            });

            rateButton = (Button) findViewById(ResourceIds.Ids.mf_btn_rate);
            rateButton.setOnClickListener(new View.OnClickListener() {
                /** When the rate button is pressed */
                public final void onClick(View p_v) {
                    try {
                        // A null intent is skipped silently. If no activity can handle the intent,
                        // the user sees a toast instead of a crash.
                        Intent intent = PhotoUtil.createMarketIntent(getString(ResourceIds.Strings.market_id));

                        if (intent != null) startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        showToast(ResourceIds.Strings.err_no_rate_me_activity);
                    } catch (Exception e) {
                        AppLog.logError("ShowMediaFinderHelp", e, null);
                    }
                }
            });

            TextView helpText = (TextView) findViewById(ResourceIds.Ids.helpText);
            helpText.append("\n" + helpMessage);
        } catch (Exception e) {
            AppLog.logError("ShowMediaFinderHelp", e, null);
        }
    }

    /**
     * Looks up the text by resource id and shows it briefly, using the context saved in onCreate.
     */
    public final void showToast(int textId) {
        String text = getString(textId);
        if (text != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Only the first press counts (repeat count 0), and held keys fall through to the
            // default handling. Search is swallowed, while Back sets the result from the EULA
            // state and finishes.
            if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (PhotoSettings.isEulaAccepted()) {
                    setResult(RESULT_OK, null);
                    finish();
                } else {
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
                return true;
            }
        } catch (Exception e) {
            AppLog.logError("ShowMediaFinderHelp", e, null);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null if onCreate failed before this view was found, since that error is only logged.
        if (fishBowl != null) {
            fishBowl.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fishBowl != null) {
            fishBowl.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
