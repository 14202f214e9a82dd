/*
 * Backs a list view of watch devices. Each row shows a label plus the device name, and another
 * label plus the serial number. The row whose serial matches the current device serial from
 * ManbuConfig is highlighted, and the icon and text colors follow the item's online state. Rows
 * are recycled through a ViewHolder kept in the view tag, so each bind has to reset every visual
 * property it sets.
 */
package com.elvilor.s520watch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.MobileDevicAndLocation;

import java.util.List;

public class DeviceAdapter extends BaseAdapter {  
    private List<MobileDevicAndLocation> list = null;
    private Context context = null;
    
    public DeviceAdapter(List<MobileDevicAndLocation> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size() == 0 ? 0 : list.size();
    }
    
    /**
     * Only the reference is swapped here; the caller has to call notifyDataSetChanged for the list
     * view to redraw with the new data.
     */
    public void setList(List<MobileDevicAndLocation> list) {
        this.list = list;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // The layout is inflated with a null parent, so the root layout parameters from the
            // item XML are not applied and the list view gives the row its own.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_device, null);
            viewHolder.textview_deviceName = (TextView) convertView.findViewById(R.id.textView_device_name);
            viewHolder.textView_deviceNumber = (TextView) convertView.findViewById(R.id.textView_device_number);
            viewHolder.iv_device_state = (ImageView) convertView.findViewById(R.id.iv_device_state);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both labels are read from resources on every bind and put in front of the item values.
        // For example, the name row becomes the device name label followed by getDeviecName().
        String deviceName = context.getResources().getString(R.string.device_name1);
        String device = context.getResources().getString(R.string.device);
        
        viewHolder.textview_deviceName.setText(deviceName + list.get(position).getDeviecName());
        viewHolder.textView_deviceNumber.setText(device + list.get(position).getSerialnumber());
        
        // Only state values 0 and 1 change the icon and text colors. Any other value leaves them
        // as the item the recycled row showed before left them.
        int state = list.get(position).getDeviceOnLineState(); 
        
        // 当前选中的设备高亮显示
        if( list.get(position).getSerialnumber().equals( ManbuConfig.getCurDeviceSerialnumber() )) {
        	// The highlight uses a fixed ARGB literal, and the else branch sets white again so a
        	// recycled row does not keep the highlight. The item's serial number must not be null,
        	// because equals is called on it.
        	convertView.setBackgroundColor(0x4cc5d3fa);
        } else {
        	convertView.setBackgroundResource(R.color.white);
        }
        
        if(state == 0) { // 在线时为绿色
        	viewHolder.iv_device_state.setBackgroundResource(R.drawable.device_state_on);
        	viewHolder.textview_deviceName.setTextColor(context.getResources().getColor(R.color.green));
        	viewHolder.textView_deviceNumber.setTextColor(context.getResources().getColor(R.color.green));
        }else if(state == 1) { // 离线时为灰色
        	viewHolder.iv_device_state.setBackgroundResource(R.drawable.device_state_off);
        	viewHolder.textview_deviceName.setTextColor(context.getResources().getColor(R.color.gray));
        	viewHolder.textView_deviceNumber.setTextColor(context.getResources().getColor(R.color.gray));
        } 
        
        return convertView;
    }

    /**
     * Caches the three child views that are looked up once for each inflated row.
     */
    class ViewHolder {
        private TextView textview_deviceName = null;
        private TextView textView_deviceNumber = null;
        private ImageView iv_device_state ;     
    }
}
