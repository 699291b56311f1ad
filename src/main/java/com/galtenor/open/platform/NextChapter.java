/*
 * Shows the download of one game component and moves on when it is done. onCreate registers one
 * receiver for four actions. A Download broadcast carries a GameDetail, and startDownload records
 * its gameId and mainActivity and passes every field to DownloadComponentService. The service's
 * later progress, downloaded-bytes and error broadcasts are dropped unless their game id matches
 * that gameId. showProgress calls goOn at 100, which starts the next screen and finishes this one,
 * and onDestroy unregisters the receiver.
 */
package com.galtenor.open.platform;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtenor.open.DownloadComponentService;
import com.galtenor.open.GameDetail;

/**
 * The download screen of a game component: it starts the download that it is sent through
 * BGService, shows DownloadComponentService's progress, downloaded bytes and errors, and goes on to
 * the main activity, or through the launcher to the game, once the component is in place.
 */
public class NextChapter extends Activity {
    private TextView statusText;
    private TextView progressText;
    private ProgressBar progressBar;
    /**
     * Null until startDownload runs; until then the receiver drops every service broadcast,
     * because only events whose GAMEID extra equals this value are shown.
     */
    private String gameId;
    /**
     * Class name of an activity in this package to open after the download; when null, goOn uses
     * the package's launch intent instead.
     */
    private String mainActivity;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String pn = getPackageName();
            // The Download action is checked before the game-id filter because gameId is still
            // null when it arrives; checked after it, the broadcast would be dropped.
            if (action.equals(pn + ".action.NextChapter.Download")) {
                startDownload((GameDetail) intent.getSerializableExtra("detail"), intent.getStringExtra("dlType"),
                        intent.getStringExtra("mainActivity"));
            } else if (gameId == null || !gameId.equals(intent.getStringExtra(DownloadComponentService.GAMEID))) {
                return;
            } else if (action.equals(DownloadComponentService.PROGRESS_INTENT)) {
                showProgress(intent.getIntExtra(DownloadComponentService.PROGRESS, 0));
            } else if (action.equals(pn + DownloadComponentService.DOWNLOADED_INTENT)) {
                // Bytes become whole kilobytes by integer division: 5,242,880 bytes shows as
                // 5120KB, and 1023 bytes as 0KB.
                progressText.setText(intent.getIntExtra(DownloadComponentService.DOWNLOADED, 0) / 1024 + "KB");
            } else if (action.equals(pn + DownloadComponentService.ERROR_INTENT)) {
                statusText.setText(intent.getStringExtra(DownloadComponentService.ERROR));
            }
        }
    };

    /**
     * Looks a resource up by its name and type in this app's package at run time; getIdentifier
     * gives 0 when no such resource exists.
     */
    private int id(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(id("lebian_next_chapter", "layout"));
        statusText = (TextView) findViewById(id("lebian_text_status", "id"));
        progressText = (TextView) findViewById(id("lebian_text_progress", "id"));
        progressBar = (ProgressBar) findViewById(id("lebian_progressBar", "id"));
        boolean gameRunning = getIntent().getBooleanExtra("gameRunning", false);
        statusText.setText(id(gameRunning ? "lebian_dl_status_updating" : "lebian_dl_status_connecting", "string"));
        String pn = getPackageName();
        // The four actions are received from creation until onDestroy; three carry the package
        // name as prefix, while PROGRESS_INTENT is used as it stands.
        IntentFilter filter = new IntentFilter(pn + ".action.NextChapter.Download");
        filter.addAction(DownloadComponentService.PROGRESS_INTENT);
        filter.addAction(pn + DownloadComponentService.DOWNLOADED_INTENT);
        filter.addAction(pn + DownloadComponentService.ERROR_INTENT);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * A broadcast without a GameDetail is ignored and leaves gameId as it was. Each GameDetail
     * field goes into the service intent under its DownloadComponentService key, and setPackage
     * limits the intent to this app.
     */
    private void startDownload(GameDetail detail, String dlType, String mainActivity) {
        if (detail == null) {
            return;
        }
        this.gameId = detail.gameId;
        this.mainActivity = mainActivity;
        Intent intent = new Intent(DownloadComponentService.ACTION_DLOADCOMP);
        intent.setPackage(getPackageName());
        intent.putExtra(DownloadComponentService.GAMEID, detail.gameId);
        intent.putExtra(DownloadComponentService.VERSION, detail.version);
        intent.putExtra(DownloadComponentService.LEVEL, detail.level);
        intent.putExtra(DownloadComponentService.FORCEUPDATE, detail.forceUpdate);
        intent.putExtra(DownloadComponentService.GAMENAME, detail.gameName);
        intent.putExtra(DownloadComponentService.GAMELIB, detail.gameLib);
        intent.putExtra(DownloadComponentService.URL, detail.url);
        intent.putExtra(DownloadComponentService.SAVEPATH, detail.savePath);
        intent.putExtra(DownloadComponentService.PATCH, detail.patch);
        intent.putExtra(DownloadComponentService.OMD5, detail.omd5);
        intent.putExtra(DownloadComponentService.NMD5, detail.nmd5);
        intent.putExtra(DownloadComponentService.DMD5, detail.dmd5);
        intent.putExtra(DownloadComponentService.FLAG, detail.flag);
        intent.putExtra(DownloadComponentService.NOTIFYTITLE, detail.notifyTitle);
        intent.putExtra(DownloadComponentService.NOTIFYMSG, detail.notifyMsg);
        startService(intent);
        statusText.setText(id("update".equals(dlType) ? "lebian_dl_status_updating" : "lebian_dl_status_downloading", "string"));
    }

    /**
     * Splits progress into ranges: below 0 shows failure; 0 to 90 moves the bar and the percent
     * text; 91 to 99 only shows the extract status and leaves the bar where it was; 100 or more
     * fills the bar and calls goOn. For example 95 shows extracting, and 90 shows 90%.
     */
    private void showProgress(int progress) {
        if (progress < 0) {
            statusText.setText(id("lebian_dl_dl_failed", "string"));
        } else if (progress <= 90) {
            progressBar.setProgress(progress);
            progressText.setText(progress + "%");
        } else if (progress < 100) {
            statusText.setText(id("lebian_dl_status_extract", "string"));
        } else {
            progressBar.setProgress(100);
            statusText.setText(id("lebian_dl_status_downloaded", "string"));
            goOn();
        }
    }

    // the component is in place: on to the main activity, or through the launcher to the game
    private void goOn() {
        Intent next;
        if (mainActivity != null) {
            next = new Intent().setComponent(new ComponentName(getPackageName(), mainActivity));
        } else {
            next = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(next);
        // Finishing removes this screen, so Back does not return to a completed download.
        finish();
    }
}
