/*
 * Backs a list of Bluetooth devices in which each row is a SlideView with a delete holder.
 * setDataSource copies the devices into position-keyed SparseArrays and creates one SlideView per
 * position. The first getView call for a position wraps an inflated row into that SlideView; every
 * call rebinds the name and tags the row with its device. A shared slide listener calls shrink on
 * the previously opened row when another row slides.
 */
package com.elvilor.s520watch.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.view.SlideView;

import java.util.LinkedHashMap;

public class BluetoothDeviceListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mLayoutInflater;
	private SparseArray<BluetoothDevice> data = new SparseArray<BluetoothDevice>();
	private SparseArray<SlideView> items = new SparseArray<SlideView>();
	private View.OnClickListener mOnItemDeleteListener;
	private SlideView mLastSlideViewWithStatusOn;
	/**
	 * Shrinks the last row that reported itself open whenever a different row slides, and
	 * remembers a row only when it reports SLIDE_STATUS_ON.
	 */
	private SlideView.OnSlideListener mOnSlideListener = new SlideView.OnSlideListener() {

		@Override
		public void onSlide(View view,int status){
			//关闭上一个slideview
			if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
				mLastSlideViewWithStatusOn.shrink();
			}
			//展开状态时记录当前view
			if(status==SlideView.SLIDE_STATUS_ON){
				mLastSlideViewWithStatusOn = (SlideView)view;
			}
		}
	};

	public BluetoothDeviceListAdapter(Context context){
		this.context = context;
		mLayoutInflater=LayoutInflater.from(context);
	}

	/**
	 * 获取蓝牙列表数据源
	 *
	 * @param devices
	 *            key:mac地址 value：蓝牙信息
	 */
	public void setDataSource(LinkedHashMap<String, BluetoothDevice> devices) {
		// A null map leaves the current rows unchanged.
		if (devices != null) {
			int i = 0;
			// Positions follow the LinkedHashMap iteration order, which is insertion order. Each
			// device gets its own SlideView created up front. A later call replaces the whole list.
			data.clear();
			items.clear();
			for (BluetoothDevice bd:devices.values()) {
				data.append(i, bd);
				SlideView mSlideView = new SlideView(context);
				items.append(i, mSlideView);
				i++;
			}
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's SlideView; getItemData gives the device at the same position.
		return items.get(position);
	}

	public BluetoothDevice getItemData(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setOnItemDeleteListener(View.OnClickListener l) {
		this.mOnItemDeleteListener = l;
	}

	@Override
	public View getView(int position,View convertView,ViewGroup parent) {
		//重用视图，重载view
		BluetoothDevice bd = getItemData(position);
		// Only a new row is wrapped in this position's SlideView. A recycled convertView is the
		// SlideView of whichever position built it, and only its name and tags are rebound below.
		if(convertView==null){//首次加载视图

			convertView = mLayoutInflater.inflate(R.layout.item_popupwindow_bluetooth_device, null);
			SlideView mSlideView = items.get(position);
			mSlideView.setContentView(convertView);
			mSlideView.setOnSlideListener(mOnSlideListener);
			// The holder is looked up in the SlideView after setContentView, and one delete
			// listener serves every row.
			RelativeLayout delete_holder = ((RelativeLayout)mSlideView.findViewById(R.id.holder));
			delete_holder.setOnClickListener(mOnItemDeleteListener);
			mSlideView.setBackgroundResource(R.drawable.bluetooth_device_item_selector);

			mSlideView.shrink();
			convertView = mSlideView;
		}
		TextView tv = ViewHolder.get(convertView, R.id.bluetooth_device_name);
		tv.setText(bd.getName());
		// The delete listener reads the shown row's device from this tag.
		convertView.findViewById(R.id.holder).setTag(bd);
		//convertView tag设置为BluetoothDevice对象
		convertView.setTag(bd);
		
		return convertView;
	}
	/**
	 * Caches child lookups per row in a SparseArray kept under a keyed tag. The layout id is the
	 * key, so the cache doesn't clash with the plain tag set in getView.
	 */
	private static class ViewHolder {
		@SuppressWarnings("unchecked")//关闭JAVAC的检查
		public static <T extends View> T get(View view, int id) {      
	        SparseArray<View> viewHolder = (SparseArray<View>)view.getTag(R.layout.item_popupwindow_bluetooth_device);
	     
	        if (viewHolder == null) {    
	            viewHolder = new SparseArray<View>();      
	            view.setTag(R.layout.item_popupwindow_bluetooth_device,viewHolder);     
	        }
	      
	        View childView = viewHolder.get(id);     
	        if (childView == null) {   
	            childView = view.findViewById(id);    
	            viewHolder.put(id, childView);
	        }
	        return (T) childView;
	    } 
	}
}
