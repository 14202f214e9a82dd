/*
 * Application subclass that stores itself in a static field in onCreate and installs a crash
 * handler there. Holds static, process-wide state: a list of registered activities and a map used
 * as a global cache. exit finishes every listed activity and then ends the process.
 */
package com.elvilor.s520watch.config;

import android.app.Activity;
import android.app.Application;

import com.elvilor.s520watch.utils.CrashHandler;
import com.elvilor.s520watch.utils.LogUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ManbuApplication extends Application {
    /**
     * Null until onCreate runs, so getInstance returns null before then.
     */
    protected static ManbuApplication INSTANCE;
    
    /**
     * Only addActivity fills this list; no code here removes entries.
     */
    public static final List<Activity> activityList = new LinkedList<Activity>();// activity 栈 
    
    /** 
     * 用HashMap做全局缓存 
     */  
    public static final Map<String, Object> chache = new HashMap<String, Object>();
    
    protected LogUtil.AndroidLogger Log=LogUtil.getLogger(this);

    @Override  
    public void onCreate() 
    {  
        super.onCreate();  
        INSTANCE = this;
        Log.d("onCreate()", "ManbuCoreApplication come in");
        // 自定义异常回调函数
        CrashHandler crashHandler= CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
    }  
    
    /** 
     * 单例的获取自身实例 
     *  
     * @return the application instance 
     */  
    public static ManbuApplication getInstance() 
    {  
        return INSTANCE;  
    } 
    
    /** 
     * 将activity加入activity栈 
     */  
    public void addActivity(Activity activity)
    {  
      ManbuApplication.activityList.add(activity);
    }
    
    /** 
     * 一键退出全部的activity 
     */  
    public void exit() 
    {  
        for (Activity activity : ManbuApplication.activityList) 
        {  
            if (activity != null) 
            {  
                activity.finish();  
            }  
        }  
        // Ends the process right after the finish calls, without waiting for the activities to
        // close.
        System.exit(0);  
    }
}
