/*
 * Receives a broadcast that carries an integer OPTION extra and acts on it. The only handled code
 * restarts PopMessageService when RunningTaskUtil reports that it is not running. Any other or
 * missing code is only logged.
 */
package com.elvilor.s520watch.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.service.PopMessageService;
import com.elvilor.s520watch.utils.LogUtil;
import com.elvilor.s520watch.utils.RunningTaskUtil;

/**
 * <h3>描述</h3>
 * <p>
 * 系统广播
 * </p>
 */
public class XSKSystemBroadcastReceiver extends BroadcastReceiver {
    
    /**
     * Action name made from the app package name plus this receiver's path, for senders to address
     * this receiver.
     */
    public static final String ACTION = ManbuConfig.APP_PACKAGE_NAME+".broadcastReceiver.XSKSystemBroadcastReceiver";
    
    /**
     * 弹窗消息服务
     */
    public static final int OPTION_CODE_enablePopMessageService = 1;
    
    /**
     * 定义广播的参数
     */
    public static final String OPTION = "OPTION";
    
    
    LogUtil.AndroidLogger Log = LogUtil.getLogger(this);
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("XSKSystemBroadcastReceiver", "XSKSystemBroadcastReceive接收到广播");
        // A missing OPTION extra yields -1, which matches no case and falls through to the logging
        // branch.
        int option_code = intent.getIntExtra(OPTION, -1);
        switch (option_code) {
            case OPTION_CODE_enablePopMessageService:
                enablePopMessageService(context);
                break;
            default:
                Log.i("XSKSystemBroadcastReceiver:ERROR", "没有这样的OPTION_CODE:" + option_code);
                break;
        }
    }
    
    public void enablePopMessageService(Context context) {
        if (RunningTaskUtil.isServiceRun(context, PopMessageService.class)) {
            Log.i("XSKSystemBroadcastReceiver", "PopMessageService正在运行...");
        } else {
            // The static flag is set before startService is called, so it already reads true while
            // the service is still starting.
            PopMessageService.isRunning = true;
            Intent intent = new Intent(ManbuConfig.APP_PACKAGE_NAME + ".SERVICE_POP_MESSAGE");
            intent.addCategory("android.intent.category.default");
			// Restricting the intent to the app's own package lets startService resolve this
			// action-based intent, which Android rejects for services when neither a package nor a
			// component is set.
			intent.setPackage(ManbuConfig.APP_PACKAGE_NAME);
            Log.i("XSKSystemBroadcastReceiver", "重新启动PopMessageService...");
            context.startService(intent);
        }
    }
}
