/*
 * Shows the current fan's stored model, name and version, and sets five toggles from the
 * comma-separated fields of Variable.BLESQL.Pass. It binds the IMClass service on create and
 * unbinds it on destroy, and a 500 ms self-reposting loop calls CheckBTdisconnect while the screen
 * is open. The left button, BackClick and the back key all lead to RemoteControlActivity. The
 * toggles are only set from stored data; no change listeners are attached to them here.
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
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrito.IM.IMClass;
import com.dalrito.Library.MRAActivity;
import com.dalrito.Library.Variable;

public class FanInfoActivity extends MRAActivity {

    //========================Variable start===================================//
    private String passstr;
    private String[] passstrarr;
    private String TAG = "FanInfoActivity ===========";
    private String Tag_eucaly ="eucaly test.....";
    /**
     * True here, so the debug log lines in this class are written.
     */
    private boolean TAG_Eucaly = true;
    //==========================Variable end===================================//
    //========================TimerLoop start===================================//
    private Handler TimerLoop = new Handler();
    /**
     * Reposts itself every 500 ms until CloseTimerLoop runs, and the result of CheckBTdisconnect
     * is not used.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            Log.d(TAG, "runnable=");
            CheckBTdisconnect();
            TimerLoop.postDelayed(runnable, 500); //每隔500ms執行一次
        }
    };
    //========================TimerLoop End===================================//
    //==========================Activity start===================================//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_fan_info);
        // The service is bound before the views are filled and the loop starts.
        InitParameter();
        InitInterface();
        InitTouch();

    }

    //==========================Activity end===================================//
    //========================Class start===================================//
    public void InitParameter() {
        //BIND
        IMClass.BindService(FanInfoActivity.this);//Service
    }

    public void InitInterface() {
        //HEADER
        Button LeftButton;
        LeftButton = findViewById(R.id.left_btn);
        LeftButton.setText("<");
        TextView text1 = findViewById(R.id.model_tv);
        TextView text2 = findViewById(R.id.rename_tv);
        TextView text3 = findViewById(R.id.version_tv);
        // The text comes from the shared record that the previous screen loaded.
        text1.setText(Variable.BLESQL.Model);
        text2.setText(Variable.BLESQL.Name);
        text3.setText(Variable.BLESQL.Ver);

        LayoutScanner(findViewById(R.id.FanInfoFL));//dynamics hight weight 動態高寬
        TimerLoop.postDelayed(runnable, 0);//timer loop

    }

    public void InitTouch() {

        Button LeftButton;
        LeftButton = findViewById(R.id.left_btn);
        LeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(TAG_Eucaly){Log.d(Tag_eucaly, "left btn click." );}
                GoToRemoteControl();
            }
        });

        ToggleButton sw1 = findViewById(R.id.toggle1);
        ToggleButton sw2 = findViewById(R.id.toggle2);
        ToggleButton sw3 = findViewById(R.id.toggle3);
        ToggleButton sw4 = findViewById(R.id.toggle4);
        ToggleButton sw5 = findViewById(R.id.toggle5);

        // Indices 0 to 4 map to the Pass fields in order; for example, "1,0,0,1,0" turns on
        // toggles 1 and 4 and turns off the rest.
        ToggleButtonControl( sw1 , 0 );
        ToggleButtonControl( sw2 , 1 );
        ToggleButtonControl( sw3 , 2 );
        ToggleButtonControl( sw4 , 3 );
        ToggleButtonControl( sw5 , 4 );

    }

    public void ToggleButtonControl( ToggleButton sw, int item ){
        // Pass needs at least item+1 fields. A field of "0" unchecks the toggle, "1" checks it,
        // and any other value leaves it unchanged.
        String PIN[] = ( Variable.BLESQL.Pass).split(",");

        if( TAG_Eucaly ){ Log.d( Tag_eucaly, "Variable.BLESQL.Pass = "+Variable.BLESQL.Pass);}
        if( PIN[item].equals("0") )
        {
            sw.setChecked(false);
        }
        else if( PIN[item].equals("1") )
        {
            sw.setChecked(true);
        }

        if( TAG_Eucaly ){ Log.v( Tag_eucaly,  "-----------------------");}
    }
    /**
     * Uses the same rule as ToggleButtonControl, applied to a Switch.
     */
    public void SwitchControl( Switch sw, int item ){
        String PIN[] = ( Variable.BLESQL.Pass).split(",");

        if( TAG_Eucaly ){ Log.d( Tag_eucaly, "Variable.BLESQL.Pass = "+Variable.BLESQL.Pass);}
        if( PIN[item].equals("0") )
        {
            sw.setChecked(false);
        }
        else if( PIN[item].equals("1") )
        {
            sw.setChecked(true);
        }

        if( TAG_Eucaly ){ Log.v( Tag_eucaly,  "-----------------------");}
    }


    /**
     * Takes a View so it can serve as a click handler; it swaps the image and then leaves the
     * screen.
     */
    public void BackClick(View view) {
        ImageView image = findViewById(R.id.imageView1);
        image.setImageResource(R.drawable.sym_def_app_icon_a);

        GoToRemoteControl();
    }

    //=====================================Class end=============================
    //GOTO

    public void GoToRemoteControl() {
        Variable.LastPage = Variable.Page.FanInfoActivity;
        if(TAG_Eucaly){Log.d(Tag_eucaly, "GoToRemoteControl.");}
        JumpPage(this, RemoteControlActivity.class);
    }

    /**
     * Has no exit flag, so each call starts the target screen and finishes this one.
     */
    public void JumpPage(Context now, Class<?> Target) {
        Intent intent = new Intent();
        intent.setClass(now, Target);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        ((MRAActivity) now).finish();
    }

    public void CloseTimerLoop() {
        TimerLoop.removeCallbacks(runnable);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the service bound in InitParameter and stops the loop before releasing the
        // background drawables.
        IMClass.UnBindService(FanInfoActivity.this);
        CloseTimerLoop();
        Log.d(TAG, "onDestroy");
        unbindDrawablesBG(findViewById(R.id.FanInfoFL));
    }

    //When user push the back button(Hardware button),"KeyCode"'s value is changed
    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        //When user push the back button
        if (KeyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "onKeyDown");
            // The back key leads to the remote screen rather than closing the app.
            GoToRemoteControl();
        }
        return super.onKeyDown(KeyCode, event);
    }
}
