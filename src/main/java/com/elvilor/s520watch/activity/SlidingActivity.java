/*
 * Shows a content view with a side menu that slides in from the left, moved by horizontal drags on
 * the content or by the home button. The menu is hidden by a negative left margin. While the
 * finger moves, the margin follows it between leftEdge and rightEdge. On release, the drag
 * distance and the VelocityTracker speed decide whether to finish opening or closing. A ScrollTask
 * finishes the move in shrinking steps, posting each step to the UI thread, then sets
 * isMenuVisible; every scroll toward the menu also puts a new MapFragment into the menu container.
 */
package com.elvilor.s520watch.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.fragment.MapFragment;

//侧边栏界面
public class SlidingActivity extends BaseActivity implements View.OnTouchListener {
	/**
     * 滑动的最小速度  
     */  
    public static final int SNAP_VELOCITY = 200;  // 滑动的最小速度   
    /**
     * FragmentManager fragmentManager
     */
	private FragmentManager manager = null;
    /**  
     * 屏幕宽度值。  
     */  
    private int screenWidth;  
  
   
    /**  
     * 用于计算手指滑动的速度。  
     */  
    private VelocityTracker mVelocityTracker;  
  
    /**  
     * menu界面能够滑动的最右边界值，不用修改  */    
    private int rightEdge = 0;  

    /**  
     * menu界面能够滑动的最左边界值。 
     * leftEdge初始化为-menuParams.width
     */  
    private  int leftEdge;
  
    /**  
     * menu界面展示出来的宽度，宽度值等于屏幕宽度减去menuPadding的值。  
     * menuPadding
     */  
    private int menuPadding ; 
  
    /**  
     * 主内容的布局。  
     */  
    private View content;
  
    /**  
     * menu的布局。
     */  
    private View menu;  
  
    /**  
     * menu的布局参数。  
     */  
    private LinearLayout.LayoutParams menuParams;  
  
    /**  
     * 手指按下时的横坐标。  
     */  
    private float xDown;  
  
    /**  
     * 手指移动时的横坐标。  
     */  
    private float xMove;  
  
    /**  
     * 手指抬起时的横坐标。  
     */  
    private float xUp;  
  
    /**  
     * menu界面当前的可见状态，初始为隐藏状态
     */  
    private boolean isMenuVisible;  

    /**
     * 左上角的home键，用来响应点击事件实现菜单栏和地图的切换
     */
    private ImageButton imageButton_home;
    /**
     * 获取屏幕尺寸定义
     */
    private Display mDisplay=null;
   
  	@Override
  	protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        
        setContentView(R.layout.activity_main);  
        // initValues must run before the listener is set, because it is what looks up content;
        // manager is fetched afterwards, which works because initView is only reached from a later
        // touch or click.
        initValues(); 
        content.setOnTouchListener(this);
        /**
    	 * FragmentManager是一个用来在activity中管理Fragment的工具类。它提供了在activity运行时向activity添加、删除或替换Fragment的功能
    	 * FragmentManager manager获取
    	 */
       manager = getSupportFragmentManager();
    }  
  	  
    /**
     * 将MapFragment加入到menu布局中
     */
    protected void initView() {
       // Runs on every scroll toward the menu, including a snap back after a short drag; each call
       // replaces the map fragment in layout_fragment_sliding with a new one.
       MapFragment mapFragment = new MapFragment();
       FragmentTransaction transaction = manager.beginTransaction();
       //将 MapFragment mapFragment加入到 子布局R.id.layout_fragment_sliding中
	   transaction.replace(R.id.layout_fragment_sliding, mapFragment, "map_fragment");
	   transaction.commit();
    }
  
    /**  
     * 定义各个视图的大小
     * menuPadding=0.18*screenWidth  content.getLayoutParams().width=screenWidth menuParams.width = screenWidth - menuPadding;
     */  
    private void initValues() {  
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
        // Width of the default display in pixels; every edge and threshold below is derived from
        // it.
        screenWidth = wm.getDefaultDisplay().getWidth();  
        mDisplay = getWindowManager().getDefaultDisplay();

        // For a 1080-pixel screen: menuPadding = (int)194.4 = 194, the menu is 886 wide and
        // leftEdge is -886.
        menuPadding = (int)(screenWidth * 0.18);
        content = findViewById(R.id.layout_sliding_map);  
        menu = findViewById(R.id.layout_fragment_sliding);  
        menuParams = (LinearLayout.LayoutParams) menu.getLayoutParams(); 
        // 这里将menu的宽度设置为屏幕宽度减去menuPadding的值，  
        menuParams.width = screenWidth- menuPadding;  
        leftEdge = -menuParams.width;
        // A left margin equal to minus the menu width puts the menu just off the left of the
        // screen, the hidden state; 0 (rightEdge) is the fully shown state.
        menuParams.leftMargin = leftEdge;  
        // 将content的宽度设置为屏幕宽度
        content.getLayoutParams().width = screenWidth;  
        //homebutton
        imageButton_home = (ImageButton)findViewById(R.id.button_home_slidingmap);
        // The toggle reads isMenuVisible, which only a finished ScrollTask updates, so a tap
        // during a running scroll still sees the state from before it.
        imageButton_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//判断当前是否显示menu
				if (!isMenuVisible) {  
	                scrollToMenu();  
	            } else  {  
	               scrollToContent();
	            }
			}
		});
    }  
  
    /**  
     * content视图的滑动事件处理。 
     * lefMargin 表示该控件左方留出的空间       
     */  
    @Override
    public boolean onTouch(View v, MotionEvent event) {  
        // Every event of the gesture, DOWN included, goes to the tracker, so the velocity read at
        // UP covers the whole drag.
        createVelocityTracker(event);  
        switch (event.getAction()) {  
        case MotionEvent.ACTION_DOWN:  
            //Action_Down时刻 xDown=RawX 记录初始点击坐标
            xDown = event.getRawX();  
            break;  
        case MotionEvent.ACTION_MOVE:  
            xMove = event.getRawX();  
            // Positive when the finger moved right; raw screen coordinates keep the value
            // independent of the view's own position.
            int distanceX = (int) (xMove-xDown);  
            //根据手指的移动值 改变当前左方留出的空间 并且弥补当前已经留出的空间
            if (isMenuVisible) {  
                // The margin starts from where the menu rests, 0 when shown and leftEdge when
                // hidden, then follows the finger.
                menuParams.leftMargin = distanceX;  
            } else {  
                menuParams.leftMargin = leftEdge + distanceX;  
            }  
            // Clamp to the two resting positions: with leftEdge -886, a hidden menu dragged right
            // by 1000 gives 114 and is held at 0.
            if (menuParams.leftMargin < leftEdge) {  
                menuParams.leftMargin = leftEdge;  
            } else if (menuParams.leftMargin > rightEdge) {  
                menuParams.leftMargin = rightEdge;  
            }  
            //移动的过程中 改变左方留出的空间  显示menu的部分内容
            menu.setLayoutParams(menuParams);  
            break;  
        //当手指抬起时，根据当前的滚动值来判断应该滚动到哪个子视图界面
        case MotionEvent.ACTION_UP: 
            // The direction and speed tests below read xUp and the tracker, so the tracker is
            // recycled only after them. A release in neither wanted direction starts no scroll,
            // and the margin is already clamped at its resting edge.
            xUp = event.getRawX();  
            //menu隐藏时手指向右滑
            if (wantToShowMenu()) {  
                if (shouldScrollToMenu()) {  
                    scrollToMenu();  
                } else {  
                    scrollToContent();  
                }  
            } 
            //menu显示时手指向左滑
            else if (wantToShowContent()) {  
                if (shouldScrollToContent()) {  
                    scrollToContent();  
                } else {  
                    scrollToMenu();  
                }  
            }  
            //回收VelocityTracker
            recycleVelocityTracker();  
            break;  
        default:  
            break;  
        }  
        // Consuming DOWN keeps the MOVE and UP events of the same gesture coming to this listener.
        return true;  
    }  
  
    /**  
     * 判断当前手势是否想显示content视图，条件为手指向左滑动，并且当前menu为显示状态。
     *  
     * @return 当前手势想显示content返回true，否则返回false  
     */  
    private boolean wantToShowContent() {  
        return xUp - xDown < 0 && isMenuVisible;  
    }  
  
    /**  
     * 判断当前手势是否想显示menu视图，条件为手指向右滑动，并且当前menu为隐藏状态。
     *  
     * @return 当前手势想显示menu返回true，否则返回false  
     */  
    private boolean wantToShowMenu() {  
        return xUp - xDown > 0 && !isMenuVisible;  
    }  
  
    /**  
     * 判断是否应该滚动将menu展示出来。如果手指移动距离大于屏幕的宽度的一半，
     * 或者手指移动速度超过SNAP_VELOCITY (200)，就认为应该滚动将menu展示出来。  
     *  
     * @return 如果应该滚动将menu展示出来返回true，否则返回false。  
     */  
    private boolean shouldScrollToMenu() {  
        // Distance is in pixels and speed in pixels per second. On a 1080 screen, a slow 300-pixel
        // drag under 200 px/s fails both tests, and the menu snaps back hidden.
        return xUp - xDown > screenWidth / 2 || getScrollVelocity() > SNAP_VELOCITY;  
    }  
  
    /**  
     * 判断是否应该滚动将content展示出来。如果手指移动距离加上menuPadding大于屏幕的宽度的一半，
     * 或者手指移动速度超过SNAP_VELOCITY (200)，就认为应该滚动将content展示出来。  
     *  
     * @return 如果应该滚动将content展示出来返回true，否则返回false。  
     */  
    private boolean shouldScrollToContent() {  
        // menuPadding is the strip the shown menu leaves uncovered; with 1080 and 194, a 347-pixel
        // leftward drag gives 347 + 194 = 541 > 540 and closes the menu.
        return xDown - xUp + menuPadding > screenWidth / 2 || getScrollVelocity() > SNAP_VELOCITY;  
    }  
  
    /**  
     * 将界面滚动到menu界面，并加载地图Fragment
     */  
    private void scrollToMenu() {  
        // 50 is the first step in pixels, and a positive value means opening. The task runs off
        // the UI thread while initView continues here.
        new ScrollTask().execute(50);  
        initView();
    }  
  
    /**  
     * 将界面滚动到content界面
     */  
    private void scrollToContent() {  
        new ScrollTask().execute(-50);  
    }  
  
    /**
     * Moves the menu margin to one edge in steps that shrink by one pixel each, reporting every
     * step to the UI thread and setting isMenuVisible when done.
     */
    class ScrollTask extends AsyncTask<Integer, Integer, Integer>{  
		private int times=1;//times是实现加速运动，加速的时间
		/**
		 * 根据传入的speed来滚动界面， 当滚动到达左边界或右边界时， 返回  
		 */  
        @Override  
        protected Integer doInBackground(Integer... speed) {  
        	
        	double speed_v0;
            int leftMargin = menuParams.leftMargin;  
            // 根据传入的速度来滚动界面，当滚动到达左边界或右边界时，跳出循环。
            while (true) {  
                if(speed[0]>0){
                	 // For speed 50 the steps are 49, 48, ... 0, at most 1225 pixels in all; once
                	 // the step turns negative, the margin is set straight to the edge.
                	 speed_v0=speed[0]-1.0*times;
                	 if(speed_v0<0){
                		 leftMargin= rightEdge;  
                         break; 
                	 }
                	 else{
                		 Log.i("info", "right");
                	 }
                }
                else{
                	// Mirror of opening: for -50 the steps are -49, -48, ... 0, ending at
                	// leftEdge.
                	speed_v0=speed[0]+1.0*times;
                	if(speed_v0>0){
                		leftMargin=leftEdge;
                		break;
                	}
                	else{
                		 Log.i("info", "right");
                	} 	  
                }
                times++;
                Log.i("info",speed_v0+"    "+times+"   " + (0.02*times));
                leftMargin=(int) (leftMargin+speed_v0);                    
                // Reaching the edge usually ends the loop first: opening from -886, 23 steps reach
                // -12 and the 24th overshoots to 14, which is clamped to 0.
                if (leftMargin > rightEdge) {  
                    leftMargin = rightEdge;  
                    break;  
                } else if (leftMargin < leftEdge) {  
                    leftMargin = leftEdge;  
                    break;  
                }  
                // Intermediate positions only; onPostExecute applies the final edge value.
                publishProgress(leftMargin);  
                // 每次循环后线程睡眠，睡眠时间为屏幕宽度乘以0，即不延时
                int width = mDisplay.getWidth(); 
                int sleeptime=0*width;
                sleep(sleeptime);  
            }  
            // Visibility follows the sign of the requested speed, not the final margin.
            if (speed[0] > 0) {  
                isMenuVisible = true;  
            } else {  
                isMenuVisible = false;  
            }  
            return leftMargin;  
        }  
  
        @Override  
        protected void onProgressUpdate(Integer... leftMargin) {  
            menuParams.leftMargin = leftMargin[0];  
            menu.setLayoutParams(menuParams);  
        }  
  
        @Override  
        protected void onPostExecute(Integer leftMargin) {  
            menuParams.leftMargin = leftMargin;  
            menu.setLayoutParams(menuParams);  
        }  
    }  
  
    /**  
     * 使当前线程睡眠指定的毫秒数。  
     *  
     * @param millis  
     *            指定当前线程睡眠多久，以毫秒为单位  
     */  
    private void sleep(long millis) {  
        try {  
            Thread.sleep(millis);  
        } catch (InterruptedException e) {  
            e.printStackTrace();  
        }  
    }


	/**
	 * 这里不需要具体的实现
	 */
	@Override
	protected void initViews() {
	}

	/**
	 * 该界面无需注册Listener
	 */
	@Override
	protected void registerListeners() {
	}
	
    /*----------------------------------VelocityTracker obj的使用----------------------------------*/
	/**  
     * 创建VelocityTracker对象，并将触摸content界面的滑动事件传入VelocityTracker对象。  
     *  
     * @param event  
     *            content界面的滑动事件  
     */  
	private void createVelocityTracker(MotionEvent event) {  
	        if (mVelocityTracker == null) {  
	        	// One tracker serves one gesture: it is created on the gesture's first event and
	        	// recycled at UP.
	        	mVelocityTracker = VelocityTracker.obtain();
	        }  
	        mVelocityTracker.addMovement(event);  
	}

	/**
	 * @return 返回水平滑动速度的绝对值
	 */
	private int getScrollVelocity() {  
	        // 1000 gives pixels per second, the unit SNAP_VELOCITY is compared in.
	        mVelocityTracker.computeCurrentVelocity(1000);  
	        int velocity = (int) mVelocityTracker.getXVelocity();  
	        return Math.abs(velocity);  
	}
	/**  
     * 回收VelocityTracker对象。  
     */  
     private void recycleVelocityTracker() {  
         mVelocityTracker.recycle();  
         // Cleared so the next gesture's first event obtains a fresh tracker.
         mVelocityTracker = null;  
     }  
}
