/*
 * Takes a five-position on/off code from toggle buttons, sends it as the pass for a Bluetooth
 * connection through IMClass, and polls every 500 ms to follow the result. Each toggle writes "1"
 * or "0" into str, and GetKeyinPass joins the five values into Variable.BLESQL.Pass. CheckPass
 * starts the connection and sets STATUS_CONNECT. Run_Passcode then waits for IMClass.connectStatus
 * to reach DEVICE_CONNECTED and moves to STATUS_CHECK, where it waits for a nonzero
 * IMClass.PINStatus. A result of 1 saves the record and opens the rename screen; any nonzero
 * result ends in STATUS_OUT, which the loop leaves alone.
 */
package com.torvetix.remote;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.dalrito.IM.IMClass;
import com.dalrito.Library.MRAActivity;
import com.dalrito.Library.Variable;

public class PasscodeActivity extends MRAActivity {
    private String TAG = "PasscodeActivity ===========";
    private String Tag_eucaly = "robin test.....";
    /**
     * When true, GiveNum logs every digit under Tag_eucaly; it is false here, so GiveNum only
     * stores values.
     */
    private boolean TAG_Eucaly = false;
    private boolean GoRemoteCheck = false;
    private boolean Exitflag = false;
    /**
     * Passcode_Status picks the step Run_Passcode takes on each tick. STATUS_INIT and STATUS_OUT
     * reach the default branch, so in those states a tick does only the disconnect check.
     */
    private final int STATUS_INIT = 0;
    private final int STATUS_CONNECT = 1;
    private final int STATUS_CHECK = 2;
    private final int STATUS_OUT = 3;
    private int Passcode_Status = STATUS_INIT;
    private ProgressDialog progressDialog = null;
    private int loopcnt = 0;
    private Handler TimerLoop = new Handler();
    /**
     * The runnable re-posts itself every 500 ms and keeps running until CloseTimerLoop removes it
     * in onDestroy. loopcnt only counts ticks for the log.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            loopcnt++;
            Log.d (TAG, "loop = " + loopcnt);
            Run_Passcode();
            TimerLoop.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d (TAG, "onCreate");
        setContentView(R.layout.activity_pass);
        // InitParameter must run first because it creates str, which toggle callbacks and
        // GetKeyinPass index. InitInterface then starts the poll loop.
        InitParameter() ;
        InitInterface();
        InitTouch();
    }

    //----------------------------------------------------------------------------------------------
    private String[] str;
    public void InitParameter() {
        GoRemoteCheck = false;
        str = new String[5];
        for (int i=0; i<5; i++) {
            str[i] = "0";
        }
        // Sets Pass once from the starting digits, so it has the five-field form even before
        // CheckPass runs.
        Variable.BLESQL.Pass = GetKeyinPass();
    }
    public void InitInterface() {
        LayoutScanner(findViewById(R.id.PasscodeFL));
        // A zero delay queues the first tick on the main thread, so it runs only after onCreate
        // returns.
        TimerLoop.postDelayed(runnable, 0);
    }
    public void InitTouch() {
        Button left_btn, right_btn;
        left_btn = findViewById(R.id.left_btn);
        right_btn = findViewById(R.id.right_btn);
        left_btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                GoToDeviceList();
            }
        });
        right_btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                CheckPass();
            }
        });
        ToggleButton tb1, tb2, tb3, tb4, tb5;
        tb1 = findViewById(R.id.toggle1);
        tb2 = findViewById(R.id.toggle2);
        tb3 = findViewById(R.id.toggle3);
        tb4 = findViewById(R.id.toggle4);
        tb5 = findViewById(R.id.toggle5);
        tb1.setOnCheckedChangeListener(toggleClick);
        tb2.setOnCheckedChangeListener(toggleClick);
        tb3.setOnCheckedChangeListener(toggleClick);
        tb4.setOnCheckedChangeListener(toggleClick);
        tb5.setOnCheckedChangeListener(toggleClick);
    }
    //----------------------------------------------------------------------------------------------
    public void GiveNum(int i, boolean status) {
        if(status) { str[i] = "1"; }
        else { str[i] = "0"; }
        for (int k=0; k<5; k++) {
            if (TAG_Eucaly) { Log.d(Tag_eucaly, "str["+k+"] = " + str[k]); }
        }if (TAG_Eucaly) { Log.v(Tag_eucaly, "-----------------------"); }
    }
    /**
     * One listener is shared by all five toggles, and it maps the view id to the digit index.
     */
    private CompoundButton.OnCheckedChangeListener toggleClick = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
            case R.id.toggle1: GiveNum(0, isChecked); break;
                case R.id.toggle2: GiveNum(1, isChecked); break;
                case R.id.toggle3: GiveNum(2, isChecked); break;
                case R.id.toggle4: GiveNum(3, isChecked); break;
                case R.id.toggle5: GiveNum(4, isChecked); break;
            }
        }
    };
    /**
     * Always gives five fields with four commas. For example, toggles 1 and 4 on gives
     * "1,0,0,1,0".
     */
    private String GetKeyinPass() {
        String pass = str[0];
        for (int k=1; k<5; k++) {
            pass = pass + "," + str[k];
        }
        Log.d(TAG, "sam->pass updated");
        return pass;
    }
    /**
     * Taps are ignored while a connection is pending. Pass is read from the toggles only at this
     * moment, so later toggle changes take effect on the next press. From STATUS_OUT a press
     * starts a fresh attempt.
     */
    public void CheckPass() {
        if(Passcode_Status == STATUS_CONNECT) { return; }
        Variable.BLESQL.Pass = GetKeyinPass();
        ConnectBLE();
        Passcode_Status = STATUS_CONNECT;
    }

    private void ConnectBLE() {
        // PINStatus is cleared to 0 so that CheckPINStatus waits for this attempt's answer instead
        // of acting on an earlier one.
        IMClass.PINStatus = 0;
        IMClass.DoConnection(this, IMClass.CONNECT_BT40);
        ShowProcessDialog(0);
    }

    private void ShowProcessDialog(int mode) {
        String szTitle = "";
        String szMsg = "";
        switch(mode) {
            case 0:
                szTitle = getResources().getString(R.string.bt_connectint_title);
                szMsg = getResources().getString(R.string.bt_connectint_msg);
                break;
        }
        // Any dialog still showing is cancelled before the field is replaced, so no shown dialog
        // is left without a reference. Any mode other than 0 shows an empty title and message.
        if(progressDialog!=null && progressDialog.isShowing()) { progressDialog.cancel(); }
        progressDialog = ProgressDialog.show(this, szTitle, szMsg, true);
        progressDialog.setCancelable(false);
    }

    private void Run_Passcode() {
        // The inherited disconnect check runs on every tick whatever the state. When it reports
        // true, any open connecting dialog is closed.
        if (CheckBTdisconnect() == true) {
            if(progressDialog!=null && progressDialog.isShowing()) { progressDialog.cancel(); }
        }
        Log.d (TAG, "sam->Passcode_Status=" + Passcode_Status);
        switch (Passcode_Status) {
            case STATUS_CONNECT: CheckBTConnect(); break;
            case STATUS_CHECK: CheckPINStatus(); break;
            default: break;
        }
    }

    /**
     * 0 means no answer yet, so the state is kept. Any other value moves to STATUS_OUT first, so
     * the answer is handled on one tick only. 1 saves and navigates, 2 only logs, and other values
     * end with nothing done.
     */
    private void CheckPINStatus() {
        if(IMClass.PINStatus == 0) {
            return;
        } else {
            Passcode_Status = STATUS_OUT;
            switch (IMClass.PINStatus) {
                case 1 :
                    Log.d (TAG, "PIN correct");
                    Variable.BLESQL.SaveData(Variable.BLESQL.UUID);
                    GoToRename();
                    IMClass.BTDelay = 20;
                    break;
                case 2 :
                    Log.d (TAG, "PIN error");
                    Log.d (TAG, "IMClass.connectStatus="+IMClass.connectStatus);
                    break;
            }
        }
    }

    private void CheckBTConnect() {
        // Stays in STATUS_CONNECT until connectStatus is DEVICE_CONNECTED. progressDialog is
        // non-null here because CheckPass shows it before entering STATUS_CONNECT.
        if (IMClass.connectStatus != IMClass.DEVICE_CONNECTED) { return; }
        progressDialog.cancel();
        Passcode_Status = STATUS_CHECK;
    }

    //----------------------------------------------------------------------------------------------
    public void GoToDeviceList() { Variable.LastPage = Variable.Page.PasscodeActivity; JumpPage(this, DeviceListActivity.class); }
    public void GoToRemoteControl() { Variable.LastPage = Variable.Page.PasscodeActivity; JumpPage(this, RemoteControlActivity.class); }
    public void GoToRename() { Variable.LastPage = Variable.Page.PasscodeActivity; JumpPage(this, RenameActivity.class); }
    /**
     * Exitflag lets only the first navigation through for each instance. This screen finishes
     * itself after starting the next one.
     */
    public void JumpPage(Context now, Class<?> goPage) {
        if (Exitflag) {
            return;
        } else {
            Exitflag = true;
        }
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
        // The service is unbound and the loop removed here, so no tick runs Run_Passcode against a
        // destroyed screen.
        IMClass.UnBindService(this);
        CloseTimerLoop();
        unbindDrawablesBG(findViewById(R.id.PasscodeFL));
    }
}
