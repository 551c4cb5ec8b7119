/*
 * Main control screen for a connected device. It binds to the IMClass service, shows the stored
 * name and model in the title, and fills an expandable list through ExpandableAdapter with eight
 * groups. A 500 ms loop calls the inherited CheckBTdisconnect on each tick. Buttons lead to fan
 * info, time selection or the device list, all through JumpPage, which is guarded by Exitflag and
 * IMClass.GoToBack. Leaving for the device list also sets IMClass.ExitBtn and disconnects.
 * onDestroy stops this screen's loop and the adapter's loops, then unbinds.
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrito.IM.IMClass;
import com.dalrito.Library.ExpandableAdapter;
import com.dalrito.Library.MRAActivity;
import com.dalrito.Library.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteControlActivity extends MRAActivity {
    private String TAG = "RemoteControlActivity ===========";
    private String Tag_eucaly = "robin test.....";
    private boolean TAG_Eucaly = true;
    private ExpandableAdapter viewAdapter = null;
    private Handler TimerLoop = new Handler();
    private boolean Exitflag = false;
    private int timeloop = 0;
    /**
     * The runnable re-posts itself every 500 ms until CloseTimerLoop removes it. timeloop also
     * gates BackClick.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            timeloop++;
            Log.d (TAG, "runnable=" + timeloop);
            CheckBTdisconnect();
            TimerLoop.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e (TAG, "1217 onCreate");
        setContentView(R.layout.activity_remote_control);
        InitParameter() ;
        InitInterface();
        InitTouch();
    }

    //----------------------------------------------------------------------------------------------
    public void InitParameter() {
        // ExitBtn and GoToBack are static on IMClass and may still hold values left by another
        // screen. They are reset here because a true ExitBtn would stop GoToDeviceList, and a true
        // GoToBack would stop JumpPage.
        Exitflag = false;
        IMClass.ExitBtn = false;
        Log.d (TAG, "1208 onDesIMClass.ExitBtn = false");
        IMClass.GoToBack = false;
        IMClass.BindService(this);
        Variable.firstFlag = true;
    }
    public void InitInterface() {
        Button left = findViewById(R.id.left_btn);
        left.setText("<");
        TextView title_tv1 = findViewById(R.id.title_tv1);
        // The title shows the saved record's Name and Model.
        title_tv1.setText(Variable.BLESQL.Name);
        TextView title_tv2 = findViewById(R.id.title_tv2);
        title_tv2.setText(Variable.BLESQL.Model);
        InitExpandableListView();
        LayoutScanner(findViewById(R.id.RemoteControlFL));
        // The loop starts after the layout is scanned, and its first tick is queued with no delay.
        TimerLoop.postDelayed(runnable, 0);
    }
    public void InitTouch() {
        ImageView title_btn;
        Button left_btn, right_btn;
        title_btn = findViewById(R.id.title_btn);
        left_btn = findViewById(R.id.left_btn);
        right_btn = findViewById(R.id.right_btn);
        title_btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                GoToFanInfo();
            }
        });
        left_btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                GoToDeviceList();
            }
        });
        right_btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                GoToSelectTime();
            }
        });
    }
    ////----------------------------------------------------------- Expandable  List
    public void InitExpandableListView() {
        ExpandableListView exListView;
        exListView = findViewById(R.id.remote_exlv);
        exListView.setGroupIndicator(null); // 隱藏Group指標
        exListView.setDivider(null); // 隱藏Group之間的清單線
        ArrayList<Map<String, String>> G = new ArrayList<Map<String, String>>();
        ///--------------------------------------------------------------------
        for (int i = 0; i < 8; i++) {
            Map<String, String> map = new HashMap<String, String>();
            G.add(map);
        }
        ///--------------------------------------------------------------------

        ArrayList<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
        ArrayList<Map<String, String>> m1 = new ArrayList<Map<String, String>>();
        List<Map<String, String>> m2 = new ArrayList<Map<String, String>>();
        Map<String, String> map2 = new HashMap<String, String>();
        Map<String, String> map3 = new HashMap<String, String>();
        m2.add(map2);
        m2.add(map3);
        ArrayList<Map<String, String>> m3 = new ArrayList<Map<String, String>>();
        List<Map<String, String>> m4 = new ArrayList<Map<String, String>>();
        Map<String, String> map4 = new HashMap<String, String>();
        m4.add(map4);
        List<Map<String, String>> m5 = new ArrayList<Map<String, String>>();
        Map<String, String> map5 = new HashMap<String, String>();
        m5.add(map5);
        ArrayList<Map<String, String>> m6 = new ArrayList<Map<String, String>>();
        List<Map<String, String>> m7 = new ArrayList<Map<String, String>>();
        Map<String, String> map7 = new HashMap<String, String>();
        m7.add(map7);
        List<Map<String, String>> m8 = new ArrayList<Map<String, String>>();
        Map<String, String> map8 = new HashMap<String, String>();
        m8.add(map8);
        // The order of these adds sets the group index. For example, m2 is group 1 with two
        // children.
        childData.add(m1);
        childData.add(m2);
        childData.add(m3);
        childData.add(m4);
        childData.add(m5);
        childData.add(m6);
        childData.add(m7);
        childData.add(m8);
        viewAdapter = new ExpandableAdapter(this, exListView, G, childData);
        exListView.setAdapter(viewAdapter);
    }
    //----------------------------------------------------------------------------------------------
    public void GoToFanInfo() {
        Variable.NowPage = Variable.Page.FanInfoActivity;
        Variable.LastPage = Variable.Page.RemoteControlActivity;
        JumpPage(this, FanInfoActivity.class);
    }
    public void BackClick(View view) {
        // Taps are ignored until the second tick, when timeloop reaches 2. The first tick runs at
        // once and the second about 500 ms later.
        if(timeloop < 2) { return; }
        Log.d (TAG, "1217 BackClick");
        GoToDeviceList();
    }
    public void GoToDeviceList() {
        // ExitBtn flips from false to true here, so the disconnect and jump happen once even if
        // the Back key, the left button and BackClick all fire.
        if(Exitflag) { Log.d (TAG, "1217 Exitflag="+Exitflag); return; }
        if(IMClass.ExitBtn == false) {
            ImageView icon_btn;
            icon_btn = findViewById(R.id.imageView1);
            icon_btn.setImageResource(R.drawable.sym_def_app_icon_a);
            Log.d (TAG, "1217 IMClass.ExitBtn = true");
            IMClass.ExitBtn = true;
            Variable.NowPage = Variable.Page.DeviceListActivity;
            Variable.LastPage = Variable.Page.RemoteControlActivity;
            // The device is disconnected before the jump, and NowPage is set first so that
            // onDestroy knows to stop both adapter loops.
            IMClass.DoDisConnection(this);
            JumpPage(this, DeviceListActivity.class);
        }
    }
    public void GoToSelectTime() { JumpPage(this, SelectTimeActivity.class); }
    /**
     * A true GoToBack blocks every navigation from this screen. Exitflag is set only after both
     * checks pass, so a blocked call leaves later calls free.
     */
    public void JumpPage(Context now, Class<?> goPage) {
        if(Exitflag) { return; }
        if(IMClass.GoToBack) { return; }
        Exitflag = true;

        Intent ret = new Intent();
        ret.setClass(now, goPage);
        startActivity(ret);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        ((MRAActivity) now).finish();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e (TAG, "1217 onDestroy");
        CloseTimerLoop();
        IMClass.UnBindService(this);
        // On the way to the device list the adapter's CloseTimerLoopNR is also called; otherwise
        // only CloseTimerLoop runs. viewAdapter must still be set here, and it is cleared
        // afterward.
        if(Variable.NowPage == Variable.Page.DeviceListActivity) {
            Log.d (TAG, "1219 CloseTimerLoop");
            viewAdapter.CloseTimerLoopNR();
            viewAdapter.CloseTimerLoop();
        } else {
            viewAdapter.CloseTimerLoop();
        }
        viewAdapter = null;
        unbindDrawablesBG(findViewById(R.id.RemoteControlFL));
    }
    public void CloseTimerLoop() { TimerLoop.removeCallbacks(runnable); }
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // After GoToDeviceList the event is still passed to super, so the default Back handling
        // also runs.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d (TAG, "onKeyDown");
            GoToDeviceList();
        }
        return super.onKeyDown(keyCode, event);
    }
}
