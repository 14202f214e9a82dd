package com.elvilor.s520watch.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.entity.ReturnValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 执行主任务
 */
public class ApiExcutor {
	
	private Context mContext;
	
	private Handler mHandler;
	
	private static final ApiAction defaultAction = ApiAction.defaultAction;
	
	/**
	 * Keyed by method name, so a method on ApiAction named exactly like an Api.getApi(...) string
	 * takes the place of action.request() in invoke().
	 */
	private static final Map<String,Method> store = new HashMap<String,Method>();
	
	private static final List<StoppableThread> threadPool = new ArrayList<StoppableThread>();
	
	/**
	 * 缓存action中参数为(Context, Map)的回调方法
	 */
	static{
		// Only methods declared on ApiAction itself count, not inherited ones, and only those
		// taking exactly (Context, Map).
		Class<ApiAction>  cls = ApiAction.class;
		Method[] ms = cls.getDeclaredMethods();
		for (Method m : ms) {
			Class[] types  = m.getParameterTypes();
			if(types.length == 2 && types[0] == Context.class && types[1] == Map.class){
				// Lets non-public methods be called through reflection as well.
				m.setAccessible(true);
				store.put(m.getName(), m);
			}
		}
	}
	
	public void onDestroy(){
		defaultAction.onDestroy(Api.getPopMessage);
	}
	
	public static ApiExcutor newInstance(Context context){
		return new ApiExcutor(context);
	}

	public Handler getHandler() {
		return mHandler;
	}
	
	private ApiExcutor(Context context){
		this.mContext = context;
		// The no-argument Handler binds to the Looper of the constructing thread, so responses
		// arrive on whichever thread called newInstance().
		this.mHandler = new Handler(){
			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public void handleMessage(Message msg) {
				// Every message must carry a ReturnValue; anything else posted through
				// getHandler() fails this cast.
				ReturnValue returnValue = (ReturnValue)msg.obj;
				ApiAction action = returnValue.action;
				action.response(returnValue);
			}
		};
	}
	/**
	 * 在新线程中执行 任务
	 * @param apiId 任务id
	 * @param action 任务动作
	 * @param map 参数
	 */
	public <T> void excuteOnNewThread(final int apiId, final ApiAction<T> action, final Map<String,Object> map){
		final String api = Api.getApi(apiId);
		// The name follows "<Context simple name>[<api>]@<millis>".
		StoppableThread thread = new StoppableThread(mContext.getClass().getSimpleName()+"["+api+"]@" + System.currentTimeMillis()) {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			protected void taskBody() throws InterruptedException {
				// After a reflection failure the result is null, and that null still reaches
				// isSuccessed() and response().
				T result = invoke(apiId,action,map,api);
				//设置请求结果，以用于向UI线程反馈任务结果
				ReturnValue returnValue = new ReturnValue();
				returnValue.api = api;
				returnValue.result = result;
				returnValue.action = action;
				returnValue.isSuccess = action.isSuccessed(result);
				Message msg = mHandler.obtainMessage();
				msg.obj = returnValue;
				mHandler.sendMessage(msg);
			}
		};
		thread.setRunOnlyOnce(true);//只执行此后台线程一次
		// threadPool is static and shared by every instance; finished threads stay in it until a
		// stopThread call removes them.
		threadPool.add(thread);
		thread.start();
	}
	/****
	 * 反射调用相应方法
	 * @param apiId
	 * @param action
	 * @param map
	 * @param api
	 * @throws InterruptedException 
	 */
	private <T> T invoke(int apiId, ApiAction<T> action, Map<String, Object> map,String api) throws InterruptedException {
		T result = null;
		// A method cached in store wins over action and runs on the shared defaultAction. Without a
		// store entry, action must be non-null.
		if(store.containsKey(api)){
			Method method = store.get(Api.getApi(apiId));
			try {
				result = (T) method.invoke(defaultAction, mContext, map);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}else {
			result = action.request(apiId);
		}
		return result;
	}
	/**
	 * 在当前线程中执行任务
	 * @param apiId 任务id
	 * @param action 任务动作
	 * @param map 参数
	 */
	public <T> T excuteOnCurrentThread(int apiId, ApiAction<T> action, Map<String, Object> map) {
		String api = Api.getApi(apiId);
		Object o = null;
		// The order here is the reverse of invoke(): a non-null action always wins. With a null
		// action and no store entry, the result is null.
		if (action != null) {
			o = action.request(apiId);
		} else if (store.containsKey(api)) {
			try {
				Method method = store.get(api);
				// After a reflection failure, execution falls through and returns null.
				return (T) method.invoke(defaultAction, mContext, map);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return (T) o;
	}
	
	/**
	 * 启动服务中的任务
	 * @param apiId 任务id
	 * @param action 任务动作
	 * @param parms 参数
	 * @param isRunOnNewThread 是否在新线程中执行任务
	 */
	public <T> void enableServiceTask(final int apiId, final ApiAction<T> action, final Map<String, Object> parms, boolean isRunOnNewThread) {
		final String api = Api.getApi(apiId);
		if(isRunOnNewThread){
			// Unlike excuteOnNewThread, this thread is not set to run once and its result is never
			// posted to the handler.
			StoppableThread thread = new StoppableThread(mContext.getClass().getSimpleName()+"["+api+"]@" + System.currentTimeMillis()) {
				@Override
				protected void taskBody() throws InterruptedException {
					invoke(apiId, action, parms, api);
				}
			};
			threadPool.add(thread);
			thread.start();
		}else{
			try {
				invoke(apiId,action,parms,api);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 关闭新线程
	 * @param apiId 任务id
	 */
	public void stopThread(int apiId){
		String prefix = mContext.getClass().getSimpleName()+"["+Api.getApi(apiId)+"]@";
		for (int i = 0; i < threadPool.size(); i++) {
			StoppableThread thread = threadPool.get(i);
			// Threads of other apis stay in the pool while they run, so stopThread() can still end them.
			if (thread != null && (!thread.isAlive() || thread.getName().startsWith(prefix))) {
				if (thread.isAlive()) {
					StoppableThread.stopThreadByName(thread.getName());
				}
				threadPool.remove(thread);
				// Steps back so the entry that shifted into slot i after the removal is not
				// skipped.
				i--;
			}
		}
	}
	/**
	 * 关闭所属线程工厂中的所有线程
	 */
	public void stopThread(){
		// The pool is static, so this ends live threads started by every instance.
		for (int i = 0; i < threadPool.size(); i++) {
			StoppableThread thread = threadPool.get(i);
			if (thread != null) {
				if (thread.isAlive()) {
					thread.terminate();
				}
				threadPool.remove(thread);
				i--;
			}
		}
	}
}
