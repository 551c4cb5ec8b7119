/*
 * Lets the user pick a clock time for the auto-on or the auto-off fan timer and turns it into a
 * count of minutes from now. Variable.LastPage selects the timer: RemoteControlActivity means on,
 * and RemoteControlActivity1 means off. onCreate runs InitParameter, InitInterface and InitTouch
 * in that order. The picker listener keeps distance current, and GoToRemoteControl writes it into
 * Variable.BLESQL before returning to RemoteControlActivity. While the screen lives, a Handler
 * loop calls CheckBTdisconnect every 500 ms; onDestroy stops it and unbinds the service bound in
 * InitParameter.
 */
package com.torvetix.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalrito.IM.IMClass;
import com.dalrito.IM.Protocol_TorveTix;
import com.dalrito.Library.MRAActivity;
import com.dalrito.Library.Variable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SelectTimeActivity extends MRAActivity{
	private String TAG = "SelectTimeActivity ===========";
    
    private String Tag_eucaly = "eucaly test.....";
    private boolean TAG_Eucaly = true;

	/**
	 * Minutes from now until the chosen time, kept in 1..1440. It starts at 1440, which
	 * GoToRemoteControl turns into 1, so pressing Set without touching the picker stores 1 minute.
	 */
	private int distance = 24*60;
	/**
	 * Working copies of the repeat switch for each timer; only Set writes them back to
	 * Variable.BLESQL.
	 */
	private boolean Timer_Now_On_Repeat = false ;
	private boolean Timer_Now_Off_Repeat = false ;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_select_time);
        InitParameter();
        InitInterface();
        InitTouch();
    }
    
    /**
     * Only the flag for the timer being edited is loaded; if LastPage is neither remote page, both
     * copies stay false.
     */
    public void InitParameter (){
    	if(Variable.LastPage == Variable.Page.RemoteControlActivity)
    		Timer_Now_On_Repeat = Variable.BLESQL.Timer_Now_On_Repeat ;
    	else if(Variable.LastPage == Variable.Page.RemoteControlActivity1)
    		Timer_Now_Off_Repeat = Variable.BLESQL.Timer_Now_Off_Repeat ;
    	IMClass.BindService(this);
    }

    /**
     * Titles and texts follow LastPage, and the repeat panel shows only when the matching
     * Timer_Info_*_Repeat flag is true.
     */
    public void InitInterface()
    {
        TextView title_tv = findViewById(R.id.title_tv1);
        TextView time_ti  = findViewById(R.id.time_title);
        TextView time_tx  = findViewById(R.id.time_info);
    	FrameLayout RepeatFL = findViewById(R.id.RepeatFL);
        if(Variable.LastPage == Variable.Page.RemoteControlActivity){	
        	title_tv.setText(R.string.autoon_titile);
        	time_ti.setText(R.string.autoon);
        	time_tx.setText(R.string.autoon_info);
    		if(Variable.BLESQL.Timer_Info_On_Repeat){
    			RepeatFL.setVisibility(FrameLayout.VISIBLE);
    		}else{
    			RepeatFL.setVisibility(FrameLayout.GONE);
    		}
        }else if(Variable.LastPage == Variable.Page.RemoteControlActivity1){
        	title_tv.setText(R.string.autooff_titile);
        	time_ti.setText(R.string.autooff);
        	time_tx.setText(R.string.autooff_info);
    		if(Variable.BLESQL.Timer_Info_Off_Repeat){
    			RepeatFL.setVisibility(FrameLayout.VISIBLE);
    		}else{
    			RepeatFL.setVisibility(FrameLayout.GONE);
    		}
        }
        LayoutScanner(findViewById(R.id.SelectTimeFL));
		// Starts the disconnect check at once; the runnable then reposts itself until
		// CloseTimerLoop removes it.
		TimerLoop.postDelayed(runnable,0);
    }

    public void InitTouch()
    {
        Button left_btn   = findViewById(R.id.left_btn);
        Button set_btn    = findViewById(R.id.set_btn);
        
        left_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				// Leaving without Set keeps the stored timer time.
				Variable.LastPage = Variable.Page.SelectTimeActivity;
                GoToRemoteControl();
			}
		});
        
        set_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				// LastPage is still the remote page here, so GoToRemoteControl stores distance.
				// Sending afterwards means Send_TimeCommand runs with the new repeat flag and time
				// already in Variable.BLESQL.
				if(Variable.LastPage == Variable.Page.RemoteControlActivity)
					Variable.BLESQL.Timer_Now_On_Repeat = Timer_Now_On_Repeat;
				else if(Variable.LastPage == Variable.Page.RemoteControlActivity1)
					Variable.BLESQL.Timer_Now_Off_Repeat = Timer_Now_Off_Repeat;
                GoToRemoteControl();
        		Protocol_TorveTix.Send_TimeCommand();
			}
		});
        Switch select_sw = findViewById(R.id.select_sw);
		// The stored flag is applied before the listener is attached, so this initial setChecked
		// does not touch the working copies.
		if(Variable.LastPage == Variable.Page.RemoteControlActivity)
			 select_sw.setChecked(Variable.BLESQL.Timer_Now_On_Repeat);
		else if(Variable.LastPage == Variable.Page.RemoteControlActivity1)
			select_sw.setChecked(Variable.BLESQL.Timer_Now_Off_Repeat);

		select_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(Variable.LastPage == Variable.Page.RemoteControlActivity)
					Timer_Now_On_Repeat = isChecked;
				else if(Variable.LastPage == Variable.Page.RemoteControlActivity1)
					Timer_Now_Off_Repeat = isChecked;
			}
		});
        
		TimePicker time = findViewById(R.id.select_tp);
		time.setIs24HourView(DateFormat.is24HourFormat(SelectTimeActivity.this));
		Calendar cal = Calendar.getInstance();
		// Preselects the minute one minute ahead of now. This happens before the listener exists,
		// so distance keeps its 1440 start value until the user changes the picker.
		cal.setTimeInMillis(System.currentTimeMillis()+1*60*1000);
		time.setCurrentMinute(cal.get(Calendar.MINUTE));
		time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener (){

			@Override
			public void onTimeChanged(TimePicker Time, int hour, int minute) {
				distance = 0;
				
				// Current time as minutes since midnight, read from an HH:mm string so it matches
				// the picker's 24-hour hour and minute.
				String[] temp = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis())).split(":");
				int nowTotalMin = Integer.valueOf(temp[0])*60+Integer.valueOf(temp[1]);				
				if (TAG_Eucaly)
					Log.d(Tag_eucaly, "1205 nowTotalMin = " + nowTotalMin);
				int setTotalMin = hour*60 + minute;
				if (TAG_Eucaly)
					Log.d(Tag_eucaly, "1205 setTotalMin = " + setTotalMin);
				// A target at or before now means tomorrow. For example, with now 23:50 (1430) and
				// a pick of 00:10 (10), 10 - 1430 = -1420, and adding 1440 gives 20. Picking the
				// current minute gives 0, which becomes 1440.
				distance = setTotalMin - nowTotalMin;
				if(distance <= 0)
					distance +=24*60;
				if (TAG_Eucaly)
					Log.d(Tag_eucaly, "distance = " + distance);
			}
		});
    }

    /**
     * Reads Timer_Now_On_Repeat whichever timer is being edited.
     */
    public void ShowRepeatFL(){

    	FrameLayout RepeatFL = findViewById(R.id.RepeatFL);
		if(Variable.BLESQL.Timer_Now_On_Repeat){
			RepeatFL.setVisibility(FrameLayout.VISIBLE);
		}else{
			RepeatFL.setVisibility(FrameLayout.GONE);
		}
    }

    /**
     * Stores distance into the timer time. The back arrow and the Back key set LastPage to
     * SelectTimeActivity first, so leaving without Set stores nothing.
     */
    public void GoToRemoteControl()
    {
		if(Variable.LastPage == Variable.Page.RemoteControlActivity){
			// 1440 means the target equals now or the picker was never moved; it is stored as 1
			// minute instead.
			if(distance == 24*60)
				distance = 1;
			Variable.BLESQL.Timer_Now_On_Time = distance;
		}else if(Variable.LastPage == Variable.Page.RemoteControlActivity1){
			if(distance == 24*60)
				distance = 1;
			Variable.BLESQL.Timer_Now_Off_Time = distance;
		}
        // Set only after the branches above have read it.
        Variable.LastPage = Variable.Page.SelectTimeActivity;
        if (TAG_Eucaly)
        	Log.d (Tag_eucaly, "On_Time = " + Variable.BLESQL.Timer_Now_On_Time + ", Off_Time = " + Variable.BLESQL.Timer_Now_Off_Time);
        JumpPage(SelectTimeActivity.this, RemoteControlActivity.class);
    }

    /**
     * Starts the target with a fade, then finishes cur; cur must be an MRAActivity, or the cast
     * throws ClassCastException.
     */
    public void JumpPage(Context cur, Class<?> cla)
    {
        Intent intent = new Intent();
        intent.setClass(cur, cla);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        ((MRAActivity) cur).finish();
    }
    
    public void CloseTimerLoop(){
    	TimerLoop.removeCallbacks(runnable);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        IMClass.UnBindService(this);
        CloseTimerLoop();
        Log.d(TAG, "onDestroy");
        unbindDrawablesBG(findViewById(R.id.SelectTimeFL));
    }

    /**
     * Returns through GoToRemoteControl with storing suppressed, then still passes the key on to
     * the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            Log.d(TAG, "onKeyDown");
            Variable.LastPage = Variable.Page.SelectTimeActivity;
            GoToRemoteControl();
        }
        return super.onKeyDown(keyCode, event);
    }
    
	/**
	 * Created with the activity, so its posts run on the looper of the thread that built the
	 * activity.
	 */
	private Handler TimerLoop = new Handler();
	private Runnable runnable = new Runnable()
	{
		public void run()
		{
			Log.d(TAG, "runnable=");
			CheckBTdisconnect();	

			// Reposting from inside run is what makes this a 500 ms loop; removeCallbacks in
			// CloseTimerLoop is the only stop.
			TimerLoop.postDelayed(runnable,500);
		}
	};
    
}
