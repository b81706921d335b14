/*
 * Binds a list of chat messages to list rows, using a left layout for messages received from
 * others and a right layout for the user's own messages. Each row shows a voice clip, an image
 * thumbnail or emoticon-converted text, chosen from the message text. getView reuses row views
 * through a ViewHolder and wires click handlers. Voice clips play through one shared MediaPlayer,
 * images open a reusable full-screen popup, and the head icon either looks up the other user and
 * opens a profile screen or opens the user's own data screen. notifyDataSetChanged rewrites
 * message dates in place so a time header appears only when enough time has passed, and
 * showCheckBox turns on a selection mode.
 */
package com.garlalia.medical.patient.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.media.MediaPlayer;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.activity.ChatMainActivity;
import com.garlalia.medical.patient.activity.DepositFragmentActivity;
import com.garlalia.medical.patient.activity.DoctorInfoActivity;
import com.garlalia.medical.patient.activity.OneselfDataActivity;
import com.garlalia.medical.patient.activity.UserInfoActivity;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.bean.ChatMsgEntity;
import com.garlalia.medical.patient.bean.ImageUrl2Mini;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.DateGapParser;
import com.garlalia.medical.patient.utils.FaceConversionUtil;
import com.garlalia.medical.patient.utils.FileUtils;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tellabex.image.PhotoView;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图文、语音信息适配器
 */
@SuppressLint("NewApi")
public class ChatMsgViewAdapter extends BaseAdapter {
	private static final String TAG = ChatMsgViewAdapter.class.getSimpleName();
	/**
	 * Request code passed to startActivityForResult when the lookup callback opens a profile
	 * screen from ChatMainActivity.
	 */
	private static final int DEL_FRIEND = 1099;
	private final Context ctx;
	/**
	 * The caller's list is kept by reference, so entity changes made here, such as the dates
	 * rewritten in notifyDataSetChanged, are seen by the caller too.
	 */
	private final List<ChatMsgEntity> coll;// 消息对象数组
	private final LayoutInflater mInflater;// 界面生成器
	/**
	 * Set by the owner; tapping an image hides the soft keyboard for this field before the popup
	 * opens.
	 */
	public EditText mEditTextContent;
	public String userType;
	/**
	 * Set by the owner and sent as the "mobile" parameter whenever the head icon of any received
	 * message is tapped, so every received row looks up this same number.
	 */
	public String Mobile;

	/**
	 * Both animations are single instances shared by all rows, which is why setPlayDrawable stops
	 * both before starting one.
	 */
	private final AnimationDrawable voice_right_anim;
	private final AnimationDrawable voice_left_anim;
	private final ImageView popupImageView;
	private PopupWindow mPopupWindow;
	/**
	 * Returned live by getMedicalRecords and cleared when selection mode is turned on.
	 */
	private final List<String> records = new ArrayList<String>();
	/**
	 * Number of selected messages that carry an image URL; the checkbox handler keeps it at 9 or
	 * less and showCheckBox resets it to 0.
	 */
	private int imageCount = 0;
	/**
	 * One player serves every voice row, so starting a clip stops whichever clip is playing.
	 */
	private final MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * Holder whose speaker icon is animating; playMusic resets it to the static icon before
	 * switching, and the completion listener resets it when playback ends.
	 */
	private ViewHolder curPlayingHolder = null;
	/**
	 * True from the moment initPopupWindow shows the popup until dismiss() closes it.
	 */
	private boolean isOpen = false;
	private boolean isShowCheckBox = false;

	// 消息类型
	public static interface IMsgViewType {
		// 0：别人发来的信息 1：自己发出的信息
		int IMVT_COM_MSG = 0;
		/**
		 * Values returned by getItemViewType; they must stay in the range 0 to getViewTypeCount()
		 * - 1 so the list recycles a row only into the same layout.
		 */
		int IMVT_TO_MSG = 1;
	}

	/**
	 * 构造函数
	 */
	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
		ctx = context;

		popupImageView = new ImageView(context);
		
		this.coll = coll;
		mInflater = LayoutInflater.from(context);

		// The casts require these resources to be animation-list drawables; loading fails with
		// ClassCastException otherwise.
		voice_right_anim = (AnimationDrawable) context.getResources().getDrawable(
				R.drawable.chat_right_click_voice_playing);
		voice_left_anim = (AnimationDrawable) context.getResources().getDrawable(
				R.drawable.chat_left_click_voice_playing);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids are not stable when messages are inserted above.
		return position;
	}

	/**
	 * 根据数据源的来源返回不同的视图显示，如果是0:则显示左侧 如果是1:则显示右侧
	 */
	@Override
	public int getItemViewType(int position) {
		final ChatMsgEntity entity = coll.get(position);

		// getMsgType() true means a received message and maps to 0 (left layout); false maps to 1
		// (right layout).
		return entity.getMsgType() ? IMsgViewType.IMVT_COM_MSG : IMsgViewType.IMVT_TO_MSG;
	}

	/**
	 * Item类型数
	 */
	@Override
	public int getViewTypeCount() {
		return 2;// 这里是左右2中布局
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ChatMsgEntity entity = coll.get(position);
		boolean isComMsg = entity.getMsgType();

		// Pairs the remote and local image paths; the thumbnail load and the popup both read from
		// it.
		ImageUrl2Mini img = new ImageUrl2Mini(entity.getImgUrl(), entity.getLocImgUrl());

		// Because getItemViewType separates left and right rows, a recycled convertView always
		// holds a holder inflated for the same side, so isComMsg only needs setting at inflation.
		final ViewHolder viewHolder = (convertView == null) ? new ViewHolder() : (ViewHolder) convertView.getTag();

		if (convertView == null) {

			if (isComMsg) {
				convertView = mInflater.inflate(R.layout.chat_item_msg_text_left, null);
			} else {
				convertView = mInflater.inflate(R.layout.chat_item_msg_text_right, null);
			}

			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			viewHolder.tvVoiceLayout = (LinearLayout) convertView.findViewById(R.id.tv_voice_layout);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tvVolumne = (ImageView) convertView.findViewById(R.id.tv_voice_volumne);
			viewHolder.tvUserhead = (ImageView) convertView.findViewById(R.id.iv_userhead);
			viewHolder.tvPhotoImageView = (ImageView) convertView.findViewById(R.id.tv_photoImageview);
			viewHolder.isComMsg = isComMsg;
			viewHolder.mCheckBox = (ImageView) convertView.findViewById(R.id.iv_checkbox);

			// Only the right layout is searched for a progress bar; left-row holders keep
			// chat_pro_bar null, which the check below relies on.
			if (!isComMsg) {
				viewHolder.chat_pro_bar = (ProgressBar) convertView.findViewById(R.id.chat_pro_bar);
			}

			convertView.setTag(viewHolder);
		}

		// Recycled rows keep the previous message's text and visibility, so the duration label,
		// image and time header are reset before binding.
		viewHolder.tvTime.setText("");

		viewHolder.tvPhotoImageView.setVisibility(View.GONE);
		viewHolder.tvContent.setVisibility(View.VISIBLE);
		viewHolder.tvSendTime.setVisibility(View.GONE);

		// 如果发送时间为空,则不显示，否则格式化显示数据
		if (SysUtils.IsNotBlank(entity.getDate())) {
			// Entries blanked by notifyDataSetChanged keep the header hidden; a ParseException
			// from the gap formatter is printed and otherwise ignored.
			viewHolder.tvSendTime.setVisibility(View.VISIBLE);
			try {
				viewHolder.tvSendTime.setText(DateGapParser.getGap(entity.getDate(), true));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// A name-based placeholder is set first and replaced by the async head image when a head
		// URL exists; entity.getName() must not be null.
		SysUtils.setImageByLastName(entity.getName().trim(), viewHolder.tvUserhead);
		viewHolder.tvUserhead.setTag(entity.getName().trim());

		if (entity.getHead() != null) {
			BitmapHelper.setAsyncBitmap(ctx, viewHolder.tvUserhead, entity.getHead().trim());
		}

		boolean hasAac = false;

		//判断信息类型，如果是.aac类型的语音，就显示语音布局
		if (entity.getText().contains(".aac")) {
			// Any text containing ".aac" counts as voice; hasAac later keeps the checkbox hidden
			// for voice rows.
			hasAac = true;
			viewHolder.tvContent.setVisibility(View.GONE);
			viewHolder.tvPhotoImageView.setVisibility(View.GONE);

			viewHolder.tvVoiceLayout.setVisibility(View.VISIBLE);
			setPlayDrawable(viewHolder, false);

			// Appends a double-quote mark as the seconds sign unless one is already there, so "5"
			// shows as 5" and 5" stays unchanged.
			viewHolder.tvTime.setText(entity.getTime().contains("\"") ? entity.getTime() : (entity.getTime() + "\""));
		}
		//判断信息是否为图片路径格式
		else if (BitmapHelper.isImagePath(entity.getText())) {
			viewHolder.tvContent.setVisibility(View.GONE);
			viewHolder.tvVoiceLayout.setVisibility(View.GONE);
			viewHolder.tvPhotoImageView.setVisibility(View.VISIBLE);
			viewHolder.tvContent.setText("");

			//对图片文件进行读取，如果路径可以找到文件则读取本地图片
			if (SysUtils.IsNotBlank(entity.getLocImgUrl()) && FileUtils.fileIsExists(entity.getLocImgUrl())) {
				// A local file is preferred when its path is set and exists; otherwise the small
				// remote version is loaded, and the row side picks the mask shape.
				BitmapHelper.setLocalMaskBitmap(ctx, viewHolder.tvPhotoImageView, entity.getLocImgUrl(), viewHolder.isComMsg);
			} else {
				BitmapHelper.setAsyncMaskBitmap(ctx, viewHolder.tvPhotoImageView, img.getMiniHttpUrl(), viewHolder.isComMsg);
			}
		} else {
			//如果不是语音，也不是图片，就直接按照文本格式进行处理
			viewHolder.tvContent.setVisibility(View.VISIBLE);
			viewHolder.tvVoiceLayout.setVisibility(View.GONE);
			viewHolder.tvPhotoImageView.setVisibility(View.GONE);

			viewHolder.tvContent.setText(entity.getText());
			viewHolder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			viewHolder.tvTime.setText("");
			viewHolder.tvUserName.setText(entity.getName());

			//将信息中的符号转化成表情进行显示
			SpannableString spannableString = FaceConversionUtil.getInstance().getExpressionString(ctx, entity.getText());
			// Replaces the plain text set above with a version whose symbol codes are turned into
			// emoticon images.
			viewHolder.tvContent.setText(spannableString);
		}

		if (viewHolder.chat_pro_bar != null) {
			viewHolder.chat_pro_bar.setVisibility(View.GONE);

			// Status "0" shows the progress bar; null or any other status leaves it hidden.
			if (entity.getStatus() != null && entity.getStatus().equals("0")) {
				viewHolder.chat_pro_bar.setVisibility(View.VISIBLE);
			}
		}

		//點擊播放語音消息
		viewHolder.tvVoiceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Local names are resolved inside Dict.FILE_PATH.USER_CHAT; for an http URL only
				// the part after the last slash is used, so a URL ending in /clip.aac plays
				// USER_CHAT + "clip.aac", which must already exist there.
				if (entity.getText().contains(".aac")) {
					if (!entity.getText().startsWith("http://")) {
						playMusic(viewHolder, Dict.FILE_PATH.USER_CHAT + entity.getText());
					} else {
						if (entity.getText().startsWith("http://")) {
							String strFile = entity.getText();
							strFile = strFile.substring(strFile.lastIndexOf("/") + 1, strFile.length());

							playMusic(viewHolder, Dict.FILE_PATH.USER_CHAT + strFile);
						}
					}
				}
			}
		});

		// Final copy of the row view so the listener can use it as the popup's anchor.
		final View anchor = convertView;

		//查看大图
		viewHolder.tvPhotoImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v instanceof ImageView) {
					DeviceLayer.getInstance().hideKeyboard(mEditTextContent);

					ImageView iv = (ImageView) v;

					Drawable drawable = iv.getDrawable();

					// The thumbnail drawable is shown at once while initPopupWindow looks for the
					// full image.
					initPopupWindow(anchor, drawable, img);
				}
			}
		});

		viewHolder.tvUserhead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Received messages trigger a lookup by the adapter's Mobile value, which
				// mRequestCallBack handles; own messages open the user's own data screen.
				if (isComMsg){
					Map<String,String> map = new HashMap<String,String>();
					map.put("mobile",Mobile);

					NetAccess.postForRawResult("findUserInfoByMobile.action",map,mRequestCallBack,true);

				} else {
					Intent intent = new Intent(ctx,OneselfDataActivity.class);
					ctx.startActivity(intent);
				}
			}
		});

		//判断是否显示复选框
		if (isShowCheckBox && !hasAac){
			// Checkboxes appear only in selection mode and never on voice rows.
			viewHolder.mCheckBox.setVisibility(View.VISIBLE);
			
			viewHolder.mCheckBox.setImageResource(entity.getSelected() == 0?R.drawable.check_box_no:R.drawable.check_box_yes);
			viewHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selecting an image message raises imageCount first; a tenth attempt raises
					// it to 10, shows the limit toast and drops it back to 9 without selecting.
					// Messages without an image URL are selected with no limit.
					boolean flag = entity.getSelected() == 0?true:false;
					if (flag){
						if (SysUtils.IsNotBlank(entity.getImgUrl())){
							imageCount ++;
							if (imageCount > 9){
								Toast.makeText(ctx, String.format(ctx.getString(R.string.max_select_image_number), 9), Toast.LENGTH_SHORT).show();
								imageCount --;
							} else {
								entity.setSelected(1);
							}
						} else {
							entity.setSelected(1);
						}
					} else {
						entity.setSelected(0);
						if (SysUtils.IsNotBlank(entity.getImgUrl())){
							imageCount --;
						}
					}
					viewHolder.mCheckBox.setImageResource(entity.getSelected() == 0?R.drawable.check_box_no:R.drawable.check_box_yes);
				}
			});
		} else {
			// In selection mode voice rows get INVISIBLE so their layout keeps the checkbox's
			// space; outside the mode the box is GONE.
			viewHolder.mCheckBox.setVisibility(isShowCheckBox?View.INVISIBLE:View.GONE);
		}

		return convertView;
	}

	/**
	 * Child views of one row, looked up once at inflation and stored as the row's tag.
	 */
	static class ViewHolder {
		public TextView tvSendTime;// 时间显示文字
		public TextView tvUserName;// 用户名显示文字
		public TextView tvContent;// 文字消息文字内容
		public LinearLayout tvVoiceLayout;// 语音消息layout
		public TextView tvTime;// 语音时间
		public ImageView tvVolumne;// 语音资源
		public ImageView tvUserhead;// 用户头像
		public ImageView tvPhotoImageView;// 图片消息缩略图

		/**
		 * Side the holder was inflated for; picks the left or right animation, static icon and
		 * image mask.
		 */
		public boolean isComMsg = true;

		public ProgressBar chat_pro_bar;
		
		public ImageView mCheckBox;
	}

	/**
	 * Does nothing for a null holder. Both shared animations are stopped first; play true sets the
	 * side's running animation as background, and false sets the side's static icon.
	 */
	private void setPlayDrawable(ViewHolder holder, boolean play) {
		if (holder != null) {
			voice_left_anim.stop();
			voice_right_anim.stop();

			if (play) {
				holder.tvVolumne.setBackground(holder.isComMsg ? voice_left_anim : voice_right_anim);

				if (holder.isComMsg) {
					voice_left_anim.start();
				} else {
					voice_right_anim.start();
				}
			} else {
				holder.tvVolumne.setBackgroundResource(holder.isComMsg ? R.drawable.voice_left_bg3
						: R.drawable.voice_right_bg3);
			}
		}
	}

	/**
	 * stopPlay returns the player to the idle state that setDataSource needs. prepare() runs
	 * synchronously on the calling thread. If any step throws, for example for a missing file, the
	 * exception is printed and curPlayingHolder stays unchanged.
	 */
	private void playMusic(ViewHolder viewHolder, String name) {
		try {
			stopPlay();

			mMediaPlayer.setDataSource(name);
			mMediaPlayer.prepare();
			mMediaPlayer.start();

			setPlayDrawable(curPlayingHolder, false);
			curPlayingHolder = viewHolder;
			setPlayDrawable(curPlayingHolder, true);

			// The listener resets whichever holder is current when playback finishes.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					setPlayDrawable(curPlayingHolder, false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops playback if running and always resets the player so a new source can be set.
	 */
	public void stopPlay() {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}

		mMediaPlayer.reset();
	}

	/**
	 * After release() the shared player can no longer be used by playMusic or stopPlay.
	 */
	public void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
		}
	}

	/**
	 * The popup and its content are built only on the first call and reused. Setting a background
	 * drawable together with setOutsideTouchable lets a touch outside the popup close it.
	 */
	private void initPopupWindow(View anchor, Drawable drawable, final ImageUrl2Mini img) {
		if (mPopupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mPopupWindow.setContentView(inflater.inflate(R.layout.view_photo_item, null, false));
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setBackgroundDrawable(new PaintDrawable());
		}

		isOpen = true;

		final PhotoView photoView = (PhotoView) mPopupWindow.getContentView().findViewById(R.id.view_photo_item_image);
		final ProgressBar progress = (ProgressBar) mPopupWindow.getContentView()
				.findViewById(R.id.view_photo_item_pro_bar);

		progress.setVisibility(View.GONE);

		photoView.setImageDrawable(drawable);

		// Sources are tried in order: the local path, then a file in USER_CHAT named after the
		// URL's file name, then a download to that file, with the spinner shown until it succeeds
		// or fails.
		if (SysUtils.IsNotBlank(img.getLocalImgPath()) && FileUtils.fileIsExists(img.getLocalImgPath())) {
			BitmapHelper.setLocalBitmap(ctx, photoView, img.getLocalImgPath());
		} else {
			if (SysUtils.IsNotBlank(img.getHttpUrl())
					&& FileUtils.fileIsExists(Dict.FILE_PATH.USER_CHAT + img.getHttpUrlFileName())) {
				BitmapHelper.setLocalBitmap(ctx, photoView, Dict.FILE_PATH.USER_CHAT + img.getHttpUrlFileName());
			} else {
				progress.setVisibility(View.VISIBLE);

				NetAccess.download(img.getHttpUrl(), Dict.FILE_PATH.USER_CHAT + img.getHttpUrlFileName(),
						new RequestCallBack<File>() {

							@Override
							public void onSuccess(ResponseInfo<File> responseInfo) {
								BitmapHelper.setLocalBitmap(ctx, photoView, Dict.FILE_PATH.USER_CHAT
										+ img.getHttpUrlFileName());

								progress.setVisibility(View.GONE);
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								progress.setVisibility(View.GONE);
							}
						});
			}
		}

		mPopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	/**
	 * Closes the popup if initPopupWindow opened it and returns !isOpen.
	 */
	public boolean dismiss() {
		if (mPopupWindow != null && isOpen) {
			mPopupWindow.dismiss();
			isOpen = false;
		}

		return !isOpen;
	}

	/**
	 * Dates of at least 16 characters are normalised to 19, with a 16-character value getting
	 * ":00" appended and longer ones truncated; shorter dates are left alone and skipped. The
	 * first entry's date is the reference. A later date is blanked when getDistanceTimes from the
	 * reference gives 0 and 0 for its first two elements and under 4 for its third; otherwise it
	 * becomes the new reference. Blanked entries stay blank on later calls, and comparison errors
	 * are ignored.
	 */
	@Override
	public void notifyDataSetChanged() {
		String contrastDate = null;

		if (coll != null && coll.size() > 0) {
			ChatMsgEntity entity = coll.get(0);

			if (SysUtils.IsNotBlank(entity.getDate()) && entity.getDate().trim().length() >= 19) {
				contrastDate = entity.getDate().trim().substring(0, 19);
			}
		}

		for (int i = 0; i < coll.size(); i++) {
			ChatMsgEntity entity = coll.get(i);

			if (SysUtils.IsNotBlank(entity.getDate()) && entity.getDate().trim().length() >= 16) {
				if (entity.getDate().trim().length() < 19) {
					entity.setDate(entity.getDate().trim() + ":00");
				} else {
					entity.setDate(entity.getDate().trim().substring(0, 19));
				}

				String tmpDate = entity.getDate();

				if (SysUtils.isEmpty(contrastDate)) {
					contrastDate = entity.getDate();
				}

				if (i != 0) {
					try {
						long[] ltime = SysUtils.getDistanceTimes(contrastDate, tmpDate);

						if (ltime[0] == 0 && ltime[1] == 0 && ltime[2] < 4) {
							entity.setDate("");
						} else {
							contrastDate = entity.getDate();
						}
					} catch (Exception e) {
					}
				}
			}
		}

		super.notifyDataSetChanged();
	}
	
	/**
	 * Turning the mode on clears records and every entity's selection; turning it off keeps
	 * selections. Both reset imageCount. Rows are not refreshed here.
	 */
	public void showCheckBox(boolean checked){
		if (checked){
			records.clear();
			
			if (coll != null){
				for (ChatMsgEntity e : coll){
					e.setSelected(0);
				}
			}
		}
		
		isShowCheckBox = checked;
		imageCount = 0;
	}
	
	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<String> getMedicalRecords(){
		return records;
	}

	/**
	 * Handles the user lookup. A returnCode of "9999" shows a toast, but parsing continues. The
	 * current user's type and the looked-up userType pick the screen: a doctor ("1") always opens
	 * DoctorInfoActivity. For a type "0" user, current type "0" opens UserInfoActivity and current
	 * type "1" opens DepositFragmentActivity with the userId. Profile screens start for result
	 * through ChatMainActivity, so ctx must be that activity. JSON errors are printed only.
	 */
	private final NetAccess.NetCallBack<String> mRequestCallBack = new NetAccess.NetCallBack<String>() {

		@Override
		public void onSuccess(String result) {
			JSONObject objResult = null;
			try {
				objResult = new JSONObject(result);
				if (objResult.get("returnCode").equals("9999")){
					Toast.makeText(ctx, "未有该好友！", Toast.LENGTH_SHORT).show();
				}
				JSONObject InfoResult = objResult.getJSONObject("body");
				String userType = null;
				if (InfoResult.get("userType") != null) {
					userType = InfoResult.get("userType").toString().trim();
				}

				GarlaliaApp mGarlaliaApp = (GarlaliaApp) ctx.getApplicationContext();
				User user = mGarlaliaApp.getCurrentUser();
				if (user.getUserType().equals("0")){
					if (userType.equals("1")){//医生
						Intent intent = new Intent(ctx, DoctorInfoActivity.class);
						// The whole raw response is passed to the profile screen.
						intent.putExtra("JSON", result);
						intent.putExtra("ShowSendMsg", false);
						((ChatMainActivity)ctx).startActivityForResult(intent,DEL_FRIEND);
					}else if (userType.equals("0")){
						Intent intent = new Intent(ctx, UserInfoActivity.class);
						intent.putExtra("JSON", result);
						intent.putExtra("ShowSendMsg", false);
						((ChatMainActivity)ctx).startActivityForResult(intent,DEL_FRIEND);
					}
				}else if (user.getUserType().equals("1")){
					if (userType.equals("1")){//医生
						Intent intent = new Intent(ctx, DoctorInfoActivity.class);
						intent.putExtra("JSON", result);
						intent.putExtra("ShowSendMsg", false);
						((ChatMainActivity)ctx).startActivityForResult(intent,DEL_FRIEND);
					}else if (userType.equals("0")){
						Intent intent = new Intent(ctx, DepositFragmentActivity.class);
						intent.putExtra("userId", InfoResult.getString("userId"));
						ctx.startActivity(intent);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// A failed lookup does nothing and gives no feedback.
		@Override
		public void onFailure(HttpException e, String msg) {

		}
	};
}
