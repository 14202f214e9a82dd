/*
 * Backs a list of alarm clock entries. Each row shows the time as zero-padded HH:MM and a switch
 * that reflects the entry's mode. Toggling a switch writes mode 1 or 0 straight into the entity
 * held in the switch's tag. The change therefore lands in the same list objects that getList
 * returns.
 */
package com.elvilor.s520watch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.entity.SHX520Alarmclock;
import com.elvilor.s520watch.view.SwitchView;

import java.util.List;

public class SchoolCheckAdapter extends BaseAdapter {  
	private List<SHX520Alarmclock.SHX520AlarmClockEntity>list = null;  
	public static List<SHX520Alarmclock.SHX520AlarmClockEntity> list_entity = null;
    private Context context = null;   
    private boolean flag = false;
    private View view = null;
    private int index;
    private SchoolCheckAdapter adapter;
    private int indexs;
    private String hourString;
    private String minuteString;
    private int hours;
    private int minute;
    private int mode;
    
    public SchoolCheckAdapter(List<SHX520Alarmclock.SHX520AlarmClockEntity> list, Context context) {
        this.list = list;
        this.context = context;
    }
   

    /**
     * Only the reference is swapped. getCount treats a null list as empty.
     */
    public void setList(List<SHX520Alarmclock.SHX520AlarmClockEntity> list) {
        this.list = list;
    }
    
    public List<SHX520Alarmclock.SHX520AlarmClockEntity>  getList() {
		return list;
	}

    @Override
    public int getCount() {
    	return list == null  ? 0 : list.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;      
        
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating with the parent and false applies the parent's layout parameters without
            // attaching the row; the list view attaches it itself.
            convertView = LayoutInflater.from(context).inflate( R.layout.item_listview_settingalarm, parent, false );
            viewHolder.textview_alarm = (TextView) convertView.findViewById(R.id.textView_alarm_time);
            viewHolder.switchView = (SwitchView) convertView.findViewById(R.id.switch_alarm);
            indexs = position;
            convertView.setTag(viewHolder);
        
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        /** 
         * 利用实体类来判断开关的状态*/
        
        final SHX520Alarmclock.SHX520AlarmClockEntity entity = list.get(position);
        // The tag is refreshed on every bind, so the listener below edits the entity this row
        // shows now, not the one it showed when it was created.
        viewHolder.switchView.setTag(entity);
        
        // getS is used as the minute value. For example, h 7 and s 5 give 07:05, while 12 and 30
        // give 12:30.
        hours = entity.getH();
        minute =entity.getS();
        
        if(hours < 10) {
        	hourString = "0" + String.valueOf(hours);
        } else {
        	hourString = String.valueOf(hours);
        }
        
        if(minute < 10) {
        	minuteString = "0" + String.valueOf(minute);
        } else {
        	minuteString = String.valueOf(minute);
        }
      
        
        viewHolder.textview_alarm.setText(hourString + ":" + minuteString);
        
        mode = entity.getMode();
   
        // Mode 0 shows the switch off, and any other value shows it on.
        if( mode == 0){
        	viewHolder.switchView.setSwitchStatus(false);
        }else {
        	viewHolder.switchView.setSwitchStatus(true);
        }
          
        // Each bind replaces the listener. The callback passes the new value through the shared
        // mode field and then into the entity taken from the tag of the view it receives: 1 when
        // opened, 0 when closed.
        viewHolder.switchView.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {
			
			@Override
			public void onSwitchChanged(View view, boolean open) {				
				if(open) {
					mode = 1;
				} else {
					mode = 0;
				}
				SHX520Alarmclock.SHX520AlarmClockEntity clockentity = (SHX520Alarmclock.SHX520AlarmClockEntity) view.getTag();
				clockentity.setMode(mode);
			}
		});
                       
        return convertView;  
    }

    /**
     * Holds the time text and the switch, looked up once for each inflated row.
     */
    class ViewHolder {
        private TextView textview_alarm = null;
        private SwitchView switchView = null;
    }
}
