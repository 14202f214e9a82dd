/*
 * Shows the current device's alarm clocks in a list and lets the user edit them and send them back
 * to the server. When the view is built, getAlarmTime fetches the alarms on a new thread; its
 * response fills the shared list, sets the adapter and adds a row-tap dialog for the time and
 * on/off switch. Edits change the entries in that list in place and are only kept locally until
 * the save button calls saveAlarm, which sends the whole list and, on success, replaces this page
 * with a SchoolCheckTimeFragment.
 */
package com.elvilor.s520watch.fragment;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.adapter.SchoolCheckAdapter;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.entity.SHX520Alarmclock;
import com.elvilor.s520watch.utils.NetHelper;
import com.elvilor.s520watch.utils.ToastUtil;
import com.elvilor.s520watch.view.SwitchView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolCheckFragment2 extends BaseFragment {
    /**
     * Working hour and minute for the dialog being edited; the time picker starts from them and
     * they are read back from the dialog text when it is confirmed.
     */
    public int Alarm_Hour;//闹钟 时钟
    public int Alarm_Minute ;// 分
    private Button button_sure ;
    private TextView textView_alarm_time;
    private ListView listView = null ;
    String timeString = null;
    private SwitchView switchView_alarm = null;
    private SchoolCheckAdapter schoolCheckAdapter = null;
    /**
     * Position of the row whose dialog was opened last; saved into the entry as a 1-based index.
     */
    private int index = 0;
    /**
     * Alarm mode for the open dialog: 1 when its switch is on, 0 when off.
     */
    private int mode = 0 ;
    /**
     * Holds the alarm entries that are shown, edited and saved; the adapter gets this same list
     * object.
     */
    private List<SHX520Alarmclock.SHX520AlarmClockEntity> list = null ;
    private FragmentManager manager = null ;
    private FragmentTransaction transaction = null ;
    private boolean flag = true ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
        initPreviousPage();
        // 初始化Fragment
        rootView = inflater.inflate(R.layout.fragment_settingalarm, null);
        listView = (ListView)rootView. findViewById(R.id. listView_settingalarm);

        // Starts empty; the button sends nothing until the fetch has set the adapter.
        list = new ArrayList<SHX520Alarmclock.SHX520AlarmClockEntity>() ;
        button_sure = (Button)rootView. findViewById(R.id. button_setting);
        // The fetch starts as soon as the view is inflated, so the save button is wired while the
        // request may still be running.
        getAlarmTime();
        button_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the alarms are fetched the list is empty, and sending it would wipe the
                // watch's alarms. The page is replaced once the save succeeds.
                if (schoolCheckAdapter == null) {
                    ToastUtil.show(context, R.string.tips_data_operation_fail);
                    return;
                }
                saveAlarm();
            }
        });
        return rootView;
    }
    /**
     * Requests the alarms for the current device's serial number and, when the reply succeeds,
     * binds them to the list view and installs the row-tap editor.
     */
    public void getAlarmTime() {
        Map<String, Object> alarm_parms = new HashMap<String, Object>();
        String Serialnumber = ManbuConfig.CurDevice.getSerialnumber();
        alarm_parms.put("Serialnumber", Serialnumber);
        // request runs on a new thread and returns the parsed SHX520Alarmclock; response then gets
        // it wrapped in a ReturnValue.
        mApiExcutor.excuteOnNewThread(Api.SHX520Getalarmclock, new ApiAction<SHX520Alarmclock>() {
            @Override
            public SHX520Alarmclock request(int apiId) {
                return NetHelper.getInstance().invoke(Api.getApi(apiId), alarm_parms,
                        SHX520Alarmclock.class, getActivity());
            }
            @Override
            public boolean isSuccessed(SHX520Alarmclock result) {
                return super.isSuccessed(result);
            }

            @Override
            public void response(ReturnValue returnValue) {
                // A failed reply changes nothing: the list stays empty and the adapter stays null,
                // so the save button only shows the failure toast.
                if (returnValue.isSuccess) {
                    SHX520Alarmclock shx520Alarmclock = (SHX520Alarmclock)
                            returnValue.result;
                    // The list from the server replaces the empty one, and the adapter is built on
                    // that same object, so later edits to its entries appear after
                    // notifyDataSetChanged.
                    list =  shx520Alarmclock.getSHX520AlarmClockEntity();
                    schoolCheckAdapter = new SchoolCheckAdapter(list, context);
                    listView.setAdapter(schoolCheckAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> arg0, View view,
                                                final int position, long arg3) {
                            // Each tap builds a new dialog from popwindow_alarm and points the
                            // shared textView_alarm_time and switchView_alarm fields at its views.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.popwindow_alarm, null);
                            builder.setView(layout);
                            textView_alarm_time = (TextView) layout.findViewById(R.id.textview_alarm_times);
                            // Hour and minute are padded to two digits, so an entry with H 7 and S
                            // 5 is shown as "07:05".
                            String hourString = null ;
                            if (list.get(position).getH() < 10) {
                                hourString = "0"+list.get(position).getH();
                            } else {
                                hourString = String.valueOf(list.get(position).getH());
                            }

                            String minuteString = null ;
                            if (list.get(position).getS() < 10) {
                                minuteString = "0"+list.get(position).getS();
                            } else {
                                minuteString = String.valueOf(list.get(position).getS());
                            }
                            textView_alarm_time.setText(new StringBuilder().append(hourString).append(":").append(minuteString).toString());
                            switchView_alarm = (SwitchView) layout.findViewById(R.id.switchView_alarm);
                            // A mode of 0 shows the switch off; any other value shows it on.
                            int alarm_mode = list.get(position).getMode();
                            if (alarm_mode == 0) {
                                switchView_alarm.setSwitchStatus(false);
                            } else {
                                switchView_alarm.setSwitchStatus(true);
                            }

                            index = position ;
                            textView_alarm_time.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // The picker opens at the current clock time, not at the alarm
                                    // time shown in the dialog.
                                    Calendar calendar = Calendar.getInstance();
                                    Alarm_Hour = calendar.get(Calendar.HOUR_OF_DAY);
                                    Alarm_Minute = calendar.get(Calendar.MINUTE);
                                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                                            new TimePickerDialog.OnTimeSetListener() {
                                                @Override
                                                public void onTimeSet(TimePicker view, int hour,
                                                                      int minute) {
                                                    String hourString = null;
                                                    if (hour < 10) {
                                                        hourString = "0" + hour;
                                                    } else {
                                                        hourString = String.valueOf(hour);
                                                    }

                                                    String minuteString = null;
                                                    if (minute < 10) {
                                                        minuteString = "0" + minute;
                                                    } else {
                                                        minuteString = String.valueOf(minute);
                                                    }

                                                    // Only the text and the working fields change here;
                                                    // the entry itself is updated when the dialog is
                                                    // confirmed.
                                                    Alarm_Hour = hour;
                                                    Alarm_Minute = minute;

                                                    textView_alarm_time.setText(new StringBuilder().append(hourString).append(":").append(minuteString).toString());

                                                }
                                            }, Alarm_Hour, Alarm_Minute, true);
                                    timePickerDialog.show();
                                }
                            });
                            // Tracks the switch while the dialog is open; the positive button
                            // reads the switch again, so the stored mode follows its final state.
                            switchView_alarm.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {
                                @Override
                                public void onSwitchChanged(View view, boolean open) {
                                    if (open) {
                                        mode = 1;
                                    } else {
                                        mode = 0;
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            });
                            builder.setPositiveButton(R.string.sure,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // This toast shows the working hour and minute as they are
                                    // before the dialog text is parsed below.
                                    Toast.makeText(getActivity(), Alarm_Hour + ":" + Alarm_Minute, Toast.LENGTH_SHORT).show();
                                    // The time comes from the dialog text, so "07:05" splits into
                                    // "07" and "05" and parses to hour 7 and minute 5.
                                    String[] time = textView_alarm_time.getText().toString().split(":");
                                    Alarm_Hour = Integer.parseInt(time[0]);
                                    Alarm_Minute = Integer.parseInt(time[1]);
                                    if (switchView_alarm.getSwitchStatus()) {
                                        mode = 1;
                                    } else {
                                        mode = 0;
                                    }
                                    // The tapped entry is changed in place; nothing is sent to the
                                    // server until the save button is pressed.
                                    SHX520Alarmclock.SHX520AlarmClockEntity shx520 = list.get(position);
                                    shx520.setH(Alarm_Hour);
                                    shx520.setS(Alarm_Minute);
                                    shx520.setMode(mode);
                                    // The stored index is one more than the row position, so the
                                    // third row, at position 2, gets index 3.
                                    shx520.setIndex(index+1);
                                    list.set(position,shx520);
                                    // Refreshes the rows so the new time and mode show in the
                                    // list.
                                    schoolCheckAdapter.notifyDataSetChanged();
                                }
                            });
                            builder.show();

                        }
                    });

                }
            }
        }, null);
    }
    /**
     * Sends the full list, keyed by the device serial number, as one complex parameter; the text
     * the server returns is not used, and only a successful save leaves the page.
     */
    public void saveAlarm(){
        Map<String, Object> alarm_parms = new HashMap<String, Object>();
        // Wraps the list in a new SHX520Alarmclock whose _id is the current device's serial
        // number, so every entry is sent, edited or not.
        SHX520Alarmclock Alarmclock = new SHX520Alarmclock();
        Alarmclock.setSHX520AlarmClockEntity(list);
        Alarmclock.set_id(ManbuConfig.CurDevice.getSerialnumber());
        alarm_parms.put("SHX520AlarmClock",Alarmclock);
        mApiExcutor.excuteOnNewThread(Api.SHX5200SetAlarmclock, new ApiAction<String>() {
            @Override
            public String request(int apiId) {
                // The wrapper is sent as a complex parameter under the name "SHX520AlarmClock",
                // and the reply is read as a String.
                return NetHelper.getInstance().invokeWithComplexParam(Api.getApi(apiId),"SHX520AlarmClock",
                        alarm_parms.get("SHX520AlarmClock"), String.class,getActivity());
            }

            @Override
            public boolean isSuccessed(String result) {
                return super.isSuccessed(result);
            }

            @Override
            public void response(ReturnValue returnValue) {
                if (returnValue.isSuccess) {
                    SchoolCheckTimeFragment timeFragment = new SchoolCheckTimeFragment() ;

                    // The current SchoolCheckTimeFragment is looked up through the support
                    // fragment manager so its previous page can be passed on.
                    manager = context.getSupportFragmentManager();
                    SchoolCheckTimeFragment currentTimeFragment = (SchoolCheckTimeFragment) context.getFragment(manager,
                            SchoolCheckTimeFragment.class);

                    transaction = manager.beginTransaction();
                    // The new page takes the found fragment's previous page, then replaces the
                    // content of layout_fragment_listitem.
                    timeFragment.setPreviousPage(currentTimeFragment.getPreviousPage());
                    transaction.replace(R.id.layout_fragment_listitem, timeFragment);
                    transaction.commit();
                } else {
                    // On failure the page stays open with the edited list, so the user can press
                    // save again.
                    ToastUtil.show(context, R.string.tips_data_operation_fail);
                }
            }
        }, null);
    }


}
