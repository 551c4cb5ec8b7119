/*
 * Turns a list of string maps into rows for a list view. Each new row is inflated from
 * device_item, rescaled by MRAActivity.LayoutScanner and given a ViewTag holder, and recycled rows
 * reuse that holder. Rows take their two texts from the "device_tv" and "device_tv2" keys and
 * their id from "position". refresh swaps in a new list and redraws.
 */
package com.dalrito.Library;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvetix.remote.DeviceListActivity;
import com.torvetix.remote.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceListAdapter extends BaseAdapter{
	private DeviceListActivity devicelistactivity;
    private String Tag_eucaly = "eucaly test.....";
	private boolean TAG_Eucaly = false;
    private  ArrayList<HashMap<String, String>> list = null;  
    private  LayoutInflater myinflater;
    private ViewTag viewTag;
    private static boolean initGUI = false ;
    public DeviceListAdapter(DeviceListActivity devicelistactivity,
    		ArrayList<HashMap<String, String>> list) {
        this.devicelistactivity = devicelistactivity;
        this.myinflater = LayoutInflater.from(devicelistactivity); 
        this.list=list;
    }
    /**
     * The adapter keeps the caller's list object itself, so later edits to it appear on the next
     * redraw. notifyDataSetChanged makes the list view call getCount and getView again.
     */
    public void refresh( ArrayList<HashMap<String, String>> list ){ 
        if( TAG_Eucaly )Log.d(Tag_eucaly, "refresh");
        this.list=list; 
    	this.notifyDataSetChanged();
    }
	@Override  
	public int getCount() {  
	    return list.size();  
	}  
	  
	@Override  
	public Object getItem(int position) {  
	    return list.get(position);  
	}  
	  
	@Override  
	public long getItemId(int position) {  
	    // A missing or non-numeric "position" value makes Long.valueOf throw
	    // NumberFormatException.
	    return Long.valueOf(list.get(position).get("position"));  
	}  
	@Override  
	public View getView(int position, View convertView, ViewGroup parent) {
	    if (convertView == null) {  
		    convertView = myinflater.inflate(R.layout.device_item ,null);
		    viewTag = new ViewTag(
	            convertView.findViewById(R.id.divce_tv),  
	            convertView.findViewById(R.id.divce_tv2),
	            convertView.findViewById(R.id.imageView1) );
		    // Scaling runs only for freshly inflated rows. Recycled rows already carry scaled
		    // layout params and would be scaled a second time.
		    MRAActivity.LayoutScanner(convertView);
	    }  
	    else {  
	        viewTag = (ViewTag) convertView.getTag();  
	    }   
	    viewTag.tv1.setText(list.get(position).get("device_tv"));  
	    viewTag.tv2.setText(list.get(position).get("device_tv2"));  
	    // A value of 0 hides the image and frees its space; any other value shows it.
	    if( Variable.RenameChange == 0 )viewTag.imageView1.setVisibility(View.GONE);
	    else viewTag.imageView1.setVisibility(View.VISIBLE);

        convertView.setTag(viewTag);  
        return convertView;	
	}
	
    public class ViewTag{  
        TextView tv1;  
        TextView tv2; 
        ImageView imageView1; 
        public ViewTag(TextView tv1,TextView tv2,ImageView imageView1){  
            this.tv1=tv1; 
            this.tv2=tv2; 
            this.imageView1=imageView1;
        }  
    } 
}
