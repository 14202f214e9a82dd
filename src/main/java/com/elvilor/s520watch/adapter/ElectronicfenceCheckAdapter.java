/*
 * Backs a swipe-to-delete list of geofences. Each row wraps the inflated item layout in a
 * SlideView and shows the fence name and a warning label picked by type. Each row also has a
 * delete area whose tag is the row position. The adapter listens to every row's slide callbacks
 * and shrinks the row that was last opened when a different row slides. Tapping the delete area
 * sends a delete request on a background thread. On success the entry is removed from the list and
 * the view refreshes; on failure only a toast is shown.
 */
package com.elvilor.s520watch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.config.Api;
import com.elvilor.s520watch.config.ApiAction;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.Device_Geography;
import com.elvilor.s520watch.entity.ReturnValue;
import com.elvilor.s520watch.utils.ApiExcutor;
import com.elvilor.s520watch.utils.NetHelper;
import com.elvilor.s520watch.utils.ToastUtil;
import com.elvilor.s520watch.view.SlideView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @ClassName ElectronicfenceCheckAdapter
 * @Descriteion 电子围栏列表的适配器类，需要给 SlideListView 添加滑动删除功能
 */
public class ElectronicfenceCheckAdapter extends BaseAdapter implements SlideView.OnSlideListener {
    private List<Device_Geography> list = null;
    private Context context = null;    
    
    public ElectronicfenceCheckAdapter(List<Device_Geography> list, Context context) {
        this.list = list;
        this.context = context;
    }
    
    public void setList(List<Device_Geography> list) {
        this.list = list;
    }
    
    @Override
    public int getCount() {
        return list.size() == 0 ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the last row that reported SLIDE_STATUS_ON, so that onSlide can shrink it when another
     * row slides.
     */
    private SlideView mLastSlideViewWithStatusOn;
    /**
     * Each newly created SlideView is appended here. When a view is reused, the entry at the row's
     * position is replaced if that index exists.
     */
    private List<SlideView> viewStore = new ArrayList<SlideView>();

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A non-null recycled view is taken to be a SlideView that this method created earlier;
        // any other view type would fail this cast.
        SlideView mSlideView = (SlideView) view;
        ViewHolder holder = null;
        
        if (mSlideView == null) {
            mSlideView = new SlideView(context);
            mSlideView.setContentView(LayoutInflater.from(context).inflate( R.layout.item_listview_electronicfence, null) );

            mSlideView.setOnSlideListener(this);           
            holder = new ViewHolder();
            holder.textView_electronicfence_name = (TextView) mSlideView.findViewById(R.id.textview_electronicfence_name);
            holder.textView_electronicfence_type = (TextView) mSlideView.findViewById(R.id.textview_electronicfence_type);
            mSlideView.setTag(holder);
            viewStore.add(mSlideView);
        
        } else {
            // The bounds check skips set for positions past the stored views, so set cannot throw
            // an index error here.
            if (position >= 0 && position < viewStore.size())
                viewStore.set(position, mSlideView);
            holder = (ViewHolder) view.getTag();
        }
        
        /**滑动删除时触发的事件*/
        RelativeLayout delete_holder = (RelativeLayout) mSlideView.findViewById(R.id.holder);
        // The position is written into the delete area's tag on every bind because a recycled row
        // may now show a different item. The shared click listener reads it back from there.
        delete_holder.setTag(position);
        delete_holder.setOnClickListener(mItemOnDeleteClickListener);
        // shrink() is called on every bind, so a reused row starts from the shrunk state no matter
        // how it was left.
        mSlideView.shrink();
       
        String nameString = list.get(position).getName();
        int type = list.get(position).getType();
        
        
        holder.textView_electronicfence_name.setText(nameString);
        
        // Type 0 maps to the enter warning and 1 to the leave warning. Any other value, for
        // example 2, gets the combined enter-and-leave label.
        if(type == 0) {
        	holder.textView_electronicfence_type.setText(context.getResources().getString(R.string.enter_warn));
        } else if(type == 1){
        	holder.textView_electronicfence_type.setText(context.getResources().getString(R.string.leave_warn));
        } else{
        	holder.textView_electronicfence_type.setText(context.getResources().getString(R.string.enter_leave_warn));
        }
        
        return mSlideView;
    }

    /**
     * ViewHolder 电子围栏列表
     */
    public class ViewHolder {
        private TextView textView_electronicfence_name;
        private TextView textView_electronicfence_type;
    }
    
    @Override
    public void onSlide(View view, int status) {
        // Only a different view is shrunk, so repeated callbacks from the same row leave that row
        // as it is.
        if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }
        
        // 2: 滑动展开状态
        if (status == SlideView.SLIDE_STATUS_ON) {
            mLastSlideViewWithStatusOn = (SlideView) view;
        }
    }

    private View.OnClickListener mItemOnDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxing the tag relies on getView having set it. The position is the one the row
            // had at its last bind.
            int position = (Integer) v.getTag();
            delete(position);
        }
    };

	/**
	 * The chosen fence is also written to the static ManbuConfig.CurGeography before the request
	 * is sent, so any code that reads that field sees this fence even if the delete fails.
	 */
	private void delete(final int position) {
		final ApiExcutor mApiExcutor = ApiExcutor.newInstance(context);
		final HashMap<String, Object> map = new HashMap<String, Object>();
		
		ManbuConfig.CurGeography = list.get(position);
		String idString = ManbuConfig.CurGeography.get_id();
		map.put("Id", idString );

		// request runs on the thread that ApiExcutor starts and sends the map holding the fence
		// id. On success, response removes the entry at the position captured at click time and
		// calls notifyDataSetChanged.
		mApiExcutor.excuteOnNewThread(Api.DeleteGeography, new ApiAction<String>() {
		
			@Override
			public String request(int apiId) {
				return NetHelper.getInstance().invoke(Api.getApi(apiId), map, String.class, context);
			}
			
			@Override
			public void response(ReturnValue returnValue) {
				if (returnValue.isSuccess) {
					ToastUtil.show(context, R.string.tips_delete_success);     
					list.remove(position);
					setList(list);
					ElectronicfenceCheckAdapter.this.notifyDataSetChanged();
				} else {
					ToastUtil.show(context, R.string.tips_delete_fail);     
				}
			}
			
			
			@Override
			public boolean isSuccessed(String result) {
				// Leaves the success decision on the raw result string to the ApiAction default.
				return super.isSuccessed(result);
			}
		}, null);
	}
}
