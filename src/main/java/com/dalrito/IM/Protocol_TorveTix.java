/*
 * Builds fixed-size command frames for a Bluetooth LE device and resends them on a 200 ms timer
 * until the device returns a matching reply, which is then decoded into the shared Variable.BLESQL
 * state. Protocol_List holds four prebuilt frames in slots 0 to 3, and Protocol_Data is a
 * duplicate-free FIFO of slot keys waiting to be sent. The Send_* methods rebuild a slot and queue
 * its key. Each tick, SendProtocol either takes the next key into Send_Data or resends the current
 * frame, while ParserProtocol checks replies against Send_Data and sets ClearSendData so the next
 * tick moves on. Protocol_Create must run before any other call, and Protocol_Destroy stops the
 * timer, after which the public methods return early.
 */
package com.dalrito.IM;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrito.Library.Variable;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Protocol_TorveTix
{
	private final static String TAG = "Protocol_TorveTix";
	/**
	 * Queue keys; SendProtocol parses each as hex and uses it as the index into Protocol_List, so
	 * "0" to "3" select the four slots built in Protocol_Create.
	 */
	private final static String DATA_A0 = "0";
	private final static String DATA_A1 = "1";
	private final static String DATA_A2 = "2";
	private final static String DATA_A3 = "3";
	/**
	 * Protocol_List holds one ready-to-send frame per slot, and Protocol_Data is the ordered queue
	 * of slot keys still to be sent; both are created by Protocol_Create and are null before it.
	 */
	private static ArrayList<String> Protocol_Data, Protocol_List;
	/**
	 * ClearSendData is set by the parser once a reply is accepted and consumed by the next tick;
	 * ReceiverFlag is true only while a reply is being parsed, so a tick that lands during parsing
	 * sends nothing.
	 */
	private static boolean ClearSendData, ReceiverFlag ;
	/**
	 * Tick counters: OldMsg_Counter counts resends of the current frame, and Connecting_Counter
	 * counts ticks spent in the connecting state; Protocol_Counter is only logged.
	 */
	private static int Protocol_Counter,OldMsg_Counter,Connecting_Counter;
	private final static int PROTOCOL_TIME = 200;
	/**
	 * Frame currently in flight as 24 hex characters (11 bytes plus checksum); it is sent on every
	 * tick until a reply clears it, and the parser reads its bytes back to validate replies.
	 */
	private static String Send_Data = null;
	/**
	 * A null timer means the protocol is not running, and every public method except the create
	 * and destroy pair checks it first.
	 */
	private static Timer timer = null;
	
	/**
	 * On a message with what == 1, this handler runs one protocol tick on the handler's thread,
	 * doing the same work as SendMSG.run.
	 */
	private static Handler handl = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				
				Protocol_Counter++;
				Log.d(TAG, String.valueOf(Protocol_Counter));

				SendProtocol();
			}
			super.handleMessage(msg);
		}
	};	

	private static TimerTask task = new TimerTask()
	{
		@Override
		public void run()
		{
			
			Message msg = new Message();
			msg.what = 1;
			handl.sendMessage(msg);
		}
	};

	/**
	 * Resets the counters and UpdateFlag, empties or creates both lists, builds the four slot
	 * frames, starts the timer if it is not already running and queues slot 0 as the first frame
	 * to send.
	 */
	public static synchronized void Protocol_Create()
	{
		Send_Data = null;
		IMClass.UpdateFlag = 0;
		OldMsg_Counter = 0;
		Connecting_Counter = 0;
		Protocol_Counter = 0;
	
		if (Protocol_List == null)
		{
			Protocol_List = new ArrayList<String>();
		}
		else
		{
			Protocol_List.clear();
		}

		if (Protocol_Data == null)
		{
			Protocol_Data = new ArrayList<String>();
		}
		else
		{
			Protocol_Data.clear();
		}

		// Slots are added in order, so their indexes 0 to 3 line up with the keys DATA_A0 to
		// DATA_A3; later set() calls depend on all four existing.
		Protocol_List.add(GetCommandA0());// pin
		Protocol_List.add(GetCommandA1());// Fan
		Protocol_List.add(GetCommandA2()); // Light 
		Protocol_List.add(GetCommandA3());// Timer
		// The timer is created only while none exists, so calling Protocol_Create again resets
		// state without starting a second timer.
		if (timer == null)
		{
			timer = new Timer();
			Protocol_TorveTix m_Protocol_TorveTix = new Protocol_TorveTix();
			// SendMSG is an inner class, so it needs an enclosing instance; it first runs at once
			// and then waits 200 ms after each run.
			timer.schedule(m_Protocol_TorveTix.new SendMSG(), 0, PROTOCOL_TIME);

		}
		Send_Start();
	}

	/**
	 * Queues slot 0 without rebuilding it, so the frame sent is whatever was last built into that
	 * slot.
	 */
	public static synchronized void Send_Start()
	{
		if (timer == null)
			return;
		Log.d(TAG, "Send_Start()");
		Protocol_Data_Add(DATA_A0);
	}

	/**
	 * Rebuilds slot 0 before queuing it, so the header byte picks up the current ConnectFlag and
	 * pass bits.
	 */
	public static synchronized void Send_PIN()
	{
		if (timer == null)
			return;
		Log.d(TAG, "Send_PIN()");
		Protocol_List.set(0, GetCommandA0());
		Protocol_Data_Add(DATA_A0);
	}

	/**
	 * Queues slot 0 as it stands; SendProtocol also calls this when the queue runs dry, so there
	 * is always a key to take.
	 */
	public static synchronized void Send_GetStatus()
	{
		if (timer == null)
			return;
		Log.d(TAG, "Send_GetStatus()");
		Protocol_Data_Add(DATA_A0);
	}

	/**
	 * Clears ConnectFlag and queues slot 0 without rebuilding it, then broadcasts the offline
	 * state.
	 */
	public static synchronized void Send_OffLine()
	{
		if (timer == null)
			return;
		Log.d(TAG, "Send_OffLine()");
		IMClass.ConnectFlag = false;
		Protocol_Data_Add(DATA_A0);
		IMClass.BroadCastOFFLine();		
	}

	/**
	 * Rebuilds slot 1 without setting Control_Fan, so its fan byte is FF unless that flag was
	 * already set; UpdateFlag = 1 marks a command as pending.
	 */
	public static synchronized void Send_SetCommand()
	{		
		if (timer == null)
			return;
		Log.d(TAG, "Send_SetCommand()");
		Protocol_List.set(1, GetCommandA1());
		Protocol_Data_Add(DATA_A1);
		IMClass.UpdateFlag = 1;
	}

	/**
	 * Setting Control_Fan before GetCommandA1 makes Get_ControlFan fill in the real fan byte, and
	 * that call also clears the flag again.
	 */
	public static synchronized void Send_FanCommand()
	{
		if (timer == null)
			return;
		Log.d(TAG, "1212 Send_FanCommand()");
		IMClass.Control_Fan = true;
		Protocol_List.set(1, GetCommandA1());
		Protocol_Data_Add(DATA_A1);
		IMClass.UpdateFlag = 1;
	}

	/**
	 * Same pattern as the fan command: the flag makes Get_Light encode both light bytes into slot
	 * 2, and the getter clears the flag.
	 */
	public static synchronized void Send_LightCommand()
	{
		if (timer == null)
			return;
		Log.d(TAG, "Send_LightCommand()");
		IMClass.Control_Light = true;
		Protocol_List.set(2, GetCommandA2());
		Protocol_Data_Add(DATA_A2);
		IMClass.UpdateFlag = 1;
	}
	/**
	 * Same pattern for the timer: the flag makes Get_TimeSW encode the on and off times into slot
	 * 3.
	 */
	public static synchronized void Send_TimeCommand()
	{
		if (timer == null)
			return;
		Log.d(TAG, "Send_TimeCommand()");
		IMClass.Control_TimeSW = true;
		Protocol_List.set(3, GetCommandA3());
		Protocol_Data_Add(DATA_A3);
		IMClass.UpdateFlag = 1;
	}

	/**
	 * Reports true when the protocol is stopped, as well as when no slot keys are queued.
	 */
	public static synchronized boolean isDataEmpty()
	{		
		if (timer == null)
			return true;
		return Protocol_Data.size() == 0;
	}

	/**
	 * Takes a reply as space-separated hex bytes and ignores it until at least one frame has been
	 * sent. This method is not synchronized and can run alongside a tick.
	 */
	public static void ParserProtocol(String data)
	{
		if (timer == null)
			return;
		if (Send_Data == null)
			return;
		Log.d(TAG, "ParserProtocol()");
		// Any reply during a connection attempt counts as the device answering, which promotes the
		// state to connected and resets the reconnect count.
		if (IMClass.connectStatus == IMClass.DEVICE_TRY_CONNECT)
		{
			IMClass.connectStatus = IMClass.DEVICE_CONNECTED;
			IMClass.Reconnect_Counter = 0;
		}
		// Raised around parsing so SendProtocol skips sending while the reply is being compared
		// with Send_Data.
		ReceiverFlag = true;
		TorveTix_Parser(data);
		ReceiverFlag = false;

	}

	/**
	 * Needs Protocol_Create to have run first, because it clears both lists directly; once the
	 * timer is nulled, the public methods return early.
	 */
	public static synchronized void Protocol_Destroy()
	{
		Protocol_Data.clear();
		Protocol_List.clear();
		if (timer != null)
		{
			timer.cancel();
			timer = null;
			Log.d(TAG, " timer onDestroy");
		}
	}

	/**
	 * Appends a key only if it is not already queued, so repeated requests for one slot collapse
	 * into a single entry. If the list is empty, the first add makes the loop find the key and
	 * return. For example, queuing "1" into ["0","1"] leaves the list unchanged.
	 */
	private static synchronized void Protocol_Data_Add(String data)
	{
		if (Protocol_Data.size() == 0)
			Protocol_Data.add(data);

		for (int i = 0; i < Protocol_Data.size(); i++)
		{
			if (Protocol_Data.get(i).equals(data))
				return;
		}

		Protocol_Data.add(data);
	}
	/**
	 * Builds the header byte: it starts at 2, adds 1 when ConnectFlag is set, then shifts in five
	 * pass bits. For example, with ConnectFlag true and Pass "1,0,1,0,0", 3 becomes 0x60 | 0x14 =
	 * 0x74, giving "74"; without ConnectFlag the result is always in 0x40 to 0x5f.
	 */
	private static String GetStartMsg()
	{
		String[] Pass_Array = Variable.BLESQL.Pass.split(",");
		// A Pass value with fewer than five fields is overwritten with five zeros and saved back,
		// so the loop below can always index 0 to 4.
		if (Pass_Array.length < 5)
		{
			Variable.BLESQL.Pass = "0,0,0,0,0";
			Pass_Array = Variable.BLESQL.Pass.split(",");
		}
			

		
		// header byte: connect flag bits followed by the five pass bits
		int protocol_data = 2;
		if (IMClass.ConnectFlag)
		{
			protocol_data++;
		}

		for (int i = 0; i < 5; i++)
		{
			protocol_data <<= 1;
			if (Pass_Array[i].equals("1"))
				protocol_data |= 1;

		}
		return String.format("%02x", protocol_data);
	}

	/**
	 * Status frame: header, code A0 and nine zero bytes make 11 bytes, and computeChecksum appends
	 * the twelfth.
	 */
	private static String GetCommandA0()
	{
		String str = GetStartMsg();
		str = str + "A0000000000000000000";
		return computeChecksum(str);
	}
	/**
	 * Fan command frame. It carries code A1 followed by three zero bytes, then the fan byte and
	 * five FF bytes, for 11 bytes before the checksum.
	 */
	private static String GetCommandA1()
	{
		String str = GetStartMsg();
		str = str + "A1000000";
		str = str + Get_ControlFan();
		str = str + "FFFFFFFFFF";
		return computeChecksum(str);
	}
	/**
	 * Light command: it also uses code A1, leaves the fan byte as FF, puts the two light bytes
	 * next and pads with FF to the same 11-byte length.
	 */
	private static String GetCommandA2()
	{
		
		String str = GetStartMsg();
		str = str + "A1000000";
		str = str + "FF";
		str = str + Get_Light();
		str = str + "FFFFFF";
		return computeChecksum(str);
	}
	/**
	 * Timer command: code A1 with FF in the fan and light positions, and the three time bytes
	 * last.
	 */
	private static String GetCommandA3()
	{
		String str = GetStartMsg();
		str = str + "A1000000";
		str = str + "FFFFFF";
		str = str + Get_TimeSW();
		return computeChecksum(str);
	}
	
	
	/**
	 * Returns "FF" unless Control_Fan is set; otherwise it clears the flag and encodes the power
	 * in the low bits with DC-reverse, natural and reverse as bits 7, 6 and 5. For example, power
	 * 3 with natural on gives 0x43, written as "43".
	 */
	private static String Get_ControlFan()
	{
		String temp = "FF";

		if (IMClass.Control_Fan)
		{
			IMClass.Control_Fan = false;
				
			int protocol_data = Variable.BLESQL.Fan_Now_Power;
			if (Variable.BLESQL.Fan_Now_DCReverse)
			{
				protocol_data |= 0x80;
			}
			
			if (Variable.BLESQL.Fan_Now_Natural)
			{
				protocol_data |= 0x40;
			}

			if (Variable.BLESQL.Fan_Now_Reverse)
			{
				protocol_data |= 0x20;
			}
			temp = String.format("%02x", protocol_data);
		}
		Log.d(TAG, "kora->control_fan=" + temp);

		return temp;
	}
	/**
	 * Returns "FFFF" unless Control_Light is set; otherwise each light becomes one byte, with the
	 * dimmer in the low bits and bit 7 meaning power on. For example, an up dimmer of 100 with
	 * power on and a down dimmer of 20 with power off give "e414".
	 */
	private static String Get_Light()
	{
		String temp = "FFFF";
		// 亮度 0x00~0x64 0~100
		// 0x00 0x00 FC 00
		// 0x64 0x00 FC 64
		// 0x00 0x80 FC off
		// 0x64 0x80 FC on
		//彩光 up_brightness->up  down_brightness->down
		if (IMClass.Control_Light)
		{
			IMClass.Control_Light = false;

			int up_brightness = Variable.BLESQL.Light_Now_Up_Dimmer;
			if (Variable.BLESQL.Light_Now_Up_Power)
			{				
				up_brightness |= 0x80;
			}			
			
			int down_brightness = Variable.BLESQL.Light_Now_Down_Dimmer;
			if (Variable.BLESQL.Light_Now_Down_Power)
			{
				down_brightness |= 0x80;
			}
	
			temp = String.format("%02x", up_brightness) + String.format("%02x", down_brightness);
		}

		Log.d(TAG, "bar kora->control_light="+temp);

		
		return temp;
	}
		
	
	/**
	 * Packs two 11-bit times, each with a repeat flag at bit 0x800, into three bytes, or returns
	 * "FFFFFF" when Control_TimeSW is not set.
	 */
	private static String Get_TimeSW()
	{
		String temp = "FFFFFF";
		if (IMClass.Control_TimeSW)
		{
			IMClass.Control_TimeSW = false;
			// Masking to 11 bits keeps the repeat bit and the neighbouring nibble packing from
			// being overwritten by larger values.
			int i = Variable.BLESQL.Timer_Now_On_Time & 0x7FF;
			int j = Variable.BLESQL.Timer_Now_Off_Time & 0x7FF;
			if (Variable.BLESQL.Timer_Now_On_Repeat)
			{			
				i |= 0x800;
			}

			
			if (Variable.BLESQL.Timer_Now_Off_Repeat)
			{
				j |= 0x800;
			}

			int temp_time = (i & 0x000000FF);
			temp = String.format("%02x", temp_time);

			// Example: i = 0x923 and j = 0x045 give the bytes 23, 59, 04. ParserTime reverses this
			// layout.
			temp_time = ((i & 0x00000F00) >> 8 | (j & 0x0000000F) << 4);
			temp = temp + String.format("%02x", temp_time);

			temp_time =  (j >> 4);
			temp = temp + String.format("%02x", temp_time);
		}
		

		return temp;
	}
	


	/**
	 * Checks a reply against Send_Data and sets ClearSendData when the reply is accepted, so the
	 * next tick moves to the next queued frame. On any early return, the same frame keeps being
	 * resent.
	 */
	private static void TorveTix_Parser(String data)
	{
		int checksum = 0, crc = 0;
		int dataB0_1 = 0, dataB0_2 = 0, dataB0_3 = 0, dataB0_4 = 0, dataB0_5 = 0, dataB0_6 = 0, dataB0_7 = 0, dataB0_8 = 0, dataB0_9 = 0, dataB0_10 = 0, dataB0_11 = 0;		
		int sent_1 = 0, sent_2 = 0, sent_3 = 0, sent_4 = 0, sent_5 = 0, sent_6 = 0, sent_7 = 0, sent_8 = 0, sent_9 = 0, sent_10 = 0, sent_11 = 0;
		String[] Parser_Data;
		// bytes of the packet that was sent
		sent_1 = Integer.parseInt(Send_Data.substring(0, 2), 16);
		sent_2 = Integer.parseInt(Send_Data.substring(2, 4), 16);
		sent_3 = Integer.parseInt(Send_Data.substring(4, 6), 16);
		sent_4 = Integer.parseInt(Send_Data.substring(6, 8), 16);
		sent_5 = Integer.parseInt(Send_Data.substring(8, 10), 16);
		sent_6 = Integer.parseInt(Send_Data.substring(10, 12), 16);
		sent_7 = Integer.parseInt(Send_Data.substring(12, 14), 16);
		sent_8 = Integer.parseInt(Send_Data.substring(14, 16), 16);
		sent_9 = Integer.parseInt(Send_Data.substring(16, 18), 16);
		sent_10 = Integer.parseInt(Send_Data.substring(18, 20), 16);
		sent_11 = Integer.parseInt(Send_Data.substring(20, 22), 16);
		crc = Integer.parseInt(Send_Data.substring(22, 24), 16);
		// The checksum over the 11 frame bytes is recomputed the same way computeChecksum builds
		// it; if it does not match the twelfth byte, the reply is ignored.
		checksum = sent_1 + sent_2 + sent_3 + sent_4 + sent_5  + sent_6 + sent_7 + sent_8+ sent_9 + sent_10 + sent_11;
		checksum = (checksum & 0x000000FF);
		
		if(crc !=checksum)
			return;	
		
	
		
		// Reply tokens are hex byte strings; token 0 carries the PIN status bit 0x20, and the low
		// nibble of token 1 must echo the low nibble of the sent command code.
		Parser_Data = data.split(" ");

		if (Parser_Data.length < 2)
			return;		
		
		// A clear bit 0x20 in the first reply byte means the PIN was rejected: the device is
		// broadcast as offline, the app is sent back with MSG_PIN_ERR and the frame is cleared so
		// it is not resent.
		dataB0_1 = Integer.parseInt(Parser_Data[0], 16);
		dataB0_2 = Integer.parseInt(Parser_Data[1], 16);

		// if data product is right
		if ((dataB0_1 & 0x20) == 0)
		{
			/*Disconnect*/
			IMClass.PINStatus = 2;
			IMClass.BroadCastOFFLine();
			IMClass.BackToMain = IMClass.MSG_PIN_ERR;
			ClearSendData = true;
			return;
		}
		else
		{
			IMClass.PINStatus = 1;
		}
		/*packet正確*/		
		if ((sent_2 & 0x0F) != (dataB0_2 & 0x0F))
			return;
		
		
		// This is reached only when the reply's command nibble matched, for example B0 for A0 or
		// B1 for A1; from here the reply must hold eleven tokens.
		dataB0_3 = Integer.parseInt(Parser_Data[2], 16);
		dataB0_4 = Integer.parseInt(Parser_Data[3], 16);
		dataB0_5 = Integer.parseInt(Parser_Data[4], 16);
		dataB0_6 = Integer.parseInt(Parser_Data[5], 16);
		dataB0_7 = Integer.parseInt(Parser_Data[6], 16);
		dataB0_8 = Integer.parseInt(Parser_Data[7], 16);
		dataB0_9 = Integer.parseInt(Parser_Data[8], 16);
		dataB0_10 = Integer.parseInt(Parser_Data[9], 16);
		dataB0_11 = Integer.parseInt(Parser_Data[10], 16);		
		
		// A reply whose second byte matches the nibble but is neither B0 nor B1 falls through both
		// cases and is still accepted.
		switch (dataB0_2)
		{		
			case 0xB0:  //B0 device->app  A0 send to device
				
				checksum = IMClass.UpdateFlag;
				ParserB0(dataB0_3, dataB0_4, dataB0_5, dataB0_6, dataB0_7, dataB0_8, dataB0_9, dataB0_10, dataB0_11);
				// UpdateFlag goes from 1 when a command is queued, to 2 when its echo is
				// confirmed, to 0 on the next status reply, so a status read after a confirmed
				// command ends that cycle.
				if (IMClass.UpdateFlag == 2 )
				{					
					IMClass.UpdateFlag = 0;
				}
							
				break;
			// An A1 command is confirmed only when all nine payload bytes come back unchanged; any
			// difference leaves the frame to be resent.
			case 0xB1:  //B1 device->app  A1 send to device
				if (sent_3 != dataB0_3)
					return;
				if (sent_4 != dataB0_4)
					return;
				if (sent_5 != dataB0_5)
					return;
				if (sent_6 != dataB0_6)
					return;
				if (sent_7 != dataB0_7)
					return;
				if (sent_8 != dataB0_8)
					return;
				if (sent_9 != dataB0_9)
					return;
				if (sent_10 != dataB0_10)
					return;
				if (sent_11 != dataB0_11)
					return;
				IMClass.UpdateFlag = 2;
		}
		
		// packetOK,清掉資料
		ClearSendData = true;
		Log.d(TAG, "Send_Data clear---");		
	}

	/**
	 * Decodes a status reply: byte 3 holds the version as two nibbles, so 0x12 becomes "v1.2", and
	 * each later byte goes to its own decoder.
	 */
	private static void ParserB0(int dataB0_3, int dataB0_4, int dataB0_5, int dataB0_6, int dataB0_7, int dataB0_8, int dataB0_9, int dataB0_10, int dataB0_11)
	{
		Log.d(TAG, "ParserB0");
		Variable.BLESQL.Ver = "v" + ((dataB0_3 & 0x000000F0) >> 4) + "." + (dataB0_3 & 0x0000000F);	
		ParserFanInfo(dataB0_4);		
		ParserLightTime(dataB0_5);	
		ParserNowFan(dataB0_6);		
		ParserUpLight(dataB0_7);
		ParserDownLight(dataB0_8);
		ParserTime(dataB0_9,dataB0_10,dataB0_11);
	}

	
	
	/**
	 * Reverses the Get_TimeSW packing: byte 9 plus the low nibble of byte 10 form the on value,
	 * and the high nibble of byte 10 plus byte 11 form the off value.
	 */
	private static void ParserTime(int dataB0_9,int dataB0_10,int dataB0_11)
	{
		// For example, bytes 23, 59 and 04 give temp1 = 0x923 and temp2 = 0x045, so the on time is
		// 0x123 with repeat, and the off time is 0x45 without repeat.
		int temp1 = dataB0_9 | (dataB0_10 & 0x0f) << 8;
		int temp2 = (dataB0_10 & 0xf0) >> 4 | dataB0_11 << 4;
		if ((temp1 & 0x000000800) == 0)
		{			
			Variable.BLESQL.Timer_Now_On_Repeat = false;
		}
		else
		{			
			Variable.BLESQL.Timer_Now_On_Repeat = true;
		}
		
		if ((temp2 & 0x000000800) == 0)
		{
			Variable.BLESQL.Timer_Now_Off_Repeat = false;
		}
		else
		{			
			Variable.BLESQL.Timer_Now_Off_Repeat = true ;
		}

		Variable.BLESQL.Timer_Now_On_Time = temp1 & 0x000007FF;
		Variable.BLESQL.Timer_Now_Off_Time = temp2 & 0x000007FF;		
	}
	
	/**
	 * Leaves the stored up-light values untouched while UPLightPause is nonzero.
	 */
	private static void ParserUpLight(int dataB0_7) {
		//彩光
		//up_brightnes->up down_brightness->down
		if (Variable.UPLightPause != 0)
			return;

		if ((dataB0_7 & 0x00000080) == 0)
		{
			Variable.BLESQL.Light_Now_Up_Power = false;
		}
		else
		{
			Variable.BLESQL.Light_Now_Up_Power = true;
		}
		// Bit 7 is power and the low 7 bits are the dimmer, capped at 100; for example, 0xFF gives
		// power on with dimmer 100.
		Variable.BLESQL.Light_Now_Up_Dimmer = dataB0_7 & 0x0000007f;
		if(Variable.BLESQL.Light_Now_Up_Dimmer > 100)
			Variable.BLESQL.Light_Now_Up_Dimmer = 100;		
	}
	
	/**
	 * Like the up light, this is skipped while DownLightPause is nonzero, but the dimmer is also
	 * held at a minimum of 20.
	 */
	private static void ParserDownLight(int dataB0_8) {
		//彩光
		//up_brightnes->up down_brightness->down
		if (Variable.DownLightPause != 0)
			return;

		if ((dataB0_8 & 0x00000080) == 0)
		{
			Variable.BLESQL.Light_Now_Down_Power = false;
		}
		else
		{
			Variable.BLESQL.Light_Now_Down_Power = true;
		}
		Variable.BLESQL.Light_Now_Down_Dimmer = dataB0_8 & 0x0000007f;
		
		// For example, 0x85 gives power on with a raw dimmer of 5, which is raised to 20.
		if (Variable.BLESQL.Light_Now_Down_Dimmer < 20)
			Variable.BLESQL.Light_Now_Down_Dimmer = 20;
		
		if(Variable.BLESQL.Light_Now_Down_Dimmer > 100)
			Variable.BLESQL.Light_Now_Down_Dimmer = 100;		
		Log.d(TAG, "0731 ++Variable.BLESQL.Light_Now_Down_Power="+Variable.BLESQL.Light_Now_Down_Power);
	}


	/**
	 * Uses the same bit layout that Get_ControlFan writes, so a value read here can be sent back
	 * unchanged.
	 */
	private static void ParserNowFan(int dataB0_6)
	{
		if ((dataB0_6 & 0x00000080) == 0)
		{
			Variable.BLESQL.Fan_Now_DCReverse = false;
		}
		else
		{
			Variable.BLESQL.Fan_Now_DCReverse = true;
		}
		if ((dataB0_6 & 0x00000040) == 0)
		{
			Variable.BLESQL.Fan_Now_Natural = false;
		}
		else
		{
			Variable.BLESQL.Fan_Now_Natural = true;
		}

		if ((dataB0_6 & 0x00000020) == 0)
		{
			Variable.BLESQL.Fan_Now_Reverse = false;
		}
		else
		{
			Variable.BLESQL.Fan_Now_Reverse = true;
		}

		Variable.BLESQL.Fan_Now_Power = dataB0_6 & 0x0000001F;
		Variable.BLESQL.Fan_Save_Natural = Variable.BLESQL.Fan_Now_Natural;
				
		// Fan_Save_Power keeps the last nonzero power, so a reply of 0x03 followed by 0x00 leaves
		// it at 3.
		if(Variable.BLESQL.Fan_Now_Power!=0)
			Variable.BLESQL.Fan_Save_Power = Variable.BLESQL.Fan_Now_Power;
		Log.d(TAG, "1217 Variable.BLESQL.Fan_Now_Reverse="+Variable.BLESQL.Fan_Now_Reverse);
		Log.d(TAG, "1217 ParserNowFan data="+dataB0_6);
	}
	/**
	 * Reads the fan description byte with the same layout as the current-fan byte, into the
	 * Fan_Info fields.
	 */
	private static void ParserFanInfo(int dataB0_4)
	{
		if ((dataB0_4 & 0x00000080) == 0)
		{
			Variable.BLESQL.Fan_Info_DC = false;
		}
		else
		{
			Variable.BLESQL.Fan_Info_DC = true;
		}
		if ((dataB0_4 & 0x00000040) == 0)
		{
			Variable.BLESQL.Fan_Info_Natural = false;
		}
		else
		{
			Variable.BLESQL.Fan_Info_Natural = true;
		}

		if ((dataB0_4 & 0x00000020) == 0)
		{
			Variable.BLESQL.Fan_Info_Reverse = false;
		}
		else
		{
			Variable.BLESQL.Fan_Info_Reverse = true;
		}
		Variable.BLESQL.Fan_Info_Power = dataB0_4 & 0x0000001F;
	}

	/**
	 * Spreads the eight bits of byte 5, from 0x80 down to 0x01, over the timer on and off flags
	 * and the up and down light flags.
	 */
	private static void ParserLightTime(int dataB0_5)
	{
	
		if ((dataB0_5 & 0x00000080) == 0)
		{

			Variable.BLESQL.Timer_Info_On_Exist = false;
		}
		else
		{
			
			Variable.BLESQL.Timer_Info_On_Exist = true;
		}
		if ((dataB0_5 & 0x00000040) == 0)
		{
			
			Variable.BLESQL.Timer_Info_On_Repeat = false;
		}
		else
		{
			
			Variable.BLESQL.Timer_Info_On_Repeat = true;
		}

		if ((dataB0_5 & 0x00000020) == 0)
		{
			
			Variable.BLESQL.Timer_Info_Off_Exist = false;
		}
		else
		{
			
			Variable.BLESQL.Timer_Info_Off_Exist = true;
		}
		if ((dataB0_5 & 0x00000010) == 0)
		{
			
			Variable.BLESQL.Timer_Info_Off_Repeat = false;
		}
		else
		{
			
			Variable.BLESQL.Timer_Info_Off_Repeat = true;
		}
		if ((dataB0_5 & 0x00000008) == 0)
		{
			
			Variable.BLESQL.Light_Info_Up_Dimmer = false;
		}
		else
		{
			
			Variable.BLESQL.Light_Info_Up_Dimmer = true;
		}
		if ((dataB0_5 & 0x00000004) == 0)
		{

			Variable.BLESQL.Light_Info_Up_Exist = false;
		}
		else
		{

			Variable.BLESQL.Light_Info_Up_Exist = true;
		}
		if ((dataB0_5 & 0x00000002) == 0)
		{
			
			Variable.BLESQL.Light_Info_Down_Dimmer = false;
		}
		else
		{
			
			Variable.BLESQL.Light_Info_Down_Dimmer = true;
		}
		if ((dataB0_5 & 0x00000001) == 0)
		{
			
			Variable.BLESQL.Light_Info_Down_Exist = false;
		}
		else
		{
			
			Variable.BLESQL.Light_Info_Down_Exist = true;
		}
		
	}
	
	private static void ParserC2(int dataB3_2, int dataB3_3, int dataB3_4,
			int dataB3_5, int dataB3_6)
	{
	}

	/**
	 * A value of 1 accepts the PIN; any other value takes the same offline and MSG_PIN_ERR path as
	 * the PIN check in TorveTix_Parser.
	 */
	private static void ParserC1(int dataB2_2, int dataB2_3, int dataB2_4,
			int dataB2_5, int dataB2_6)
	{
		Log.d(TAG, "ParserC1");
		if (dataB2_2 == 1)
		{
			IMClass.PINStatus = 1;
		}
		else
		{
			IMClass.PINStatus = 2;
			IMClass.BroadCastOFFLine();
			IMClass.BackToMain = IMClass.MSG_PIN_ERR;
		}
	}

	/**
	 * Copies the input two hex characters at a time while summing the byte values, then appends
	 * the sum modulo 256. The input must have an even length. For example, "40A0" sums to 0xE0 and
	 * becomes "40A0e0".
	 */
	private static String computeChecksum(String str)
	{
		int checksum = 0;
		String str1 = "";
		for (int i = 0; i < str.length(); i = i + 2)
		{
			checksum = checksum + Integer.parseInt(str.substring(i, i + 2), 16);
			str1 = str1 + str.substring(i, i + 2);
		}
		checksum = (checksum & 0x000000FF);
		str1 = str1 + String.format("%02x", checksum);
		return str1;
	}

	/**
	 * One timer tick: it waits out connection problems, picks or resends the frame, and writes it
	 * to the BLE service. Being synchronized, it cannot interleave with the Send_* methods.
	 */
	private static synchronized void SendProtocol()
	{
		// Sending while a reply is being parsed could replace Send_Data mid-check, so this tick is
		// skipped.
		if (ReceiverFlag)
		{
			Log.d(TAG, "receiverdata = " + ReceiverFlag);
			return;
		}
		if (IMClass.mBluetoothLeService == null)
		{
			Log.d(TAG, "mBluetoothLeService = null");
			return;
		}

		if (IMClass.connectStatus == IMClass.DEVICE_OFF_LINE)
		{
			Log.d(TAG, "IMClass.connectStatus == IMClass.DEVICE_OFF_LINE");
			return;
		}	

		if (BluetoothLeService.mConnectionState != BluetoothLeService.STATE_CONNECTED)
		{			
			Log.d(TAG, "BluetoothLeService.mConnectionState!=BluetoothLeService.STATE_CONNECTED");
			Log.d(TAG, "BluetoothLeService.mConnectionState=" + BluetoothLeService.mConnectionState);
			if (BluetoothLeService.mConnectionState == BluetoothLeService.STATE_CONNECTING)
			{
				Connecting_Counter++;
				Log.d(TAG, "Connecting_Counter" + Connecting_Counter);
			
				// After more than 40 ticks in the connecting state (about 8 seconds at 200 ms),
				// the connect is retried; on the third timeout the device is reported offline with
				// MSG_CONNECT_FAIL.
				if (Connecting_Counter > 40)
				{
					Connecting_Counter = 0;
					IMClass.Reconnect_Counter++;				
					if (IMClass.Reconnect_Counter < 3)
					{
						IMClass.mBluetoothLeService.connect(Variable.BLESQL.UUID);
						Log.i(TAG, "Reconnected....");
					}
					else
					{
						IMClass.Reconnect_Counter = 0;
						IMClass.BroadCastOFFLine();
						IMClass.BackToMain = IMClass.MSG_CONNECT_FAIL;
					}
				}
			}
			return;
		}

		Connecting_Counter = 0;

		// A new frame is taken only after a reply was accepted or when none is in flight.
		// Otherwise the same frame is resent.
		if (ClearSendData || Send_Data == null)
		{
			ClearSendData = false;
			OldMsg_Counter = 0;
			// An empty queue gets a status request, so the get(0) below always finds a key; the
			// lock is re-entrant, so this nested call does not block.
			if (Protocol_Data.size() == 0)
			{
				Log.d(TAG, "Protocol_Data.size()==0");
				Send_GetStatus();
			}

			// The key is parsed as hex to get the slot index; for example, "3" selects the timer
			// frame.
			int Key = Integer.parseInt(Protocol_Data.get(0), 16);
			Protocol_Data.remove(0);
			Send_Data = Protocol_List.get(Key);
			Log.d(TAG, "Send_Data get new---");
			Log.d(TAG, "Protocol_Data.size()=" + Protocol_Data.size());
		}
		else
		{
			// Counts resends of the same frame. During a connection attempt, the 40th resend
			// retries the connect up to four times before giving up with MSG_MCU_NOREPLY. Outside
			// that state, the 21st resend reports the device offline, so 40 is never reached
			// there.
			OldMsg_Counter++;
			if (OldMsg_Counter == 40)
			{
				if (IMClass.connectStatus == IMClass.DEVICE_TRY_CONNECT)
				{
					OldMsg_Counter = 0;					
					
					IMClass.Reconnect_Counter++;
					if (IMClass.Reconnect_Counter < 5)
					{
						IMClass.mBluetoothLeService.connect(Variable.BLESQL.UUID);

						IMClass.ReConnection();
						
						Log.i(TAG, "Reconnected..MCU no reply");
					}
					else
					{
						OldMsg_Counter = 0;
						IMClass.BroadCastOFFLine();
						IMClass.BackToMain = IMClass.MSG_MCU_NOREPLY;
					}
				}
			}
			else if (OldMsg_Counter > 20 && IMClass.connectStatus != IMClass.DEVICE_TRY_CONNECT)
			{
				OldMsg_Counter = 0;
				IMClass.BroadCastOFFLine();
				IMClass.BackToMain = IMClass.MSG_MCU_NOREPLY;
			}
			Log.d(TAG, "Send_Data old send--" + OldMsg_Counter);
		}
		// Whether it is new or repeated, the current frame is written on every tick that gets this
		// far.
		if (Send_Data != null)
		{
			Log.d("app send", Send_Data);
			IMClass.mBluetoothLeService.SendMessage(Send_Data);
		}

	}

	/**
	 * Runs on the Timer thread, not the main thread, so SendProtocol and the handlers it calls run
	 * there too; the methods that touch the frame lists are synchronized for that.
	 */
	class SendMSG extends TimerTask
	{
		/**
		 * Runs once per timer period and does the same work as the handler above: it bumps the
		 * logged counter and runs one tick.
		 */
		public void run()
		{
			// run on another thread
			Protocol_Counter++;
			Log.d(TAG, String.valueOf(Protocol_Counter));

			SendProtocol();

		}
	}

}
