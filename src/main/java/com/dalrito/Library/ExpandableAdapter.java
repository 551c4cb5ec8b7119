/*
 * Draws the remote-control rows from Variable.BLESQL and turns row input into commands. Each
 * control writes its new value into that fan record and then calls the matching Protocol_TorveTix
 * send. The constructor starts a 500 ms loop that keeps the groups expanded and redraws them, and
 * the loop runs until CloseTimerLoop is called. Rows are recycled, so each draw resets its
 * ViewTag, sets the values with no listeners attached, and only then attaches the listeners for
 * that position. A reverse press starts a separate static countdown that keeps the reverse button
 * disabled.
 */
package com.dalrito.Library;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dalrito.IM.IMClass;
import com.dalrito.IM.Protocol_TorveTix;
import com.dalrito.SQL.BLEClass;
import com.torvetix.remote.R;
import com.torvetix.remote.RemoteControlActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of the remote control, all groups expanded: 0 fan on/off, 1 speed (children: speed,
 * natural wind), 2 reverse, 3 up light (child: dimmer), 4 down light (child: dimmer), 5 timer
 * title, 6 auto on (child: time left and Set), 7 auto off (the same). A row the fan's info says it
 * lacks is hidden. A 500 ms loop redraws the rows from Variable.BLESQL.
 */
public class ExpandableAdapter extends BaseExpandableListAdapter {
	/**
	 * Ticks of the NR loop left while the fan turns round after a reverse press; -1 means idle.
	 * Static, so the count goes on while the fan info page is shown.
	 */
	public static int NR_Counter = -1;
	/**
	 * The countdown is 10 ticks of 500 ms. Reverse sets 10, the tenth tick brings it to 0 at about
	 * 5 s, and the eleventh sets -1 at about 5.5 s; the button comes back on the next redraw.
	 */
	private static final int NR_TICKS = 10;
	private static final int NR_TICK_MS = 500;
	/**
	 * Static and created with the class, so every adapter shares one countdown.
	 */
	private static Handler TimerLoopNR = new Handler();
	private static Runnable runnableNR = new Runnable() {
		public void run() {
			// Each tick with time left reschedules itself. At 0 the chain ends and the counter
			// goes idle.
			if (NR_Counter > 0) {
				NR_Counter--;
				TimerLoopNR.postDelayed(runnableNR, NR_TICK_MS);
			} else {
				NR_Counter = -1;
			}
		}
	};

	private RemoteControlActivity remotecontrolactivity;
	private ExpandableListView exListView;
	private ArrayList<Map<String, String>> groupData;
	/**
	 * Child counts come from these lists, but row content does not. getChildView sends any group
	 * other than 1, 3 and 4 to the timer branch, so the lists for groups 0, 2 and 5 must be empty.
	 */
	private ArrayList<List<Map<String, String>>> childData;
	private LayoutInflater myinflater;
	/** The bar being dragged; the rows are not redrawn meanwhile. */
	private SeekBar tracking = null;

	/**
	 * Bound to the looper of the thread that builds the adapter.
	 */
	private Handler TimerLoop = new Handler();
	/**
	 * Its first run comes after the activity has set the adapter, so the groups can be expanded
	 * there. Rows are not redrawn while a command waits for the fan's answer (UpdateFlag), so a
	 * status read before the command does not flip them back.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			for (int i = 0; i < getGroupCount(); i++) {
				// Expanding on every tick also opens groups added later, and the group click
				// listener stops the user from closing them.
				if (!exListView.isGroupExpanded(i)) exListView.expandGroup(i);
			}
			// A skipped redraw is only delayed, because the next tick tries again.
			if (IMClass.UpdateFlag == 0 && tracking == null) notifyDataSetChanged();
			// Reposts itself with no end. CloseTimerLoop is the only stop, and until it is called
			// the handler keeps this adapter and its activity alive.
			TimerLoop.postDelayed(this, 500);
		}
	};

	public ExpandableAdapter(RemoteControlActivity remotecontrolactivity, ExpandableListView exListView,
			ArrayList<Map<String, String>> groupData, ArrayList<List<Map<String, String>>> childData) {
		this.remotecontrolactivity = remotecontrolactivity;
		this.exListView = exListView;
		this.groupData = groupData;
		this.childData = childData;
		this.myinflater = LayoutInflater.from(remotecontrolactivity);
		exListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true; // groups stay expanded
			}
		});
		TimerLoop.postDelayed(runnable, 0);
	}

	public void CloseTimerLoop() {
		TimerLoop.removeCallbacks(runnable);
	}

	public void CloseTimerLoopNR() {
		TimerLoopNR.removeCallbacks(runnableNR);
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, and false tells the list not to rely on them across changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = myinflater.inflate(R.layout.remote_group, null);
			// Group rows have no seek bar. findViewById with View.NO_ID returns null, so sb stays
			// null, which Reset allows for.
			convertView.setTag(new ViewTag(convertView, R.id.group_box, R.id.group_tv, View.NO_ID, R.id.group_sw, R.id.group_btn));
			// Runs only when a row is first inflated, so a recycled row is not scanned twice.
			MRAActivity.LayoutScanner(convertView);
		}
		ViewTag viewTag = (ViewTag) convertView.getTag();
		BLEClass fan = Variable.BLESQL;
		boolean shown = true;
		viewTag.Reset();
		switch (groupPosition) {
			case 0:
				viewTag.tv.setText(R.string.fan_power);
				// Speed 0 means off, and any other speed shows the switch on.
				viewTag.ShowSwitch(fan.Fan_Now_Power != 0);
				break;
			case 1:
				viewTag.tv.setText(R.string.fan_speed);
				break;
			case 2:
				shown = fan.Fan_Info_Reverse;
				viewTag.tv.setText(R.string.fan_reverse);
				viewTag.btn.setVisibility(View.VISIBLE);
				// Enabled only while the countdown is idle at -1.
				viewTag.btn.setEnabled(NR_Counter == -1);
				break;
			case 3:
				shown = fan.Light_Info_Up_Exist;
				viewTag.tv.setText(R.string.light_up);
				viewTag.ShowSwitch(fan.Light_Now_Up_Power);
				break;
			case 4:
				shown = fan.Light_Info_Down_Exist;
				viewTag.tv.setText(R.string.light_down);
				viewTag.ShowSwitch(fan.Light_Now_Down_Power);
				break;
			case 5:
				// The timer title stays visible if either timer exists.
				shown = fan.Timer_Info_On_Exist || fan.Timer_Info_Off_Exist;
				viewTag.tv.setText(R.string.timer);
				break;
			case 6:
				shown = fan.Timer_Info_On_Exist;
				viewTag.tv.setText(R.string.autoon);
				viewTag.ShowSwitch(fan.Timer_Now_On_Time != 0);
				break;
			case 7:
				shown = fan.Timer_Info_Off_Exist;
				viewTag.tv.setText(R.string.autooff);
				viewTag.ShowSwitch(fan.Timer_Now_Off_Time != 0);
				break;
		}
		// Hiding the box instead of dropping the group keeps the positions fixed, and the switch
		// handling depends on those positions.
		viewTag.box.setVisibility(shown ? View.VISIBLE : View.GONE);
		// Attached after the values are set, so drawing a row never sends a command.
		viewTag.sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GroupSwitch(groupPosition, isChecked);
			}
		});
		viewTag.btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Reverse();
				// Disabled at once so a second tap before the next redraw cannot reverse again.
				// Later redraws keep it off through NR_Counter.
				v.setEnabled(false);
			}
		});
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = myinflater.inflate(R.layout.remote_child, null);
			convertView.setTag(new ViewTag(convertView, R.id.child_box, R.id.child_tv, R.id.child_sb, R.id.child_sw, R.id.child_btn));
			MRAActivity.LayoutScanner(convertView);
		}
		ViewTag viewTag = (ViewTag) convertView.getTag();
		BLEClass fan = Variable.BLESQL;
		boolean shown = true;
		viewTag.Reset();
		if (groupPosition == 1 && childPosition == 0) {
			viewTag.tv.setText(remotecontrolactivity.getString(R.string.fan_speed_level, fan.Fan_Now_Power));
			// The bar is 0-based: with Fan_Info_Power 6 and speed 3 it gets max 5 and progress 2,
			// and SeekBarSet adds the 1 back. The bar is locked while natural wind runs.
			viewTag.ShowSeekBar(fan.Fan_Info_Power - 1, fan.Fan_Now_Power - 1);
			viewTag.sb.setEnabled(!fan.Fan_Now_Natural);
		} else if (groupPosition == 1) {
			shown = fan.Fan_Info_Natural;
			viewTag.tv.setText(R.string.natural_wind);
			viewTag.ShowSwitch(fan.Fan_Now_Natural);
		} else if (groupPosition == 3) {
			shown = fan.Light_Info_Up_Exist && fan.Light_Info_Up_Dimmer;
			viewTag.tv.setText(remotecontrolactivity.getString(R.string.dimmer_level, fan.Light_Now_Up_Dimmer));
			// The up dimmer maps straight onto 0..100.
			viewTag.ShowSeekBar(100, fan.Light_Now_Up_Dimmer);
		} else if (groupPosition == 4) {
			shown = fan.Light_Info_Down_Exist && fan.Light_Info_Down_Dimmer;
			viewTag.tv.setText(remotecontrolactivity.getString(R.string.dimmer_level, fan.Light_Now_Down_Dimmer));
			// The down dimmer runs 20..100 and is shifted by 20: level 50 shows as progress 30 of
			// 80, and SeekBarSet adds the 20 back.
			viewTag.ShowSeekBar(80, fan.Light_Now_Down_Dimmer - 20);
		} else {
			// Any group that reaches this branch other than 6 is treated as auto off.
			boolean on = groupPosition == 6;
			shown = on ? fan.Timer_Info_On_Exist : fan.Timer_Info_Off_Exist;
			int minutes = on ? fan.Timer_Now_On_Time : fan.Timer_Now_Off_Time;
			// The time is split into hours and minutes: 135 shows as 2 and 15.
			viewTag.tv.setText(remotecontrolactivity.getString(R.string.timer_left, minutes / 60, minutes % 60));
			viewTag.btn.setVisibility(View.VISIBLE);
		}
		viewTag.box.setVisibility(shown ? View.VISIBLE : View.GONE);
		viewTag.sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the natural wind child shows a switch, so this listener always stands for
				// natural wind.
				Variable.BLESQL.Fan_Now_Natural = isChecked;
				Protocol_TorveTix.Send_FanCommand();
			}
		});
		viewTag.sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Redraws stop while tracking is set. The pause flags are set only for the two
				// dimmers and are cleared in SeekBarSet.
				tracking = seekBar;
				if (groupPosition == 3) Variable.UPLightPause = 1;
				if (groupPosition == 4) Variable.DownLightPause = 1;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The value is sent once, on release, and not while dragging.
				SeekBarSet(groupPosition, seekBar.getProgress());
				tracking = null;
			}
		});
		viewTag.btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoToSelectTime(groupPosition);
			}
		});
		return convertView;
	}

	/**
	 * Each case writes the change into Variable.BLESQL before its send call. Groups without a
	 * switch match no case and do nothing.
	 */
	private void GroupSwitch(int groupPosition, boolean isChecked) {
		BLEClass fan = Variable.BLESQL;
		switch (groupPosition) {
			case 0:
				// On restores the last speed the fan ran at, or speed 1 if there is none yet.
				fan.Fan_Now_Power = isChecked ? Math.max(fan.Fan_Save_Power, 1) : 0;
				Protocol_TorveTix.Send_FanCommand();
				break;
			case 3:
				fan.Light_Now_Up_Power = isChecked;
				Protocol_TorveTix.Send_LightCommand();
				break;
			case 4:
				fan.Light_Now_Down_Power = isChecked;
				Protocol_TorveTix.Send_LightCommand();
				break;
			case 6:
			case 7:
				// Off clears the timer; on asks for its time, as Set does.
				if (isChecked) {
					GoToSelectTime(groupPosition);
				} else {
					if (groupPosition == 6) fan.Timer_Now_On_Time = 0;
					else fan.Timer_Now_Off_Time = 0;
					Protocol_TorveTix.Send_TimeCommand();
				}
				break;
		}
	}

	/** Flips the turning direction and keeps reverse disabled while the fan turns round. */
	private void Reverse() {
		Variable.BLESQL.Fan_Now_Reverse = !Variable.BLESQL.Fan_Now_Reverse;
		Protocol_TorveTix.Send_FanCommand();
		NR_Counter = NR_TICKS;
		// Removing the pending tick first keeps a single chain, since two chains would count down
		// twice as fast.
		TimerLoopNR.removeCallbacks(runnableNR);
		TimerLoopNR.postDelayed(runnableNR, NR_TICK_MS);
	}

	private void SeekBarSet(int groupPosition, int progress) {
		BLEClass fan = Variable.BLESQL;
		switch (groupPosition) {
			case 1:
				// Progress 0 stands for speed 1.
				fan.Fan_Now_Power = progress + 1;
				Protocol_TorveTix.Send_FanCommand();
				break;
			case 3:
				fan.Light_Now_Up_Dimmer = progress;
				Protocol_TorveTix.Send_LightCommand();
				// The pause is cleared only after the command has been sent.
				Variable.UPLightPause = 0;
				break;
			case 4:
				fan.Light_Now_Down_Dimmer = progress + 20;
				Protocol_TorveTix.Send_LightCommand();
				Variable.DownLightPause = 0;
				break;
		}
	}

	private void GoToSelectTime(int groupPosition) {
		// Group 6 records Page.RemoteControlActivity and any other group records
		// Page.RemoteControlActivity1, so the two timers can be told apart.
		Variable.LastPage = groupPosition == 6 ? Variable.Page.RemoteControlActivity
				: Variable.Page.RemoteControlActivity1;
		remotecontrolactivity.GoToSelectTime();
	}

	/**
	 * Holds the row's views, found once and kept as the row tag.
	 */
	public class ViewTag {
		FrameLayout box;
		TextView tv;
		SeekBar sb;
		Switch sw;
		Button btn;

		/**
		 * An id of View.NO_ID leaves that field null.
		 */
		public ViewTag(View row, int box, int tv, int sb, int sw, int btn) {
			this.box = row.findViewById(box);
			this.tv = row.findViewById(tv);
			this.sb = row.findViewById(sb);
			this.sw = row.findViewById(sw);
			this.btn = row.findViewById(btn);
		}

		/** Hides the controls and drops their listeners, so setting a value calls nothing. */
		void Reset() {
			if (sb != null) {
				sb.setOnSeekBarChangeListener(null);
				sb.setVisibility(View.GONE);
			}
			// The switch and the button are used with no null check, so both layouts must contain
			// them.
			sw.setOnCheckedChangeListener(null);
			sw.setVisibility(View.GONE);
			btn.setVisibility(View.GONE);
		}

		void ShowSwitch(boolean checked) {
			sw.setChecked(checked);
			sw.setVisibility(View.VISIBLE);
		}

		void ShowSeekBar(int max, int progress) {
			// Max is set before progress so the new progress is not clamped to the old max; with
			// an old max of 5, a progress of 30 would become 5.
			sb.setMax(max);
			sb.setProgress(progress);
			sb.setVisibility(View.VISIBLE);
		}
	}
}
