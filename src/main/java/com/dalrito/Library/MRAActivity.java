/*
 * Base activity whose first creation in the process measures the screen into static fields and
 * seeds Variable.BLESQL with fixed default values. Each instance also registers a CommReceiver,
 * plus home-key and screen-off watchers that disconnect and end the process. CheckBTdisconnect,
 * ShowBTdisconnect and GoDeviceListActivity pick a dialog from IMClass.BackToMain and send the
 * user back to DeviceListActivity. The static helpers rescale layouts drawn for a 720x1280
 * reference to the measured size. They read Prac_width, Prac_height and res, which onCreate sets;
 * before that the sizes are 0 and every scaled size becomes 0.
 */
package com.dalrito.Library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torvetix.remote.DeviceListActivity;
import com.torvetix.remote.R;
import com.dalrito.IM.CommReceiver;
import com.dalrito.IM.IMClass;
import com.dalrito.SQL.BLEClass;

public class MRAActivity extends Activity{
	private CommReceiver receiver = null;
	private String TAG = "MRAActivity ==========";
	/**
	 * dm.density is a scale factor, for example 2.0 at 320 dpi, while Prac_density holds the raw
	 * densityDpi.
	 */
	public static float PracticeDensity;
	/**
	 * Static so that static ScaleView can load drawables; it is reassigned on every onCreate.
	 */
	private static Resources res;
	/**
	 * Reference layout size. Every scale factor is Prac/Ref, so a 1080-wide screen gives 1080/720
	 * = 1.5.
	 */
	public static int Ref_width = 720, Ref_height = 1280;
	public static int Prac_width, Prac_height;
	public static float Prac_density;
	public static float Ref_density = 320;
	/**
	 * Static guard: measurement and BLESQL setup run once per process. System.exit in
	 * FinishActivity resets it for the next launch.
	 */
	public static int FirstOpen = 0;
	private HomeWatcher mHomeWatcher;
	private ScreenObserver mScreenObserver;
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        // Must run before any content view is set on the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        res = this.getResources();
        if( FirstOpen == 0 ){
           FirstOpen = 1;
           DisplayMetrics dm = new DisplayMetrics();  
           getWindowManager().getDefaultDisplay().getMetrics(dm);
           Prac_width = dm.widthPixels;  
           // The status bar height is taken off so layouts fit below it. For example, 1920 px with
           // a 72 px bar gives Prac_height 1848.
           Prac_height = dm.heightPixels - getStatusBarHeight(MRAActivity.this);	           
           Prac_density = dm.densityDpi;  
           PracticeDensity = dm.density;
           // The fields are overwritten right after construction, so later code sees these values
           // until something replaces BLESQL.
           Variable.BLESQL = new BLEClass(this,"0000-0000-0000-0000");
           Variable.BLESQL.Name = "test1";
           Variable.BLESQL.MAC = "1200-0000-0000-0000";
           Variable.BLESQL.UUID = "1200-0000-0000-0000";
           Variable.BLESQL.Pass = "NoData" ;
           Variable.BLESQL.Ver = "V1.01" ;
           Variable.BLESQL.Model = "MODEL" ;
        }
        // The receiver, home watcher and screen observer are made per instance and released in
        // onDestroy.
        receiver = new CommReceiver(MRAActivity.this);
		InitHomeWatcher();
        initScreenObserver();
    }
	// 螢幕關閉時 結束程式
	private void initScreenObserver() {
		// Screen-off ends the app through FinishActivity; screen-on does nothing.
		mScreenObserver = new ScreenObserver(this);
		mScreenObserver.observerScreenStateUpdate(new ScreenObserver.observerScreenStateUpdateListener(){
			@Override
			public void onScreenOff() {
				Log.e(TAG, "onScreenOff");
				// 關閉APP
				FinishActivity(); 
			}
			@Override
			public void onScreenOn() { }
		});			
	}
	
	
	// 依 Home鍵 來判斷 離開程式處理流程
	private void InitHomeWatcher(){
		// A short home press ends the app and a long press is ignored. Watching starts here and
		// stops in onDestroy.
		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
		    @Override
		    public void onHomePressed() {
		    	Log.e(TAG, "onHomePressed");
		    	FinishActivity();
			}
			@Override
			public void onHomeLongPressed() { } 
		});
		mHomeWatcher.startWatch();
	}
	
	// 離開APP 動作
	private void FinishActivity(){
		Log.d(TAG,"FinishActivity");
		// The link is dropped before finishing. System.exit(0) then ends the whole process, not
		// only this activity.
		IMClass.DoDisConnection(MRAActivity.this);
		this.finish();
        System.exit(0);
	}
    
	/**
	 * Returns true only when it handled a pending disconnect. Setting DEVICE_SHOW_DIS makes later
	 * calls return false until DEVICE_OFF_LINE is set again.
	 */
	public boolean CheckBTdisconnect(){
		// 4: 斷線待顯示, 5: 斷線已處理
		if (IMClass.connectStatus == IMClass.DEVICE_OFF_LINE){
			Log.d(TAG, "DEVICE_SHOW_DIS");
        	Log.d(TAG, "IMClass.ExitBtn =" +IMClass.ExitBtn);
			// The state changes before any dialog or navigation, so a repeated call meets
			// DEVICE_SHOW_DIS and returns false.
			IMClass.connectStatus = IMClass.DEVICE_SHOW_DIS;
			// Without ExitBtn the user sees a reason dialog whose button navigates. With ExitBtn
			// set, navigation happens at once.
			if( !IMClass.ExitBtn ) {
				ShowBTdisconnect();
				IMClass.DoDisConnection(MRAActivity.this);
			} else {
				IMClass.DoDisConnection(MRAActivity.this);
				GoDeviceListActivity();
			}
			// Clearing is safe here: ShowBTdisconnect already read BackToMain in its switch before
			// this line runs.
			IMClass.BackToMain = IMClass.MSG_EMPTY;
			return true;
		} else return false;	
	}
	public void ShowBTdisconnect(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(MRAActivity.this);
		int Title = R.string.bluetooth_error_title;
		int Info = R.string.bluetooth_error_info;
		int BTN = R.string.bluetooth_error_btn;
		// Picks the title, message and button text by reason. Any unlisted reason falls to the
		// generic Bluetooth error texts.
		switch (IMClass.BackToMain) {
			case IMClass.MSG_PIN_ERR:
				Title = R.string.dialog_error_title;
				Info = R.string.dialog_error_info;
				BTN = R.string.dialog_error_btn;
				Log.d(TAG, "0905 MSG_PIN_ERR");
				// On a PIN error the stored Pass returns to "NoData" and is saved under the
				// current UUID.
				Variable.BLESQL.Pass = "NoData";
				Variable.BLESQL.SaveData(Variable.BLESQL.UUID);
				break;		
			case IMClass.MSG_MCU_NOREPLY:
				Title = R.string.bluetooth_disconnect_title;
				Info = R.string.bluetooth_disconnect_info;
				BTN = R.string.bluetooth_disconnect_btn;
				break;
			case IMClass.MSG_CONNECT_FAIL:
				Title = R.string.bluetooth_timeout_title;
				Info = R.string.bluetooth_timeout_info;
				BTN = R.string.bluetooth_timeout_btn;
				break;
			default:
				Title = R.string.bluetooth_error_title;
				Info = R.string.bluetooth_error_info;
				BTN = R.string.bluetooth_error_btn;
				break;
		}
		// Not cancelable, so the only way out is the button, which always calls
		// GoDeviceListActivity.
		dialog.setCancelable(false);
		dialog.setTitle(Title)
				.setMessage(Info)
				.setPositiveButton(BTN, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						GoDeviceListActivity();
					}
				}).show();
	}

    private void GoDeviceListActivity(){
    	Log.d(TAG, "1217 GoDeviceListActivity--");
    	// GoToBack makes later calls do nothing, so the list screen opens once even if the dialog
    	// and the direct path both reach here. Other code must clear it to allow another return.
    	if( !IMClass.GoToBack ) {
    		Log.d(TAG, "1217 IMClass.GoToBack = true");
    		IMClass.GoToBack = true;
			Intent intent = new Intent();
			intent.setClass(MRAActivity.this, DeviceListActivity.class);
			MRAActivity.this.startActivity(intent);
			MRAActivity.this.finish();
			// Page bookkeeping changes only when leaving RemoteControlActivity; other pages keep
			// NowPage and LastPage.
			if( Variable.NowPage == Variable.Page.RemoteControlActivity ) {
				Variable.NowPage = Variable.Page.DeviceListActivity;
				Variable.LastPage = Variable.Page.RemoteControlActivity;
			}
    	}
    }
	/**
	 * Reads the platform's internal status_bar_height resource id by reflection. Any failure, such
	 * as a missing class or field, is caught and 0 is returned, so Prac_height then keeps the full
	 * display height.
	 */
	public static int getStatusBarHeight(Context context){
	  int result = 0;
	  int sizeOne = 0;
	   
	  try {
	    Class<?> clazz = Class.forName("com.android.internal.R$dimen");
	    Object object = clazz.newInstance();
	    sizeOne = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
	    result = context.getResources().getDimensionPixelSize(sizeOne);
	   } catch (Exception e1) {
	     e1.printStackTrace();
	   }
	   return result;
	}
	@Override  
	protected void onDestroy() {
		  super.onDestroy();

		  // All three objects were created in onCreate, so they are non-null here.
		  receiver.DestroyCommReceiver();
		  mHomeWatcher.stopWatch();
		  mHomeWatcher = null;
		  mScreenObserver.stopScreenStateUpdate();
		  mScreenObserver = null;
	}
	
	/**
	 * Walks the view tree and detaches drawables and their callbacks. ImageView is tested before
	 * ViewGroup and TextView, and a group clears its children before its own background. Buttons
	 * and EditTexts are TextView subclasses, so they take the last branch.
	 */
	public void unbindDrawablesAll(View view) {
		if (view instanceof ImageView) {
			ImageView IVlayout = (ImageView) view;
			BitmapDrawable bitmap = (BitmapDrawable) IVlayout.getDrawable();
			if (bitmap != null) {
				bitmap.setCallback(null);
			}
			IVlayout.invalidate();
			IVlayout.setImageBitmap(null);
			IVlayout.setImageDrawable(null);
			if (view.getBackground() != null) IVlayout.getBackground().setCallback(null);
			IVlayout.setBackgroundDrawable(null);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawablesAll(((ViewGroup) view).getChildAt(i));
			}
			if (view.getBackground() != null)
				view.getBackground().setCallback(null);
			view.setBackgroundDrawable(null);
		} else if (view instanceof TextView) {
			TextView TVlayout = (TextView) view;
			TVlayout.removeCallbacks(null);
			TVlayout.setBackgroundDrawable(null);
		}
	}

	public void unbindDrawablesBG(View view) {
		if (view != null) {
			view.setBackgroundDrawable(null);			
		}
	}

    /**
     * Only the children of v are scaled, not v itself; nested plain FrameLayouts are reached
     * through ScaleView.
     */
    public static  void LayoutScanner(View v){
        if(v instanceof ViewGroup){
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ScaleView(((ViewGroup) v).getChildAt(i));
            }
        }
    }
    public static void ScaleView(View view){
        // The cast needs every scaled child to sit in a FrameLayout; any other params type throws
        // ClassCastException.
        FrameLayout.LayoutParams pxPicture = (FrameLayout.LayoutParams)view.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative constants, not sizes, and stay as they are.
        if( pxPicture.width > 0 )pxPicture.width = SizeW(pxPicture.width);
        if( pxPicture.height > 0 )pxPicture.height = SizeH(pxPicture.height);
        // Margins scale like sizes: a leftMargin of 100 on a 1080-wide screen becomes 100*1080/720
        // = 150.
        pxPicture.leftMargin = CoordX(pxPicture.leftMargin);
        pxPicture.topMargin = CoordY(pxPicture.topMargin); 
        // A height that scales down to 0, or was 0 already, becomes 1 px. For example, 1*800/1280
        // truncates to 0.
        if( pxPicture.height == 0 )pxPicture.height=1 ;
        // The class tests are exact matches, so subclasses of these widgets get only their params
        // scaled.
        if( view.getClass()==FrameLayout.class ) {
            LayoutScanner(view);	
        }
        else if((view.getClass()==TextView.class)||
            (view.getClass()==EditText.class)||
            (view.getClass()==Button.class)||
            (view.getClass()==ToggleButton.class)){
            TextView TextViewNow = ((TextView)view);
            if (TextViewNow.getTag()!=null ) {
                if ( TextViewNow.getTag().equals("AutoOneLineSize")){
                    // Integer division of width by character count: a 301 px width with 10
                    // characters gives 30 px.
                    TextViewNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, (pxPicture.width/TextViewNow.length()));
                }else if (TextViewNow.getTag().toString().indexOf("AutoNLineSize,")!=-1){
                    // Tag form "AutoNLineSize,N", where N is the base count. The size is the
                    // smaller of a height bound and a width bound. With N=2, 10 characters, width
                    // 300 and height 200: s1=2.6 gives 76.9, s2=11 gives 300/5.5 = 54.5, so 54.5
                    // px is used.
                    String[] Text1=TextViewNow.getTag().toString().split(",");
                    float baseTX = Integer.parseInt(Text1[1]);
                    float s1 = baseTX+(baseTX*0.3f);
                    float s2 = TextViewNow.length();
                    s2 = s2+(s2*0.1f);
                    if((pxPicture.height/s1)>(pxPicture.width/(s2/baseTX))){
                        TextViewNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, (pxPicture.width/(s2/baseTX)));
                    }else{
                        TextViewNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, (pxPicture.height/s1));
                    }
                }else if (TextViewNow.getTag().equals("AutoLineSize")){
                    // Tries 1 to 9 lines. Each try q allows a height of h/(1.3q) and a
                    // per-character width of w/(r1/q); the first q where the height bound is
                    // smaller wins, and q=10 ends the loop. With 20 characters (r1=22), w=300 and
                    // h=100: q=3 gives 25.6 < 40.9, so 25.6 px. If no q fits, the size stays
                    // unchanged.
                    float r1 = TextViewNow.length();
                    r1=r1+(r1*0.1f);
                    for( int q=1;q<10;q++){
                        float s3=q*0.3f+q;
                        float s4=r1/q;
                        if((pxPicture.height/s3)<(pxPicture.width/s4)){
                            TextViewNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, (pxPicture.height/s3));
                            q=10;                      
                        }
                    }
                }
            }else{
                // Untagged text scales by the height ratio: 32 px with Prac_height 1848 becomes
                // 32*1848/1280 = 46.
                TextViewNow.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeH((int) TextViewNow.getTextSize()));
            }
        }
        else if( view.getClass()==Switch.class ){   	
      		// The track is the transparent bitmap stretched to Padding wide and the view's height.
      		// Padding is a quarter of the width minus the longer label's width times a factor. The
      		// factor is 0.415 at 720 px wide and rises by about 0.0000833 per extra pixel, so it
      		// is about 0.445 at 1080.
      		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      			Bitmap src = ((BitmapDrawable) res.getDrawable(R.drawable.transparent)).getBitmap();
      			int w1 = src.getWidth();
      			int h1 = src.getHeight();
      			Bitmap resized;
      			float TextLength;
      			if( ((Switch)view).getPaint().measureText(((Switch)view).getTextOff().toString())
      			   >((Switch)view).getPaint().measureText(((Switch)view).getTextOn().toString()))
      				TextLength =((Switch)view).getPaint().measureText(((Switch)view).getTextOff().toString());
      			else TextLength =((Switch)view).getPaint().measureText(((Switch)view).getTextOn().toString());
      			float Padding =  (pxPicture.width*0.25f)-TextLength*(0.415f+(Prac_width-Ref_width)*(0.12f/0.0144f*0.00001f));
      			float Pheight = pxPicture.height;
      			Matrix matrix = new Matrix();
      			matrix.postScale(Padding/w1,Pheight/h1);
      			resized= Bitmap.createBitmap(src, 0, 0, w1, h1, matrix, true);
      			((Switch)view).setTrackDrawable(new BitmapDrawable(res, resized));
      			((Switch)view).setThumbTextPadding(0);
  				((Switch)view).setThumbTextPadding((int)Padding);
  				((Switch)view).setSwitchMinWidth(0);          		
      		}
        }
        
          // The params were changed in place, so they are set again to make the next layout pass
          // use them.
          view.setLayoutParams(pxPicture);  
    }	
    /**
     * Multiplying before dividing truncates only once: SizeW(100) at 1080 wide gives 150. The
     * product Value*Prac_width must fit in an int.
     */
    public static int SizeW(int Value) {
	    return Value*Prac_width/Ref_width;
    }
    public static int SizeH(int Value) {
	    return Value*Prac_height/Ref_height;
    }
    /**
     * Same formula as SizeW, used for positions instead of sizes.
     */
    public static int CoordX(int Value) {
        return Value*Prac_width/Ref_width;
    }
    public static int CoordY(int Value) {
        return Value*Prac_height/Ref_height;
    }
    /**
     * Scales in float and divides by the text size, with no truncation.
     */
    public static float PointsW(float Value, float TextSize) {
	    return Value*Prac_width/Ref_width/TextSize;
    }
    public static float PointsH(float Value, float TextSize) {
	    return Value*Prac_height/Ref_height/TextSize;
    }
    /**
     * Adding 0.5f before the int cast rounds positive values to nearest: 46 px at scaledDensity 3
     * gives 15.
     */
    public static int MRA_pxTosp(Context context, float pxValue) {
	    final float scale = context.getResources().getDisplayMetrics().scaledDensity;
	    return (int) (pxValue / scale + 0.5f);
    }
    public static int MRA_spTopx(Context context, float spValue) {
	    final float scale = context.getResources().getDisplayMetrics().scaledDensity;
	    return (int) (spValue * scale + 0.5f);
    }

}
