package com.galtenor.open;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the update prompt of a game component (FloatWindowView, through LBWindowManager) over the
 * game, and closes once the prompt is answered: LBWindowManager removes its window then.
 */
public class PromptActivity extends Activity implements BusyManager {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameDetail detail = (GameDetail) getIntent().getSerializableExtra("detail");
        boolean dataConnection = getIntent().getBooleanExtra("dataConnection", false);
        // Without a detail there is nothing to prompt, so it closes at once.
        if (detail == null) {
            finish();
            return;
        }
        // Status is reset before the window for this prompt is made.
        LBWindowManager.clearStatus();
        LBWindowManager.createLBWindow(this, detail, dataConnection, this);
    }

    @Override
    protected void onDestroy() {
        // The window is removed even when the activity closes without an answer.
        LBWindowManager.removeLBWindow(this);
        super.onDestroy();
    }

    @Override
    public void add(Object o) {
    }

    /** the prompt is answered and its window gone */
    @Override
    public void remove(Object o) {
        finish();
    }

    @Override
    public boolean isBusy() {
        return LBWindowManager.isWindowShowing();
    }

    @Override
    public void addMsg(Object o, int msg) {
    }

    @Override
    public void removeMsg(Object o, int msg) {
    }
}
