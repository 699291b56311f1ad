/*
 * Hosts one LBMain for the activity's whole life. It restores LBMain from saved state or creates a
 * new one, gives it this activity and the handler, then forwards each lifecycle call and key press
 * to it. LBMain is saved as a Parcelable in onSaveInstanceState, so a recreated activity continues
 * with the same object state. A "quit" extra on the starting intent, or on a new one, finishes the
 * activity.
 */
package com.galtenor.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

/**
 * The launcher activity: LBMain does its work, with this activity and a Handler whose messages
 * go to LBMain.handleMessage. Started with the extra "quit" it closes.
 */
public class KXQP extends Activity {
    private static final String STATE_LBMAIN = "lbmain";
    private LBMain lbMain;

    /**
     * The handler drops messages while lbMain is null, which happens only after onCreate returned
     * early for a quit intent.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (lbMain != null) {
                lbMain.handleMessage(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("quit", false)) {
            finish();
            // Returning before lbMain is made means every later callback finds null and forwards
            // nothing.
            return;
        }
        if (savedInstanceState != null) {
            // The bundle needs LBMain's class loader to rebuild the saved parcelable.
            savedInstanceState.setClassLoader(LBMain.class.getClassLoader());
            lbMain = savedInstanceState.getParcelable(STATE_LBMAIN);
        }
        if (lbMain == null) {
            // An absent saved copy falls back to a fresh LBMain.
            lbMain = new LBMain(null);
        }
        // The activity and handler are set on restored and new objects alike, before onCreate
        // receives the same bundle.
        lbMain.setActivity(this);
        lbMain.setHandler(handler);
        lbMain.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("quit", false)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lbMain != null) lbMain.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lbMain != null) lbMain.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (lbMain != null) lbMain.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lbMain != null) {
            // The object is stored first, then LBMain's own onSaveInstanceState adds to the same
            // bundle.
            outState.putParcelable(STATE_LBMAIN, lbMain);
            lbMain.onSaveInstanceState(outState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (lbMain != null) {
            // Every key reaches lbMain first. Keys other than Back then also get the default
            // handling.
            lbMain.onKeyDown(keyCode, event);
            // Back asks through the exit dialog instead of closing at once
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (lbMain != null) {
            // clear runs before lbMain's onDestroy, and both run before the activity's own
            // onDestroy.
            lbMain.clear();
            lbMain.onDestroy();
        }
        super.onDestroy();
    }
}
