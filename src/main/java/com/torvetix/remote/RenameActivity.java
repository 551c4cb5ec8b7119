/*
 * Lets the user edit the device name and save it to the stored record. When opened from
 * PasscodeActivity, as read from Variable.LastPage, it runs in connect mode. In connect mode it
 * binds to IMClass, runs the 500 ms disconnect-check loop, hides the left button and goes on to
 * RemoteControlActivity after saving. Otherwise it only saves and returns to the device list. Back
 * in connect mode disconnects before leaving.
 */
package com.torvetix.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrito.IM.IMClass;
import com.dalrito.Library.MRAActivity;
import com.dalrito.Library.Variable;

public class RenameActivity extends MRAActivity {
    private String TAG = "RenameActivity ===========";
    private String Tag_eucaly = "robin test.....";
    private boolean TAG_Eucaly = true;
    private Handler TimerLoop = new Handler();
    private boolean Exitflag = false;
    private int timeloop = 0;
    private boolean ConnectMode = false;
    /**
     * This loop is started only in ConnectMode and re-posts itself every 500 ms until onDestroy
     * removes it.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            timeloop++;
            Log.d (TAG, "0215 runnable=" + timeloop);
            CheckBTdisconnect();
            TimerLoop.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d (TAG, "onCreate");
        setContentView(R.layout.activity_rename);
        InitParameter() ;
        InitInterface();
        InitTouch();
    }

    //----------------------------------------------------------------------------------------------
    public void InitParameter() {
        // ConnectMode is decided once, from the LastPage value the previous screen set before its
        // jump.
        if(Variable.LastPage == Variable.Page.PasscodeActivity) { ConnectMode = true; }
        if(ConnectMode) { IMClass.BindService(this); }
    }
    public void InitInterface() {
        LayoutScanner(findViewById(R.id.RenameFL));
        if(ConnectMode) { TimerLoop.postDelayed(runnable, 0); }
    }
    public void InitTouch() {
        Button left_btn, right_btn;
        left_btn = findViewById(R.id.left_btn);
        right_btn = findViewById(R.id.right_btn);
        // In connect mode the left button is hidden, so the only ways out are saving or the Back
        // key.
        if(ConnectMode) { left_btn.setVisibility(Button.GONE); }
        left_btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                GoToDeviceList();
            }
        });
        right_btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                EditText edit;
                edit = findViewById(R.id.rename_et);
                // The same text goes to both btname at NowDeviceNum and the record's Name. Setting
                // Ver to "V2" makes the next opening fill the field from btname instead of the
                // default name.
                IMClass.btname.set(Variable.NowDeviceNum, edit.getText().toString());
                Variable.BLESQL.Name = edit.getText().toString();
                Variable.BLESQL.Ver = "V2";
                Variable.BLESQL.SaveData(Variable.BLESQL.UUID);
                if(ConnectMode) {
                    GoToRemoteControl();
                } else { GoToDeviceList(); }
            }
        });
        ///----------------------------------------------------------------------------------------
        EditText edit;
        edit = findViewById(R.id.rename_et);
        // The field is filled from btname only for records marked "V2"; any other Ver shows the
        // default new-name string.
        if (Variable.BLESQL.Ver.equals("V2")) {
            edit.setText(IMClass.btname.get(Variable.NowDeviceNum));
        } else {
            edit.setText(R.string.fanname_new);
        }
    }
    //----------------------------------------------------------------------------------------------
    public void GoToDeviceList() { Variable.LastPage = Variable.Page.RenameActivity; JumpPage(this, DeviceListActivity.class); }
    public void GoToRemoteControl() { Variable.LastPage = Variable.Page.RenameActivity; JumpPage(this, RemoteControlActivity.class); }
    public void JumpPage(Context now, Class<?> goPage) {
        // Only the first call gets through, so a second tap or Back starts no second screen.
        if (Exitflag) { return; } else { Exitflag = true; }
        Intent ret = new Intent();
        ret.setClass(now, goPage);
        startActivity(ret);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        ((MRAActivity) now).finish();
    }

    public void CloseTimerLoop() { TimerLoop.removeCallbacks(runnable); }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d (TAG, "onDestroy");
        // Only in ConnectMode are the loop and service binding undone, matching what InitParameter
        // and InitInterface started.
        if(ConnectMode) {
            CloseTimerLoop();
            IMClass.UnBindService(this);
        }
        unbindDrawablesBG(findViewById(R.id.RenameFL));
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d (TAG, "onKeyDown");
            // In connect mode, NowPage is set and the device disconnected before the jump.
            // GoToDeviceList then sets LastPage to the same value again.
            if(ConnectMode) {
                Variable.NowPage = Variable.Page.DeviceListActivity;
                Variable.LastPage = Variable.Page.RenameActivity;
                IMClass.DoDisConnection(this);
                GoToDeviceList();
            } else {
                GoToDeviceList();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
