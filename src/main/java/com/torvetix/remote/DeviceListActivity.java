/*
 * Lists nearby BLE fans whose names contain "TorveTix" and lets the user open one, rename it, or
 * go to the version screen. A self-reposting 100 ms timer drives a state machine in
 * DeviceList_Status: INIT moves to SEARCH, SEARCH rescans while the list is empty, a tap on a fan
 * with a stored PIN sets DELAY, then CONNECT waits for the link and CHECK waits for the PIN
 * result. The scan callback appends to device_list and to the shared IMClass.btname and
 * IMClass.btaddress lists together, so a list position indexes all three. Setup runs only after
 * the Bluetooth and location permissions are granted, and every screen change goes through
 * JumpPage.
 */
package com.torvetix.remote;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrito.IM.IMClass;
import com.dalrito.IM.Protocol_TorveTix;
import com.dalrito.Library.DeviceListAdapter;
import com.dalrito.Library.ExpandableAdapter;
import com.dalrito.Library.MRAActivity;
import com.dalrito.Library.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceListActivity extends MRAActivity {
    //========================Variable start===================================//
    private String TAG = "DeviceListActivity ===========";
    /**
     * Debug log tag and switch; with TAG_Eucaly false the InitListView log line is skipped.
     */
    private String Tag_eucaly ="eucaly test.....";
    private boolean TAG_Eucaly = false;
    private int codecheck = 0 ;
    private int testrun = 0 ;
    //ListView
    private ArrayList<HashMap<String, String>> device_list = null;
    /**
     * Stays null until InitListView runs, which is why the right-button handler checks it before
     * refreshing.
     */
    private DeviceListAdapter devicelistadapter = null;
    //BLE
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from startLeScan until the delayed or explicit stop; the scan callback drops results
     * while it is false, and CheckBTSearch only rescans when it is false.
     */
    private boolean mScanning =false;
    /**
     * Created in InitBLE and used only to post the delayed scan stop.
     */
    private Handler mBTScanHandler;
    private final int REQUEST_ENABLE_BT = 1;
    /**
     * Scan length in milliseconds; if a scan ends with no fans, the next 100 ms tick in SEARCH
     * starts another one.
     */
    private final long SCAN_PERIOD = 2000;
    // About finish activity
    private boolean Exitflag = false;
    // Define Status
    private final int STATUS_INIT = 0;
    private final int STATUS_SEARCH = 1;
    private final int STATUS_CONNECT = 2;
    private final int STATUS_CHECK = 3;
    private final int STATUS_OUT = 4;
    private final int STATUS_DELAY = 5;
    /**
     * Current step of the loop; STATUS_OUT has no case in Run_DeviceList, so once set the loop
     * ticks without acting.
     */
    private int DeviceList_Status = STATUS_INIT;

    //===================for dialog
    private ProgressDialog progressDialog = null;


    //==========================Variable end===================================//
    //========================TimerLoop start===================================//
    private int loopcnt = 0;//System Timer Test : Counter
    private Handler TimerLoop = new Handler();
    /**
     * Reposts itself every 100 ms from InitInterface until CloseTimerLoop removes it in onDestroy.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            loopcnt++;
            Run_DeviceList();
            TimerLoop.postDelayed(runnable, 100); //每隔100ms執行一次
        }
    };
    //========================TimerLoop End===================================//

    //==========================Activity start===================================//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"1217 onCreate");
        setContentView(R.layout.activity_device_list);
        // When a permission is missing, setup waits for onRequestPermissionsResult instead of
        // running here.
        checkAndRequestPermissions();
        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // For example, versionName "1.5" and versionCode 6 give "1.5.6".
            Variable.AppVersion = pinfo.versionName + "." + pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure Variable.AppVersion keeps whatever value it had.
            e.printStackTrace();
        }
    }
    private final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 2;

    /**
     * Android requires location permission to deliver BLE scan results from API 23 on, so both are
     * requested together.
     */
    private String[] permissions = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Gathers every permission not yet granted and asks for all of them in one request; if none
     * are missing, it runs the three Init steps directly. It always returns true.
     */
    public boolean checkAndRequestPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        //先看看有哪些權限還沒給，進行填充
        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        //打開還沒給的權限對話框
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    MY_PERMISSIONS_REQUEST_BLUETOOTH);

        }
        else{ //如果又給過了
            InitParameter();
            InitInterface();
            InitTouch();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_BLUETOOTH:
                // Checks the result of the first permission in the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // At this point InitBLE has not run yet, so mBluetoothAdapter is usually still
                    // null and onResume returns early; the first scan is then started by the loop
                    // in SEARCH.
                    onResume();
                    InitParameter();
                    InitInterface();
                    InitTouch();


                } else {
                    // If the permission is refused, this screen closes.
                    finish();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The adapter is null until InitBLE runs, so a resume before setup does nothing.
        if (mBluetoothAdapter == null) {
            return;
        }

        // Asks the user to turn Bluetooth on, and the scan below is still started either way.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Does nothing if a scan is already running.
        scanLeDevice(true);
    }
    //==========================Activity end===================================//


    //========================Class start===================================//
    public void InitParameter() {

        // Starts in normal mode (0) rather than rename mode, and clears the exit flag so JumpPage
        // works again.
        Variable.RenameChange        = 0;
        DeviceList_Status			= STATUS_INIT;
        IMClass.GoToBack        = false;
        Exitflag 					= false;
        InitBLE();

    }

    /**
     * Must follow InitParameter, because the loop started here relies on the shared lists and the
     * adapter that InitBLE creates; the first tick moves INIT to SEARCH.
     */
    public void InitInterface() {
        ShowRightBtn(Variable.RenameChange);
        InitListView();
        TimerLoop.postDelayed(runnable, 0);//timer loop
        LayoutScanner(findViewById(R.id.DivceListFL));//dynamics hight weight 動態高寬

    }

    public void InitTouch() {

        Button btnL = findViewById(R.id.left_btn);
        Button btnR = findViewById(R.id.right_btn);

        btnL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The version screen opens only while searching, not while a connection is in
                // progress.
                if( DeviceList_Status == STATUS_SEARCH){
                    Log.d(TAG, "1206 GoToVersion Exitflag ="+Exitflag);
                    GoToVersion();
                }
            }
        });

        btnR.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles between 0 (normal) and 1 (rename): 0 becomes 1 and 1 becomes 0; the list
                // is then refreshed.
                Variable.RenameChange = (Variable.RenameChange + 1) % 2;
                ShowRightBtn(Variable.RenameChange);
                if (devicelistadapter != null) {
                    devicelistadapter.notifyDataSetChanged();
                }
            }
        });

        ListView device_lv = findViewById(R.id.divce_lv);
        device_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //點下裝置event
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int location, long index) {
                // A row position is also the index into btname and btaddress, because the scan
                // callback appends to all three lists at once.
                Variable.NowDeviceNum       = location;
                Variable.BLESQL.Name        = IMClass.btname.get(Variable.NowDeviceNum);
                Variable.BLESQL.UUID        = IMClass.btaddress.get(Variable.NowDeviceNum);

                // In normal mode a tap connects unless a connection is already under way; in
                // rename mode it opens the rename screen, but only while searching.
                if( Variable.RenameChange==0 ){

                    if( DeviceList_Status != STATUS_CONNECT ){
                        ListItemClick();
                    }

                }
                else {
                    if( DeviceList_Status == STATUS_SEARCH )
                    {
                        // Loads the tapped fan's record, so Save stores its own PIN and model.
                        Variable.BLESQL.GetBLE( Variable.BLESQL.UUID );
                        GoToRename();
                    }
                }

            }
        });
    }

    public void InitListView() {
        if( TAG_Eucaly ){Log.d(Tag_eucaly+"InitListView", "onCreate");}

        ListView lv = findViewById(R.id.divce_lv);

        // Each call starts with a new, empty list and binds a new adapter to it.
        device_list = new ArrayList<HashMap<String, String>>();

        devicelistadapter = new DeviceListAdapter(this, device_list);

        lv.setAdapter(devicelistadapter);
    }

    /**
     * 0 shows the rename label, 1 shows the done label, and any other value leaves the text as it
     * is.
     */
    public void ShowRightBtn(int id) {
        Button rightbtn = findViewById(R.id.right_btn);

        switch( id )
        {
            case 0:
                rightbtn.setText(R.string.rename_btn);
                break;
            case 1:
                rightbtn.setText(R.string.done_btn);
                break;
        }

    }

    /**
     * Has three outcomes: an unknown address gets a new record and opens the passcode screen; a
     * known record whose Pass is "NoData" also opens the passcode screen; a known record with a
     * PIN shows the connecting dialog and sets DELAY.
     */
    public void ListItemClick() {
        String    address = IMClass.btaddress.get( Variable.NowDeviceNum );
        String    name     = IMClass.btname.get( Variable.NowDeviceNum );
        if( !Variable.BLESQL.SearchBLE(address) )
        {
            Log.d(TAG, "janet->new ble");
            Variable.BLESQL.Name   = name;
            Variable.BLESQL.MAC    = address;
            Variable.BLESQL.UUID = address;
            CreateNewBLE();
            GoToPassCode( );	//new ble goto pascode
        }
        else
        {
            Variable.BLESQL.GetBLE( address );
            if( Variable.BLESQL.Pass.equals("NoData") )
            {
                Log.d(TAG, "janet->Pass.equals( NoData )");
                GoToPassCode( );
            }
            else
            {
                // The connection itself starts on the next loop tick, when STATUS_DELAY is
                // handled.
                DeviceList_Status = STATUS_DELAY;
                ShowProcessDialog( 0 );
            }
        }
    }

    /**
     * Pass "NoData" marks a fan without a stored PIN, which ListItemClick sends to the passcode
     * screen. The model is the adapter's name for the address in UUID, cut by Filter_BTname.
     */
    private void CreateNewBLE(){
        Variable.BLESQL.Pass   = "NoData";
        Variable.BLESQL.Ver    = "V1";
        Variable.BLESQL.Model  = Filter_BTname( mBluetoothAdapter.getRemoteDevice(Variable.BLESQL.UUID).getName() );
        Variable.BLESQL.InsertData( Variable.BLESQL.UUID );
    }

    private void InitBLE(){
        mBTScanHandler = new Handler();

        // The shared lists are created on first use and cleared otherwise, so indices start at 0
        // along with the empty device_list.
        if( IMClass.btname == null )
        {
            IMClass.btname = new ArrayList<String>();
            IMClass.btaddress = new ArrayList<String>();
        }
        else
        {
            IMClass.btname.clear();
            IMClass.btaddress.clear();
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            // Without a Bluetooth adapter the screen closes.
            finish();
            return;
        }
    }

    /**
     * Each tick first cancels any open dialog when CheckBTdisconnect reports true, then handles
     * the current status.
     */
    private void Run_DeviceList(){

        if( CheckBTdisconnect() )
        {
            if ( progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
        }

        switch( DeviceList_Status )
        {
            case STATUS_INIT:
                DeviceList_Status = STATUS_SEARCH;
                break;
            case STATUS_SEARCH:
                CheckBTSearch();
                break;
            case STATUS_CONNECT:
                CheckBTConnect();
                break;
            case STATUS_CHECK:
                CheckPINStatus();
                break;
            case STATUS_DELAY:
                // The status is moved to CONNECT before ConnectBLE is called, so the connection is
                // started only once.
                DeviceList_Status = STATUS_CONNECT;
                IMClass.ExitBtn    = false;
                ConnectBLE();
                break;
        }
    }

    private void SetPinData(){
        Protocol_TorveTix.Send_PIN();
    }

    /**
     * Waits until IMClass.connectStatus equals DEVICE_CONNECTED, then closes the dialog and moves
     * to CHECK.
     */
    private void CheckBTConnect(){
        // 2: connected
        if( IMClass.connectStatus != IMClass.DEVICE_CONNECTED ){
            return;
        }
        else{
            progressDialog.cancel();
        }
            DeviceList_Status = STATUS_CHECK;
    }

    /**
     * Rescans only when no scan is running and nothing has been found, so a list that is already
     * filled stays on screen.
     */
    private void CheckBTSearch(){
        if( (mScanning == false ) ){
            if (device_list.isEmpty() == false) {
                return;
            }
                scanLeDevice(true);
        }
    }

    /**
     * 0 means no result yet. 1 saves the record, opens the remote screen and sets OUT. 2 is only
     * logged and the status stays CHECK, so it is polled again on the next tick. Any other value
     * is ignored.
     */
    private void CheckPINStatus(){
        if( IMClass.PINStatus == 0 ) { return; }
            switch( IMClass.PINStatus ){
                case 1:
                    Log.d( TAG, "PIN correct");
                    Log.d( TAG, "Variable.FanSQL.PIN=" + Variable.BLESQL.Pass );
                    Variable.BLESQL.SaveData( Variable.BLESQL.UUID );
                    GoToRemoteControl();
                    DeviceList_Status = STATUS_OUT;
                    break;
                case 2:
                    Log.d( TAG, "PIN error");
                    Log.d( TAG, "IMClass.connectStatus=" + IMClass.connectStatus);
                    break;
            }
    }

    private void ConnectBLE(){
        // Resets the PIN result before connecting so that CheckPINStatus cannot act on a result
        // from an earlier attempt.
        IMClass.PINStatus                        = 0;

        // Stops a running scan before the connection is started.
        if( mScanning ){
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        IMClass.DoConnection(this, IMClass.CONNECT_BT40);
    }

    /**
     * Inserts a default record when UUID is unknown; the Pass of five comma-separated fields
     * matches the five toggles read by FanInfoActivity.
     */
    private void DataBaseProcess(){

        if( !Variable.BLESQL.SearchBLE( Variable.BLESQL.UUID ) )
        {
            Variable.BLESQL.MAC    = "NoData";
            Variable.BLESQL.Pass   = "0,0,0,0,0";
            Variable.BLESQL.Ver    = "v1.01";
            Variable.BLESQL.InsertData(Variable.BLESQL.UUID);
        }
    }

    /**
     * Mode 0 uses the connecting texts, and other modes show an empty title and message. Any
     * existing dialog is cancelled first, so only one is shown, and it cannot be dismissed by the
     * user; the loop closes it on connect or disconnect.
     */
    private void ShowProcessDialog( int mode ){
        String msg = "";
        String title = "";
        if( mode == 0 ){
            title = getResources().getString(R.string.bt_connectint_title);
            msg   = getResources().getString(R.string.bt_connectint_msg);
        }

        if ( progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();

        progressDialog = ProgressDialog.show(this, title, msg, true);
        progressDialog.setCancelable(false);
    }

    private void DisConnectBLE(){
        IMClass.DoDisConnection(this);
    }
    //==========================Class end===================================//

    //GOTO
    public void GoToVersion() {
        // LastPage tells the target screen where to return.
        Variable.LastPage = Variable.Page.DeviceListActivity;
        JumpPage(this, VersionActivity.class);
    }

    public void GoToRename() {
        Variable.LastPage = Variable.Page.DeviceListActivity;
        JumpPage(this, RenameActivity.class);
    }

    public void GoToRemoteControl() {
        Variable.NowPage            = Variable.Page.RemoteControlActivity;

        Variable.LastPage           = Variable.Page.DeviceListActivity;

        // Resets the reverse flag and the adapter counter before the remote screen opens.
        Variable.BLESQL.Fan_Now_Reverse = false;
        ExpandableAdapter.NR_Counter = -1;

        JumpPage(this, RemoteControlActivity.class);
    }

    public void GoToPassCode() {
        // Setting OUT first stops the loop from acting while this screen is closing.
        DeviceList_Status =STATUS_OUT;
        Variable.NowPage      = Variable.Page.PasscodeActivity;
        Variable.LastPage     = Variable.Page.DeviceListActivity;
        JumpPage(this, PasscodeActivity.class);
    }


    /**
     * Only the first call per screen instance has any effect, because it sets Exitflag and later
     * calls return; it fades to the target and then finishes the current screen.
     */
    public void JumpPage(Context now, Class<?> Target) {
        if (Exitflag == true)
            return;
        Exitflag = true;
        Intent intent = new Intent();
        intent.setClass(now, Target);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        ((MRAActivity) now).finish();
    }


    public void CloseTimerLoop() {
        // Removes any pending tick, which ends the loop.
        TimerLoop.removeCallbacks(runnable);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "1206 onDestroy");
        // Unbinds the service and stops the loop before the scan stop and the drawable release
        // below.
        IMClass.UnBindService(this);
        CloseTimerLoop();
        // Ends this screen's scan, so its callback no longer fills the shared name and address
        // lists, which would make the next list screen skip those fans.
        if (mBluetoothAdapter != null) scanLeDevice(false);
        unbindDrawablesBG(findViewById(R.id.DivceListFL));
    }

    /**
     * With true, it starts a SCAN_PERIOD scan only if none is running: a scan started at 0 ms is
     * stopped by the posted runnable at 2000 ms. With false, it stops at once.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            if( mScanning == false )
            {
                // The shared name and address lists go with the shown list, so the new scan
                // lists the known fans again.
                device_list.clear();
                // All three lists are cleared together so that row positions and shared indices
                // stay aligned.
                IMClass.btname.clear();
                IMClass.btaddress.clear();
                devicelistadapter.notifyDataSetChanged();
                mBTScanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScanning = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        invalidateOptionsMenu();
                    }
                }, SCAN_PERIOD);

                mScanning = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        invalidateOptionsMenu();
    }

    public void UIupdate() {
    }





    /**
     * Results are handled on the UI thread, so the shared lists and the adapter are changed from
     * one thread only.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mScanning) {
                        String name = device.getName();
                        String address = device.getAddress();

                        // Skips devices with no name, names without "TorveTix", and addresses
                        // already in btaddress.
                        if (CompareBTaddress(address, name)) {
                            return;
                        }

                        IMClass.btname.add(name);
                        IMClass.btaddress.add(address);

                        HashMap<String, String> hashmap = new HashMap<String, String>();
                        // The position is the index of the entry just added; for example, the
                        // third fan listed gets "2".
                        hashmap.put("position", Integer.toString(IMClass.btname.size() - 1));

                        // An unknown address gets a new record and shows its broadcast name twice.
                        // A known address shows the stored name first and the broadcast name
                        // second, and btname is overwritten with the stored name, which
                        // onItemClick later copies into BLESQL.Name.
                        if( !Variable.BLESQL.SearchBLE(address) ){
                            Variable.BLESQL.Name    = name;
                            Variable.BLESQL.MAC     = address;
                            Variable.BLESQL.UUID    = address;
                            CreateNewBLE();
                            hashmap.put("device_tv", name);
                            hashmap.put("device_tv2", name);
                        }else{
                            Variable.BLESQL.GetBLE(address);
                            hashmap.put("device_tv", Variable.BLESQL.Name);
                            hashmap.put("device_tv2", name);
                            IMClass.btname.set(IMClass.btname.size() - 1, Variable.BLESQL.Name);
                        }

                        device_list.add(hashmap);
                        devicelistadapter.notifyDataSetChanged();

                    }
                }
            });
        }
    };

    static class ViewHolder{
        TextView deviceName;
        TextView deviceAddress;
    }
    /**
     * Copies bytes up to the first 0x05 and cuts the name there. For example, bytes 41 42 05 43
     * give "AB".
     */
    private String Filter_BTname( String sname ){
        Log.d(TAG, "0422 Filter_BTname()");
        // When no 0x05 byte is found, every byte is copied and the full name is returned.
        byte bytes[] = sname.getBytes();
        byte copy[]   = new byte[ bytes.length ];

        for( int i=0;i<bytes.length;i++ ) {
            if (bytes[i] != 0x05) {
                copy[i] = bytes[i];
            }else{
                return new String(copy, 0, i);
            }
        }

        return new String(copy);
    }

    /**
     * Returns true when the device should be skipped. For example, "TorveTix Fan" with a new
     * address gives false and is added, while "torvetix" gives true because indexOf is
     * case-sensitive.
     */
    private boolean CompareBTaddress( String address,String btname ){
        if (btname == null) return true;

        if( btname.indexOf("TorveTix")!=-1 ){
            for( int i=0;i<IMClass.btaddress.size();i++ )
                if( IMClass.btaddress.get( i ).equals(address) ){
                    return true;
                }
            return false;
        }else{
            return true;
        }
    }

    //When user push the back button(Hardware button),"KeyCode"'s value is changed
    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event) {
        //When user push the back button
        if (KeyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "onKeyDown");
            // Disconnects and then ends the whole process with System.exit(0), so the super call
            // below is not reached for the back key.
            IMClass.DoDisConnection(this);
            finish();
            System.exit(0);
        }

        return super.onKeyDown(KeyCode, event);
    }
}
