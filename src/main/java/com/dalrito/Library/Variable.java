/*
 * Process-wide static state shared across screens: the current and previous page, device
 * selection, the rename flag read by DeviceListAdapter, and the shared BLESQL record that
 * MRAActivity.onCreate fills.
 */
package com.dalrito.Library;

import com.dalrito.SQL.BLEClass;

public class Variable {
	
    // Version
	public static String AppVersion = "1.2.0";
    // for Debug
    private static boolean TAG_Eucaly = true;
    private static String Tag_eucaly = "eucaly test.....";

	
	public enum Page {
		DeviceListActivity,
		FanInfoActivity,
		LogoActivity,
		PasscodeActivity,
		RemoteControlActivity,
		RemoteControlActivity1,
		RenameActivity,
		SelectTimeActivity,
		VersionActivity
	}
	
	public static Page NowPage = Page.LogoActivity;
	public static Page LastPage = Page.LogoActivity;
	
	public static int NowDeviceNum = 0;
	/**
	 * A value of 0 hides each device row's image; any other value shows it.
	 */
	public static int RenameChange = 0;
	public static String NowBtAddress;

    public static BLEClass BLESQL = null;
	public static boolean firstFlag = false;

	public static int UPLightPause;
	public static int DownLightPause;
}
