/*
 * Renders one chat message inside a frame. A text message becomes styled text, and a voice message
 * becomes an animated button that downloads its clip when needed and plays it on tap. setText
 * builds the child views from a list of field maps, keyed by position, so an item is rebuilt only
 * when asked. A message in send state 1 is uploaded on a worker thread, and its handler reports
 * back on the UI thread: first a percentage overlay, then success or failure, and the message is
 * saved to the database. The context must be a BaseActivity.
 */
package com.elvilor.s520watch.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvilor.s520watch.R;
import com.elvilor.s520watch.activity.BaseActivity;
import com.elvilor.s520watch.config.ManbuConfig;
import com.elvilor.s520watch.entity.MG_UserMsgM;
import com.elvilor.s520watch.utils.CustomMultipartEntity;
import com.elvilor.s520watch.utils.DBManager;
import com.elvilor.s520watch.utils.DataBaseHelper;
import com.elvilor.s520watch.utils.NetHelper;
import com.elvilor.s520watch.utils.ScreenUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ConstomTextView extends FrameLayout {

	private View rootView;
	/**
	 * Static, so the first instance sizes these from the screen (60% wide, 40% high) and later
	 * instances reuse them.
	 */
	private static int maxWidth = 0;
	private static int maxHeight = 0;
	private Map<String, RoundedImageView> imageCache = new HashMap<String, RoundedImageView>();
	/**
	 * Child view built for each position key; setText uses it to skip rebuilding and to remove the
	 * old view when replacing it.
	 */
	private Map<String, View> viewStore = new HashMap<String, View>();
	private ImageView popmessage_listview_item_warn;
	/**
	 * These per-item fields are overwritten for each entry setText handles, so code that runs
	 * later reads the last entry's values.
	 */
	private String position;
	private String voicePath;
	private RoundedImageView mCloneRoundedImageView;
	private BitmapUtils bitmapUtils;
	private FrameLayout.LayoutParams params;
	private HttpUtils httpUtils;
	private String fromSerialnumber;
	private float[] scales;
	private int imagewidth, imageheight;
	private float startX, startY, endX, endY;
	private MG_UserMsgM message;
	private int[] location = new int[2];
	/**
	 * Percentage or failure overlay drawn over the content; null when none is shown.
	 */
	private TextView progress;
	private int textColor;
	private float textSize;
	private TypedArray mTypedArray;
	private TypedArray mTypedArray1;
	private ProgressWheel progressWheel;
	private MediaPlayer mPlayer;
	private Context mContext;
	private AnimationDrawable mAnimationDrawable;
	private DisplayMetrics metrics = new DisplayMetrics();

	public ProgressWheel getProgressWheel() {
		return progressWheel;
	}

	/**
	 * Only a message waiting to send (state 1) gets an overlay, starting at 0% in white on a
	 * rounded background; returns whether one was added.
	 */
	private boolean initProgress(MG_UserMsgM message) {
		boolean show = false;
		int sendState = message.getSendState();
		if (sendState == 1) {
			show = true;
			progress = new TextView(mContext);
			setLayout(progress);
			progress.setGravity(Gravity.CENTER);
			progress.setTextSize(ScreenUtils.px2sp(mContext, textSize));
			progress.setTextColor(Color.WHITE);
			progress.setBackgroundResource(R.drawable.progress_roundcorner_shape);
			updateProgress(0);
			addView(progress);
		}
		return show;
	}

	/**
	 * Sizes the overlay to the view stored for the current position, or to this frame's measured
	 * size when none is stored.
	 */
	private void setLayout(View progress) {
		View v = viewStore.get(position);
		if (v == null) {
			progress.setLayoutParams(new FrameLayout.LayoutParams(
					this.getMeasuredWidth(), this.getMeasuredHeight()));
			Log.w("setLayout()", "position=" + position + ",view=" + v);

		} else {
			int progressWidth = v.getMeasuredWidth();
			int progressHeight = v.getMeasuredHeight();
			int textWidth = this.getMeasuredWidth();
			int textHeight = this.getHeight();
			progress.setLayoutParams(new FrameLayout.LayoutParams(v.getWidth(),
					v.getHeight()));
		}

	}

	/**
	 * Reaching exactly 100 hides the overlay; it stays a child until removeProgress.
	 */
	private void updateProgress(int p) {
		if (progress != null) {
			Log.w("updateProgress()", "curProgress=" + p + "%");
			progress.setText(p + "%");
			if (p == 100) {
				progress.setVisibility(View.GONE);
			}
		}
	}

	public ConstomTextView(Context context) {
		super(context);
	}

	/**
	 * Text size defaults to 60 px, colour to opaque blue and each image side to 100 dp. Both
	 * TypedArrays are recycled here, so they must not be read later. The cast throws unless the
	 * context is a BaseActivity.
	 */
	public ConstomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		final BaseActivity ba = (BaseActivity) mContext;

		if (maxWidth == 0 || maxHeight == 0) {

			maxWidth = (int) (ba.getScreenPxWidth() * 0.60);
			maxHeight = (int) (ba.getScreenPxHeight() * 0.40);
		}

		mTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.constomTextView);
		mTypedArray1 = context
				.obtainStyledAttributes(attrs, R.styleable.Common);
		textSize = mTypedArray1.getDimensionPixelSize(R.styleable.Common_textSize, 60);
		textColor = mTypedArray1.getColor(R.styleable.Common_textColor, 0xff0000ff);

		imagewidth = mTypedArray.getDimensionPixelOffset(R.styleable.constomTextView_imageWidth,
				ScreenUtils.dip2px(context, 100));
		imageheight = mTypedArray.getDimensionPixelOffset(R.styleable.constomTextView_imageHeight,
				ScreenUtils.dip2px(context, 100));
		mTypedArray.recycle();
		mTypedArray1.recycle();

	}

	/**
	 * Computes where a zoom of the stored image starts and ends. The start is the view's window
	 * position, and the end is the offset that centres the scaled view in rootView. Needs rootView
	 * and an image view stored for the current position.
	 */
	private void initAnimationConfig(String imgPath) {
		RoundedImageView v = (RoundedImageView) viewStore.get(position);
		v.getLocationInWindow(location);
		startX = location[0];
		startY = location[1];
		scales = getScale(rootView.getWidth(), rootView.getHeight(),
				v.getWidth(), v.getHeight(), imgPath);

		endX = (rootView.getWidth() - v.getWidth() * (scales[0])) / 2
				- startX;
		endY = (rootView.getHeight() - v.getHeight() * (scales[1])) / 2
				- startY;

	}

	/**
	 * Decodes only the image bounds, so no pixels are loaded. Each axis scales the view toward the
	 * source size, capped by the screen, which loses a 40 px margin in width. The two are averaged
	 * and never go below 1. Example: screen 1080x1920, view 200x200 and image 800x600 give 4 and
	 * 3, so 3.5 for both axes.
	 */
	private float[] getScale(float sWidth, float sHeight, float w, float h,
			String imgPath) {
		float[] scales = new float[2];
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, opts);
		int srcWidth = opts.outWidth;
		int srcHeight = opts.outHeight;
		float w1 = (srcWidth < sWidth ? srcWidth : sWidth - 40f);
		float scaleX = w1 / w;
		float h1 = (srcHeight < sHeight ? srcHeight : sHeight);
		float scaleY = h1 / h;

		float scale = (scaleX + scaleY) / 2;
		scale = scale < 1f ? 1f : scale;
		scales[0] = scale;
		scales[1] = scale;

		return scales;
	}

	/**
	 * Reuses the overlay if present, clearing its text, or else adds a new one. The warning icon
	 * is shown either way, so setText must have supplied it.
	 */
	private void loadFail() {
		if (progress != null) {
			progress.setText("");
			progress.setBackgroundResource(R.drawable.load_fail);
		} else {
			progress = new TextView(mContext);
			setLayout(progress);
			progress.setBackgroundResource(R.drawable.load_fail);
			addView(progress);
		}
		popmessage_listview_item_warn.setVisibility(View.VISIBLE);
	}

	/**
	 * Dropping the reference lets a later initProgress or loadFail create a fresh overlay.
	 */
	private void removeProgress() {
		if (progress != null) {
			removeView(progress);
			progress = null;
		}
	}

	public void setProgressWheel(ProgressWheel progressWheel) {
		this.progressWheel = progressWheel;
	}

	/**
	 * Builds a new player for each play and prepares it synchronously; on any error the player is
	 * released and nulled, so stopPlaying then does nothing.
	 */
	private void startPlaying(String filePath) {
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(mOnPreparedListener);
		mPlayer.setOnCompletionListener(mOnCompletionListener);
		try {
			mPlayer.setDataSource(filePath);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			Log.e("startPlaying()", e.getMessage());
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Does nothing without a player, so both completion and taps can call it.
	 */
	public void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Each map describes one item: type, value, position key, needToUpdateData, the message, the
	 * sender serial and, for voice, align. needToUpdateData must be a Boolean, since it is
	 * unboxed. An item is built only when its position is new or the flag is set, and the old view
	 * is removed first. BitmapUtils is read from this view's tag once.
	 */
	public void setText(ArrayList<HashMap<String, Object>> datas) {
		httpUtils = new HttpUtils();
		if (bitmapUtils == null) {
			bitmapUtils = (BitmapUtils) getTag();
		}

		for (HashMap<String, Object> hashMap : datas) {
			String type = (String) hashMap.get("type");
			String value = (String) hashMap.get("value");
			popmessage_listview_item_warn = (ImageView) hashMap
					.get("popmessage_listview_item_warn");
			position = (String) hashMap.get("position");
			boolean needToUpdateData = (Boolean) hashMap
					.get("needToUpdateData");
			message = (MG_UserMsgM) hashMap.get("message");
			fromSerialnumber = (String) hashMap.get("fromSerialnumber");
			if (!viewStore.containsKey(position) || needToUpdateData) {
				View v = viewStore.get(position);
				if (v != null) {
					removeView(v);
				}
				if (type.equals("text")) {
					TextView textView = new TextView(mContext);
					textView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.MATCH_PARENT));
					// Null text shows as empty; the value goes through Html.fromHtml, so markup in
					// it is styled.
					if (value == null) {
						value = "";
					}
					textView.setText(Html.fromHtml(value));

					textView.setTextSize(ScreenUtils.px2sp(mContext, textSize));
					textView.setTextColor(textColor);
					addView(textView);
					// sendMessage starts an upload for state 1 and shows failure for state -1, for
					// text and voice alike.
					sendMessage(message);
					viewStore.put(position, textView);
				} else if (type.equals("voice")) {
					String align = (String) hashMap.get("align");
					final ImageButton img = new ImageButton(mContext);
					img.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					img.layout(10, 10, 10, 10);
					if ("right".equals(align)) {
						img.setBackgroundResource(R.anim.voice_right);
					} else if ("left".equals(align)) {
						img.setBackgroundResource(R.anim.voice_left);
					}
					addView(img);
					sendMessage(message);
					final AnimationDrawable drawable = (AnimationDrawable) img
							.getBackground();
					// mAnimationDrawable is shared by the whole view; it points at the newest
					// voice button's drawable until a tap reassigns it.
					mAnimationDrawable = drawable;
					// Posted so the one-shot run starts once the button is attached.
					img.post(new Runnable() {

						@Override
						public void run() {
							drawable.setOneShot(true);
							drawable.start();
						}
					});
					// A value starting with "/" is a local file, playable at once. Any other value
					// must contain "=", and the part after it becomes the file name:
					// "x?name=a.amr" gives RECORED_DIR + "a.amr". The button's tag holds the
					// path it plays, and stays null until there is one.
					if (value.startsWith("/")) {
						img.setTag(value);
					} else {
						final String voiceUrl = ManbuConfig.RECORED_DIR
								+ value.split("=")[1];
						// Canonical paths resolve any '..' in the name; a target outside
						// RECORED_DIR leads to loadFail with no download.
						if (isInsideDir(ManbuConfig.RECORED_DIR, voiceUrl)) {
						httpUtils.download(
								value,
								voiceUrl,
								true,
								true,
								new RequestCallBack<File>() {

									@Override
									public void onLoading(long total,
											long current, boolean isUploading) {

									}

									@Override
									public void onFailure(HttpException error,
											String msg) {
										// Deletes whatever exists at the target path and shows the
										// failure overlay; the tag stays null, so taps do nothing.
										Log.e("onFailure()", error.getMessage());
										File f = new File(voiceUrl);
										if (f.exists()) {
											f.delete();
										}
										loadFail();
									}

									@Override
									public void onCancelled() {

									}

									@Override
									public void onSuccess(
											ResponseInfo<File> responseInfo) {
										// Setting the tag to the saved file is what makes the
										// button playable.
										File f = responseInfo.result;
										img.setTag(f.getAbsolutePath());

									}
								});
						} else {
							loadFail();
						}
					}

					img.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The running check reads the view-wide drawable, which can belong to
							// another voice button. A tap while any clip animates stops playback
							// instead of starting this one.
							if (v.getTag() != null) {
								if (ConstomTextView.this.mAnimationDrawable
										.isRunning()) {
									stopPlaying();
									mAnimationDrawable.stop();
								} else {
									mAnimationDrawable = drawable;
									startPlaying((String) v.getTag());
								}
							}
						}
					});
					viewStore.put(position, img);
				}
			}
		}
	}

	/**
	 * Appending the separator keeps a sibling such as /a/rec2 from matching the base /a/rec. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base
					: base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Once the player is prepared, the button animation loops while the clip plays.
	 */
	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {

			if (mAnimationDrawable != null) {
				mAnimationDrawable.setOneShot(false);
				mAnimationDrawable.start();
			}
		}
	};

	/**
	 * Stops the animation and releases the player through stopPlaying.
	 */
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mAnimationDrawable != null) {
				mAnimationDrawable.setOneShot(true);
				mAnimationDrawable.stop();
			}
			stopPlaying();
		}
	};

	public void reLoadImage(String position, String url) {

	}

	/**
	 * Splits a send into AsyncTask-like steps. onPreExecute and the two callbacks run on the
	 * thread that owns the handler, and doInBackground runs on the worker. The two what codes tell
	 * progress messages apart from the final result.
	 */
	private class SendMessageTask {
		public static final int ON_SENDING = 2721;
		public static final int HAS_SENDED = 2722;
		// Taken when the send starts, since setText rebinds the view's fields to the next item.
		private final MG_UserMsgM message = ConstomTextView.this.message;
		private final String fromSerialnumber = ConstomTextView.this.fromSerialnumber;

		/**
		 * Moving the message to state 2 stops sendMessage from starting a second send when the row
		 * is rebound.
		 */
		protected void onPreExecute() {
			initProgress(message);
			message.setSendState(2);
		}

		/**
		 * Uploads the message and forwards each transferred count as a progress message. It then
		 * posts exactly one HAS_SENDED message, unless the thread is interrupted.
		 */
		protected void doInBackground(final Handler handler) {
			boolean isSuccess = false;
			String result = NetHelper.pushMessage(message,
					new CustomMultipartEntity.ProgressListener() {

						@Override
						public void transferred(long num) {
								if (!Thread.currentThread()
										.isInterrupted()) {
									Message msg = handler.obtainMessage();
									msg.obj = getProgress(num);
									msg.what = ON_SENDING;
									handler.sendMessage(msg);
								}
						}
					});

			if (result != null) {
				try {
					JSONObject jo = new JSONObject(result);
					// jo.get returns the stored object, so only the string values "OK" and "200"
					// count; a numeric 200 does not equal "200".
					isSuccess = "OK".equals(jo.get("State"))
							&& "200".equals(jo.get("httpCode"));

				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// The finally block posts the result even when parsing fails, in which case
					// isSuccess is still false.
					if (!Thread.currentThread().isInterrupted()) {
						Message msg = handler.obtainMessage();
						msg.obj = isSuccess;
						msg.what = HAS_SENDED;
						handler.sendMessage(msg);
					}
				}
			} else {
				if (!Thread.currentThread().isInterrupted()) {
					Message msg = handler.obtainMessage();
					msg.obj = isSuccess;
					msg.what = HAS_SENDED;
					handler.sendMessage(msg);
				}
			}

		}

		/**
		 * Success sets state 3 and removes the overlay; anything else sets -1 and shows failure.
		 * Either way the message is stored with To set to the sender serial and a new random UUID
		 * as its id.
		 */
		protected void onPostExecute(Boolean result) {

			Log.w("SendMessageTask", result != null && result ? "消息发送成功!"
					: "消息发送失败!");
			if (result != null && result) {
				message.setSendState(3);
				removeProgress();
			} else {
				message.setSendState(-1);
				loadFail();
			}
			DBManager dm = new DBManager(mContext, DataBaseHelper.dataBaseName,
					null, DataBaseHelper.VERSION, DataBaseHelper.CREATE_TABLE_MG_UserMsgM);
			message.setTo(fromSerialnumber);
			message.set_id(UUID.randomUUID().toString());
			dm.add(message);
		}

		protected void onProgressUpdate(Integer progress) {
			// Values outside 0 to 100 are dropped, so the overlay always shows a valid percentage.
			if (progress >= 0 && progress <= 100) {
				updateProgress(progress);
			}
		}
	}

	private class SendMessageThread extends Thread {
		private Handler mHandler;
		private SendMessageTask mSendMessageTask = new SendMessageTask();
		private Activity ctx;

		public SendMessageThread(Activity ctx) {
			this.ctx = ctx;
			// A Handler built with no looper argument binds to the constructing thread's looper.
			// sendMessage constructs this thread on the UI thread, so progress and results are
			// handled there and may touch views.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case SendMessageTask.ON_SENDING:
						int progress = (Integer) msg.obj;
						mSendMessageTask.onProgressUpdate(progress);
						break;
					case SendMessageTask.HAS_SENDED:
						boolean isSended = (Boolean) msg.obj;
						mSendMessageTask.onPostExecute(isSended);
						break;
					}
				}
			};
			// Runs on the UI thread before start, so the overlay exists and the state is 2 before
			// the upload begins.
			mSendMessageTask.onPreExecute();
		}

		@Override
		public void run() {
			// Looper.prepare gives the worker thread its own looper. It is quit once the send is
			// done, so Looper.loop returns and the thread ends.
			Looper.prepare();

			mSendMessageTask.doInBackground(mHandler);

			Looper.myLooper().quit();
			Looper.loop();

		}
	}

	/**
	 * State 1 starts a worker, state -1 shows failure, and other states leave the view unchanged.
	 * The context must be an Activity.
	 */
	private void sendMessage(MG_UserMsgM message) {
		int sendState = message.getSendState();
		if (sendState == 1) {
			final Activity activity = (Activity) mContext;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new SendMessageThread(activity).start();
				}
			});
		} else if (sendState == -1) {
			loadFail();
		}
	}

}
