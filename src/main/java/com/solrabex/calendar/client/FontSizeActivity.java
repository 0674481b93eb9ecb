/*
 * Lets the user pick a font size on a seek bar, saves it and restarts the app so the new size
 * takes effect. The activity binds to BackgroundService in onCreate and keeps the Messenger it
 * hands back; saving stores the seek bar's progress, sends the service a restart request and then
 * kills this process. The binding is released in onDestroy.
 */
package com.solrabex.calendar.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.SeekBar;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.BackgroundService;
import com.solrabex.calendar.service.Settings;

public class FontSizeActivity extends BaseActivity implements View.OnClickListener {

    private SeekBar mSelect = null;
    private View btnSave = null;
    private View btnBack = null;
    private Messenger mService = null;
    /**
     * Stores the service's Messenger once bound; until then mService stays null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_size);
        // BIND_AUTO_CREATE starts the service if needed, so the restart message has a receiver.
        bindService(new Intent(this, BackgroundService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        init();
    }

    private void init() {
        mSelect = findViewById(R.id.sb_font_size);
        // The saved size is used directly as the seek bar progress, and the progress is saved back
        // unchanged.
        mSelect.setProgress(Settings.getFontSize(this));
        btnSave = findViewById(R.id.btn_save);
        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        // Any failure while tinting is printed; because the title color is set inside the same
        // block, it is skipped too in that case.
        try {
            ColorStateList colorStateList = ColorStateList.valueOf(themeColor);
            mSelect.setThumbTintList(colorStateList);
            mSelect.setProgressTintList(colorStateList);
            findViewById(R.id.title).setBackgroundColor(themeColor);

        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public void restartAPP() {
        // The message is sent before the kill, since nothing in this process runs afterwards.
        sendMsgToService();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void sendMsgToService() {
        Message msg = Message.obtain(null, BackgroundService.Constants.ACTION_RESTART_APPLICATION);
        try {
            // If the service has not connected yet, mService is null; the resulting exception is
            // caught and printed, and the process is still killed.
            mService.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_save:
                // Saved before the restart so the relaunched app reads the new size.
                Settings.saveFontSize(this, mSelect.getProgress());
                restartAPP();
                finish();
                break;
            default:
                break;
        }
    }
}
