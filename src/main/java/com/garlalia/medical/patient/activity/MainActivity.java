/*
 * Runs the app's main screen: a bottom tab bar that swaps fragments in one content container, plus
 * a WebSocket that receives pushed chats, friend requests, records and appointment updates.
 * initControl loads the current user, starts the socket, wires the tabs and commits the message
 * and record tabs before showing the requested one, then registers screen callbacks and a session
 * timer. Each pushed text is decrypted by EDHandle, parsed as JSON and routed by its "tag": chats
 * are deduplicated and stored through UserChatDao, media is downloaded, and notifications, badges
 * and beeps follow. mMsgFragment is read by the socket callbacks and onActivityResult, and wsC is
 * shared by the screen callbacks, the heartbeat timer and onDestroy.
 */
package com.garlalia.medical.patient.activity;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.bean.ImageUrl2Mini;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserChat;
import com.garlalia.medical.patient.bussiness.BaseService;
import com.garlalia.medical.patient.bussiness.UserFriendService;
import com.garlalia.medical.patient.dao.UserChatDao;
import com.garlalia.medical.patient.fragment.CaseHistoryFragment;
import com.garlalia.medical.patient.fragment.MeFragment;
import com.garlalia.medical.patient.fragment.MedicalRecordFragment;
import com.garlalia.medical.patient.fragment.MsgFragment;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.EDHandle;
import com.garlalia.medical.patient.utils.FileUtils;
import com.garlalia.medical.patient.utils.ScreenObserver;
import com.garlalia.medical.patient.utils.SysUtils;
import com.de.tavendo.autobahn.WebSocketConnection;
import com.de.tavendo.autobahn.WebSocketConnectionHandler;
import com.de.tavendo.autobahn.WebSocketException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tellabex.R;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	private View tab_view_1;
	private ImageView tab_icon_1;
	private View tab_view_2;
	private ImageView tab_icon_2;
	private ImageView tab_icon_22;
	private View tab_view_3;

	private ImageView tab_icon_3;
	private View tab_view_4;
	private ImageView tab_icon_4;

	private BadgeView badge_tab_icon_1;
	private BadgeView badge_tab_icon_2;

	private MsgFragment mMsgFragment;
	private MedicalRecordFragment mMedicalRecordFragment;
	private CaseHistoryFragment mCaseHistoryFragment;
	private MeFragment mMeFragment;
	/**
	 * 用于对Fragment进行管理
	 */
	private FragmentManager fragmentManager;

	/**
	 * Index of the last selected tab, or -1 before the first selection; setAnimations compares it
	 * with the new index to pick the slide direction.
	 */
	private int tab_status = -1;

	private User user;

	UserChatDao userChatDao;

	private StringBuffer wsUrl;
	/**
	 * One connection object for the activity's life: every reconnect reuses it, and onDestroy
	 * nulls it, which the screen and heartbeat checks guard against.
	 */
	private WebSocketConnection wsC = new WebSocketConnection();
	/**
	 * Heartbeat timer. It is replaced on each successful open, so at most one check runs per
	 * connection.
	 */
	private Timer wsTimer;

	private ScreenObserver mScreenObserver;
	private NotificationManager mNotificationManager = null;
	private int icon = R.drawable.ic_launcher;
	
	/**
	 * Background colour shared by both tab badges.
	 */
	private final int countColor = Color.parseColor("#FF6347");
	
    /**
     * Vibration length in milliseconds, passed to Vibrator.vibrate.
     */
    private static final long VIBRATE_DURATION = 200L;
    /**
     * Left and right channel volume for the beep, on MediaPlayer's 0.0 to 1.0 scale.
     */
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * Set in onResume from the ringer mode and read before each beep.
     */
    private boolean playBeep;
    private boolean vibrate;   
    private boolean hasSurface;
    private MediaPlayer mediaPlayer;

	@Override
	public int getLayoutId() {
		return com.garlalia.medical.doctor.R.layout.index_main;
	}

	@Override
	public void initControl() {
		userChatDao = new UserChatDao(this);
		// When NetAccess.skey equals this fixed literal, the activity hands off to StartupActivity
		// and finishes, so none of the fields below are set.
		if(NetAccess.skey.equals("baishengbaisheng")){
			Intent intent = new Intent(this, StartupActivity.class);
			startActivity(intent);
			finish();
		}else{
			user = getGarlaliaApplication().getCurrentUser();

			// wsStart builds its URL from this.user, so user must be assigned first.
			wsStart();

			tab_view_1 = (View) findViewById(com.garlalia.medical.doctor.R.id.linearLayout_tab_1);
			tab_view_2 = (View) findViewById(com.garlalia.medical.doctor.R.id.linearLayout_tab_2);
			tab_view_4 = (View) findViewById(com.garlalia.medical.doctor.R.id.linearLayout_tab_4);

			tab_icon_1 = (ImageView) findViewById(com.garlalia.medical.doctor.R.id.tab_icon_1);
			tab_icon_2 = (ImageView) findViewById(com.garlalia.medical.doctor.R.id.tab_icon_2);
			tab_icon_22 = (ImageView) findViewById(com.garlalia.medical.doctor.R.id.tab_icon_22);
			// The tab 1 badge always exists; the tab 2 badge is created only in the patient
			// package and stays null in any other.
			badge_tab_icon_1 = new BadgeView(this, tab_icon_1);
			if(getPackageName().equals("com.garlalia.medical.doctor")){
				tab_icon_2.setVisibility(View.GONE);
				tab_icon_22.setVisibility(View.VISIBLE);
			}else if(getPackageName().equals("com.garlalia.medical.patient")){
				tab_icon_2.setVisibility(View.VISIBLE);
				tab_icon_22.setVisibility(View.GONE);
				badge_tab_icon_2 = new BadgeView(this, tab_icon_2);
			}
			tab_icon_4 = (ImageView) findViewById(com.garlalia.medical.doctor.R.id.tab_icon_4);

			tab_view_1.setOnClickListener(this);
			tab_view_2.setOnClickListener(this);
			tab_view_4.setOnClickListener(this);

			fragmentManager = getSupportFragmentManager();
			// Chooses the starting tab from the "tab" extra: "tfg4" gives 3 and "tfg3" gives 2.
			// Any other value, or no extras, keeps 0. If extras exist without "tab", the null
			// string throws and the catch leaves settab at 0.
			int settab = 0;
			try {
				// 通过Intent获取参数
				Bundle bde = getIntent().getExtras();
				if(bde!=null){
					String tab = bde.getString("tab");
					if(tab.equals("tfg4"))settab = 3;
					else if(tab.equals("tfg3"))settab = 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 消息页总要创建：WebSocket的回调和onActivityResult都用到它
			setTabSelection(0);
			// Creates the record fragment as well; the last call shows the requested tab. With
			// settab 3, transactions 0, 1 and 3 commit in order, each hiding the others, so only
			// Me stays visible and tab_status ends at 3.
			setTabSelection(1);
			setTabSelection(settab);

			// 屏幕锁
			initScreenObserver();
			// 保持系统登录状态
			keepSession();
			// 初始化Notification
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * 
	 * @param index
	 *            每个tab页对应的下标。 0:消息 1:就诊卡/电子病历 2:率信 3:我。
	 */
	private void setTabSelection(int index) {
		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Custom animations apply only to operations added after them, so this must come before
		// the hide, add and show calls below.
		setAnimations(transaction, index);
		// 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
		hideFragments(transaction);
		// 把图标设置为正常的样式
		clearBackground();
        // MsgFragment's visible hint is true only while tab 0 is selected; onTextMessage reads it
        // to decide whether a chat needs a system notification.
        if(mMsgFragment!=null){
        	if(index!=0)
        		mMsgFragment.setUserVisibleHint(false);
        	else
        		mMsgFragment.setUserVisibleHint(true);
        }
		// Index 2 only updates an icon and adds no fragment, so after hideFragments the container
		// shows nothing.
		switch (index) {
		case 0:
			// 当点击了消息tab时，改变控件的图片和文字颜色
			tab_icon_1.setImageResource(com.garlalia.medical.doctor.R.drawable.index_bg_10);
			if (mMsgFragment == null) {
				// 如果mMsgFragment为空，则创建一个并添加到界面上
				mMsgFragment = new MsgFragment();
				transaction.add(com.garlalia.medical.doctor.R.id.content, mMsgFragment);
			} else {
				// 如果mMsgFragment不为空，则直接将它显示出来
				transaction.show(mMsgFragment);
			}
			break;
		case 1:
			// The doctor package uses MedicalRecordFragment and the patient package uses
			// CaseHistoryFragment; under any other package name, tab 1 shows no fragment.
			if(getPackageName().equals("com.garlalia.medical.doctor")){
				tab_icon_2.setVisibility(View.GONE);
				tab_icon_22.setVisibility(View.VISIBLE);
				tab_icon_22.setImageResource(com.garlalia.medical.doctor.R.drawable.index_bg_220);
			}else if(getPackageName().equals("com.garlalia.medical.patient")){
				tab_icon_2.setImageResource(com.garlalia.medical.doctor.R.drawable.index_bg_20);
			}
			// 当点击了就诊卡tab时，改变控件的图片和文字颜色
			if(getPackageName().equals("com.garlalia.medical.doctor")){
				if (mMedicalRecordFragment == null) {
					// 如果mMedicalRecordFragment为空，则创建一个并添加到界面上
					mMedicalRecordFragment = new MedicalRecordFragment();
					transaction.add(com.garlalia.medical.doctor.R.id.content, mMedicalRecordFragment);
				} else {
					// 如果mMedicalRecordFragment不为空，则直接将它显示出来
					transaction.show(mMedicalRecordFragment);
				}
			}else if(getPackageName().equals("com.garlalia.medical.patient")){
				if (mCaseHistoryFragment == null) {
					// 如果mCaseHistoryFragment为空，则创建一个并添加到界面上
					mCaseHistoryFragment = new CaseHistoryFragment();
					transaction.add(com.garlalia.medical.doctor.R.id.content, mCaseHistoryFragment);
				} else {
					// 如果mCaseHistoryFragment不为空，则直接将它显示出来
					transaction.show(mCaseHistoryFragment);
				}
			}
			break;
		case 2:
			// 当点击了率信tab时，改变控件的图片和文字颜色
			// 界面上没有率信tab，tab_icon_3为null
			if (tab_icon_3 != null) tab_icon_3.setImageResource(com.garlalia.medical.doctor.R.drawable.index_bg_40);
			break;
		case 3:
			// 当点击了我tab时，改变控件的图片和文字颜色
			tab_icon_4.setImageResource(com.garlalia.medical.doctor.R.drawable.index_bg_40);
			if (mMeFragment == null) {
				// 如果mMeFragment为空，则创建一个并添加到界面上
				mMeFragment = new MeFragment();
				transaction.add(com.garlalia.medical.doctor.R.id.content, mMeFragment);
			} else {
				// 如果mMeFragment不为空，则直接将它显示出来
				transaction.show(mMeFragment);
			}
			break;
		default:
			break;
		}

		// The support library runs a committed transaction later on the main thread, not during
		// this call.
		transaction.commit();
	}

	/**
	 * 页面跳转动画
	 */
	private void setAnimations(FragmentTransaction transaction, int index) {
		// Moving to a higher index, or making the first selection, slides in from the right.
		// Moving lower slides back. Reselecting the same index sets no custom animation, e.g.
		// tab_status 3 with index 1 gives the back pair.
		if (tab_status < index || tab_status == -1) {
			transaction.setCustomAnimations(com.garlalia.medical.doctor.R.anim.index_push_left_in,
					com.garlalia.medical.doctor.R.anim.index_push_left_out);
		} else {
			if (tab_status > index) {
				transaction.setCustomAnimations(com.garlalia.medical.doctor.R.anim.index_back_left_in,
						com.garlalia.medical.doctor.R.anim.index_back_right_out);
			}
		}

		// Stored after the comparison so the next call compares against this selection.
		tab_status = index;
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param transaction
	 *            用于对Fragment执行操作的事务
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// Only fragments already created are hidden; null fields were never added to the
		// container.
		if (mMsgFragment != null) {
			transaction.hide(mMsgFragment);
		}
		if (mMedicalRecordFragment != null) {
			transaction.hide(mMedicalRecordFragment);
		}
		if (mCaseHistoryFragment != null) {
			transaction.hide(mCaseHistoryFragment);
		}
		if (mMeFragment != null) {
			transaction.hide(mMeFragment);
		}

	}

	@Override
	public void onClick(View v) {
		// Only the views for tabs 0, 1 and 3 have listeners, so index 2 is reached only through
		// the "tfg3" intent extra.
		switch (v.getId()) {
		case com.garlalia.medical.doctor.R.id.linearLayout_tab_1:
			// 当点击消息tab时，选中第1个tab
			setTabSelection(0);
			break;
		case com.garlalia.medical.doctor.R.id.linearLayout_tab_2:
			// 当点击就诊卡tab时，选中第2个tab
			setTabSelection(1);
			break;
		case com.garlalia.medical.doctor.R.id.linearLayout_tab_4:
			// 当点击我tab时，选中第4个tab
			setTabSelection(3);
			break;
		default:
			break;
		}
	}

	/**
	 * 清除掉所有的选中状态。
	 */
	private void clearBackground() {
		// Resource 0 removes each tab's background. The icons get their unselected drawables, and
		// setTabSelection then sets the chosen one.
		tab_view_1.setBackgroundResource(0);
		tab_view_2.setBackgroundResource(0);
		tab_view_4.setBackgroundResource(0);

		tab_icon_1.setImageResource(com.garlalia.medical.doctor.R.drawable.index_bg_1);
		getGarlaliaApplication().getCurrentUser();
		if(getPackageName().equals("com.garlalia.medical.doctor")){
			tab_icon_2.setVisibility(View.GONE);
			tab_icon_22.setVisibility(View.VISIBLE);
			tab_icon_22.setImageResource(com.garlalia.medical.doctor.R.drawable.index_bg_22);
		}else if(getPackageName().equals("com.garlalia.medical.patient")){
			tab_icon_2.setVisibility(View.VISIBLE);
			tab_icon_22.setVisibility(View.GONE);
			tab_icon_2.setImageResource(com.garlalia.medical.doctor.R.drawable.index_bg_2);
		}

		tab_icon_4.setImageResource(com.garlalia.medical.doctor.R.drawable.index_bg_4);
	}

	/**
	 * 初始化屏幕锁事件
	 */
	private void initScreenObserver() {
		// The observer is unregistered in onDestroy through stopScreenStateUpdate.
		mScreenObserver = new ScreenObserver(this);
		mScreenObserver
				.observerScreenStateUpdate(new ScreenObserver.observerScreenStateUpdateListener() {
					@Override
					public void onScreenOn() {
						whenScreenOn();
					}

					@Override
					public void onScreenOff() {
						whenScreenOnOff();
					}
				});
	}

	/**
	 * 当屏幕被打开时
	 */
	private void whenScreenOn() {
		Log.e("whenScreenOn", " 按下电源键,屏幕现在打开 ");
		// Reconnects only if the socket exists and is down; after onDestroy, wsC is null and
		// nothing happens.
		if (wsC != null && !wsC.isConnected()) {
			// 重新连接WebSocket
			resetWsck();
		}
	}

	/**
	 * 当屏幕被关闭时
	 */
	private void whenScreenOnOff() {
		Log.e("whenScreenOnOff", " 按下电源键,屏幕现在关闭 ");
		// Dropping the socket while the screen is off leaves recovery to whenScreenOn, because the
		// heartbeat stops itself while the keyguard is shown.
		if (wsC != null && wsC.isConnected()) {
			// 断开WebSocket
			wsC.disconnect();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mScreenObserver != null) {
			// 取消注册
			mScreenObserver.stopScreenStateUpdate();
		}
		// Disconnects before nulling wsC so no open connection outlives the activity.
		if (wsC.isConnected()) {
			wsC.disconnect();
		}
		wsC = null;
		// Sends the logout call through BaseService after the socket is closed.
		BaseService.emptyNetCall("logout.action");
	}

	/**
	 * A positive count shows as badge text, e.g. 3 shows "3"; zero or a negative count hides the
	 * badge.
	 */
	public void setIcoCount(int i) {
		badge_tab_icon_1.setBadgeBackgroundColor(countColor);

		if (i > 0) {
			badge_tab_icon_1.setText(String.valueOf(i));
			badge_tab_icon_1.show();
		} else {
			badge_tab_icon_1.hide();
		}

	}
	/**
	 * Besides the tab badge, the same count is passed to the case history fragment when it exists.
	 */
	public void setRecordCount(int i){
		badge_tab_icon_2.setBadgeBackgroundColor(countColor);

		if (i > 0) {
			badge_tab_icon_2.setText(String.valueOf(i));
			badge_tab_icon_2.show();
		} else {
			badge_tab_icon_2.hide();
		}
		if(mCaseHistoryFragment != null) mCaseHistoryFragment.setRecordCount(i);
	}

	/**
	 * 引入状态栏消息提示
	 * @param key
	 * @param sTicker
	 * @param sTitle
	 * @param sText
	 */
    public void showNotification(String key,String sTicker, String sTitle, String sText) {

        // Ticker text is title, a full-width colon, then text; String.valueOf turns a null title
        // into "null".
        CharSequence tickerText = new StringBuilder(String.valueOf(sTitle)).append("：").append(sText).toString();
	    long when = System.currentTimeMillis();

	    // This first Notification only supplies the LED colour and on-time that setLights reads
	    // below; it is then replaced by the builder's result.
	    Notification notification = new Notification(icon, tickerText, when);

	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.flags |= Notification.FLAG_SHOW_LIGHTS;

	    notification.ledARGB = Color.BLUE;
	    notification.ledOnMS = 5 * 1000;

	    Context context = getApplicationContext();
	    CharSequence contentTitle = sTitle;
	    CharSequence contentText = sText;

	    Intent notificationIntent = new Intent(this, MainActivity.class);
	    // Tapping the notification opens MainActivity with request code 0 and an immutable
	    // PendingIntent.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
	    notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when).setAutoCancel(true)
	    		.setLights(notification.ledARGB, notification.ledOnMS, 0).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();

	    // The notification ID is SysUtils.subStr(sTicker) parsed as an int; a non-numeric result
	    // throws NumberFormatException to the caller. With a key, the tag and ID pair identifies
	    // the notification.
	    if (SysUtils.IsNotBlank(key)) {
	    	mNotificationManager.notify(key, Integer.parseInt(SysUtils.subStr(sTicker)), notification);
	    } else {
	    	mNotificationManager.notify(Integer.parseInt(SysUtils.subStr(sTicker)), notification);
	    }
	}
    public void cancelNotification(String key,String sTicker){
		// Three cases: a key cancels by tag and ID; no key but a ticker cancels by ID alone;
		// neither clears all of this app's notifications. A tagged notification is matched only by
		// the same key and ID.
		if (sTicker!=null)sTicker = SysUtils.subStr(sTicker);
		if (SysUtils.IsNotBlank(key)){
			mNotificationManager.cancel(key, Integer.parseInt(sTicker));
		}else if (!SysUtils.IsNotBlank(key) && SysUtils.IsNotBlank(sTicker)){
			mNotificationManager.cancel(Integer.parseInt(sTicker));
		}else{
			mNotificationManager.cancelAll();
		}
    }

	/**
	 * 保持系统登陆状态
	 */
	private void keepSession() {
		// First call after 10 seconds, then every 30 minutes (1,800,000 ms) on the Timer's own
		// thread.
		Timer timerTask = new Timer();
		timerTask.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isFinishing()) {
					BaseService.emptyNetCall("getLetters.action");
				} else {
					// Once the activity is finishing, the task stops and the whole process exits.
					cancel();
					System.exit(0);
				}
			}
		}, 10 * 1000, 30 * 60 * 1000);
	}

	private void wsStart() {
		// URL form: GENERAL_WS_URL?userId=…&mobile=…&lastTime=<current epoch ms>. It is rebuilt on
		// every call, so each reconnect sends a fresh lastTime.
		wsUrl = new StringBuffer();
		wsUrl.append(NetAccess.GENERAL_WS_URL);
		wsUrl.append("?userId=" + this.user.getUserId());
		wsUrl.append("&mobile=" + this.user.getMobile());
		wsUrl.append("&lastTime=" + System.currentTimeMillis());
		try {
			// A WebSocketException is only printed. No heartbeat exists until onOpen runs, so a
			// failed first connect is not retried here.
			wsC.connect(wsUrl.toString(), new WebSocketConnectionHandler() {

				@Override
				public void onOpen() {
					Log.e("WebSocket", "open");

					// Each new connection resets the new-friend and appointment counts to "0"
					// before pushes arrive.
					mMsgFragment.setNewFriendCount("0", null, null);
					mMsgFragment.setBespokeQueueCount("0", null);
					// 防假死（每次连接只留一个检测定时器）
					if (wsTimer != null) wsTimer.cancel();
					wsTimer = new Timer();
					// First check 20 seconds after the open, then every 40 seconds.
					wsTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							try {
								if (wsC != null && wsC.isConnected()) {
									Log.e("WebSocket总线检测", "心跳检测，状态为连接中");
								} else {
									if (!isFinishing()) {// 活动未结束，并且设备未锁屏
										KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
										Boolean flag = mKeyguardManager
												.inKeyguardRestrictedInputMode();
										if (flag) {// （锁屏）
											Log.e("WebSocket总线检测",
													"屏幕被锁，取消检测");
											cancel();
										} else {
											// 连接总线
											Log.e("WebSocket总线检测",
													"Activity未结束，屏幕无锁，重新连接");
											// Reconnects from the timer thread without cancelling
											// this timer; the next onOpen cancels it and starts a
											// new one.
											wsStart();
										}
									} else {
										Log.e("WebSocket总线检测", "Activity结束，取消检测");
										cancel();
									}
								}
							} catch (Exception e) {
								// Any exception during a check stops this heartbeat for good.
								cancel();
							}
						}
					}, 20000, 40000);
				}

				@Override
				public void onTextMessage(final String payload) {
					// Becomes true when any tag branch below handles new content; it decides the
					// beep at the end.
					Boolean isVoice = false;//判断是不是需要提示音
					String sendingVoice = getGarlaliaApplication().getRule("sending_voice");//接收到消息后是否发送提示音
					try {
						// Every payload is decrypted before JSON parsing. A decrypt or parse
						// failure drops the whole message in the outer catch.
						String wsInfo = EDHandle.decrypt(payload);
						Log.e("WebSocket", wsInfo);
						JSONObject obj = new JSONObject(wsInfo);
						String tag = "";
						// A message without "tag" keeps the empty string and matches no branch.
						if (obj.has("tag")) {
							tag = obj.getString("tag").trim();
						}
						if (tag.equals("chat")) {
							if (obj.has("chat")
									&& !obj.getString("chat").trim().equals("")) {
								JSONArray jay = obj.getJSONArray("chat");
								List<UserChat> list = new ArrayList<UserChat>();
								JSONObject tmpobj;
								String txt = null;
								for (int i = 0; i < jay.length(); i++) {
									tmpobj = jay.getJSONObject(i);
									UserChat uc = new UserChat(tmpobj);
									// Each pushed chat is stamped with the current user, marked as
									// received and marked unread before storage.
									uc.setUserId(user.getUserId());
									uc.setCtype("1");// 1:接收 2:发出
									uc.setStatus("0");// 0:未读 1:已读
									uc.setChatTime(tmpobj.getString("date"));
									// Duplicates are detected by user, friend and date; a chat
									// already stored is skipped with no notification or beep.
									if (!userChatDao.isChatExist(
											user.getUserId(), uc.getFriendId(),
											tmpobj.getString("date"))) {
										// Added before its content is inspected, so it is still
										// saved if the media or notification steps below throw.
										list.add(uc);
										JSONObject content = tmpobj
												.getJSONObject("content");
										try {
											if(content.has("voiceUrl")){//语音
									        	String strFile = content.getString("voiceUrl").trim();
												// Keeps the text after the last "/", e.g.
												// ".../v/a1.amr" becomes "a1.amr" inside the chat
												// folder.
												strFile = strFile.substring(strFile.lastIndexOf("/") + 1, strFile.length());
												downFile(content.getString("voiceUrl").trim(), Dict.FILE_PATH.USER_CHAT + strFile);
												txt = "[语音]";
									        }else if(content.has("imageUrl")){//图片
									        	// The small image is fetched whenever its URL is
									        	// present; the full image only while isWiFiActive()
									        	// returns true.
									        	ImageUrl2Mini img = new ImageUrl2Mini(content.getString("imageUrl").trim());
									        	if(SysUtils.IsNotBlank(img.getMiniHttpUrl())){
									        		downFile(img.getMiniHttpUrl(), Dict.FILE_PATH.USER_CHAT + img.getMiniHttpUrlFileName());
									        	}
									        	if(isWiFiActive() && SysUtils.IsNotBlank(img.getHttpUrl())){
									        		downFile(img.getHttpUrl(), Dict.FILE_PATH.USER_CHAT + img.getHttpUrlFileName());
									        	}
									        	txt = "[图片]";
									        }else{
												if (content.has("txt")) txt = content.getString("txt").trim();
												// A "newFriend" value of "0" refreshes the stored
												// user and reloads the friend list from the server.
												if(content.has("newFriend") && content.getString("newFriend").equals("0")){
													UserFriendService ufs = new UserFriendService(MainActivity.this);
													user = getGarlaliaApplication().getCurrentUser();
													ufs.getAllFriendFromNet(user.getUserId(), user);
												}
									        }
											// 如果当前页面为主页面（消息页）且可见，就不出现通知。
											boolean isTopActivity = isTopActivity();
											boolean isV = mMsgFragment.getUserVisibleHint();
											// A notification is skipped only when MainActivity is
											// on top and the message tab is visible.
											if(!isTopActivity || mMsgFragment==null || !isV){
												// The friend ID serves as the ticker, so it becomes
												// the notification ID; no tag is used.
												showNotification(null, uc.getFriendId(), uc.getRealName(), txt);
												Log.e("MainActivity消息通知", txt);
											}
											// Reached only if every step above succeeded; the
											// empty catch means a failing chat neither beeps nor
											// stops the other chats.
											isVoice=true;
										} catch (Exception e) {
										}
									}
								}
								// Saves every chat not already stored in one call, even when the
								// list is empty.
								userChatDao.saveUserChat(list);
							}
							// The message list reloads for every "chat" message, including one
							// with an empty "chat" field.
							mMsgFragment.queryList();
						}
						if (tag.equals("newfriend")) {
							JSONArray jay = obj.getJSONArray("newfriend");
							if (jay != null && jay.length() > 0) {
								// The count is the array length; the prompt uses only the first
								// entry's realName.
								StringBuffer msg = new StringBuffer(jay
										.getJSONObject(0).getString("realName"));
								msg.append("申请添加您为好友");
								mMsgFragment.setNewFriendCount(
										String.valueOf(jay.length()),
										msg.toString(), jay);
								isVoice=true;
							}
						}
						if (tag.equals("record")) {
							JSONArray jay = obj.getJSONArray("record");
							if (jay != null && jay.length() > 0) {
								// The record badge shows how many entries arrived in this push.
								setRecordCount(jay.length());
								isVoice=true;
							}
						}
						if (tag.equals("bespoke")) {
							JSONArray jay = obj.getJSONArray("bespoke");
							if (jay != null && jay.length() > 0) {
								// The appointment prompt uses the first entry's "content", with
								// the array length as the count.
								StringBuffer msg = new StringBuffer(jay
										.getJSONObject(0).getString("content"));
								mMsgFragment.setBespokeQueueCount(
										String.valueOf(jay.length()),
										msg.toString());
								isVoice=true;
							}
						}
						// Beeps and vibrates only when the "sending_voice" rule is the string
						// "true"; the player and vibrator flags from onResume still apply.
						if(isVoice && SysUtils.IsNotBlank(sendingVoice) && sendingVoice.equals("true")){
							hasSurface = false;
							playBeepSoundAndVibrate();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onClose(int code, String reason) {
					// Closing only logs; reconnection is left to the heartbeat and the screen-on
					// callback.
					Log.e("WebSocket", "onClose");
				}
			});
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
	}

	public void resetWsck() {
		// Disconnects before wsStart so connect is not called on an open socket.
		if (wsC.isConnected()) {
			wsC.disconnect();
		}
		wsStart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from a started activity reconnects and reloads messages, whatever the request
		// or result code.
		resetWsck();
		mMsgFragment.queryList();
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void downFile(String httpurl, String filePath) {
		// The target path must resolve inside the chat folder, and an existing file is not
		// downloaded again. The download callbacks are empty, so success or failure is not
		// reported.
		if (!isInChatDir(filePath)) {
			return;
		}
		if (FileUtils.fileIsExists(filePath)) {
			return;
		}
		NetAccess.download(httpurl, filePath, new RequestCallBack<File>() {

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	private boolean isInChatDir(String filePath) {
		try {
			// Canonical paths resolve ".." segments and links before comparing. A trailing
			// separator is added so a sibling such as "/x/chat2/f" does not match a base of
			// "/x/chat". An IOException counts as outside.
			String base = new File(Dict.FILE_PATH.USER_CHAT).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
    private void playBeepSoundAndVibrate() {
        // Starts the beep only if it is allowed and initBeepSound produced a prepared player.
        if (playBeep && mediaPlayer != null) {
          mediaPlayer.start();
        }
        if (vibrate) {
          Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
          vibrator.vibrate(VIBRATE_DURATION);
        }
    }
    private void initBeepSound() {
        // Builds the player once, and only when beeping is allowed; a prepare or data source
        // failure leaves it null, so later beeps are skipped.
        if (playBeep && mediaPlayer == null) {
          // Play on the music stream.
          setVolumeControlStream(AudioManager.STREAM_MUSIC);
          mediaPlayer = new MediaPlayer();
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          mediaPlayer.setOnCompletionListener(beepListener);
    
          AssetFileDescriptor file = getResources().openRawResourceFd(com.garlalia.medical.doctor.R.raw.beep);
          try {
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // The descriptor is closed once setDataSource has taken it.
            file.close();
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            mediaPlayer.prepare();
          } catch (IOException e) {
            mediaPlayer = null;
          }
        }
    }
    
      /**
       * When the beep has finished playing, rewind to queue up another one.
       */
      private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          mediaPlayer.seekTo(0);
        }
      };

    @Override
    protected void onResume() {    
        super.onResume();
        // 声音
        playBeep = true;//默认播放声音
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Any ringer mode other than normal, such as silent or vibrate-only, turns the beep off.
        // Vibration is still enabled.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
          playBeep = false;//情景模式
        }
        // Called after playBeep is set, so a player is created only on a resume where beeping is
        // allowed.
        initBeepSound();
        vibrate = true;//震动提醒
    }
    
	/**
	 * 判断当前界面是否是MainActivity
	 * @return
	 */
	private boolean isTopActivity() {
		boolean isTop = false;
		android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Checks the top activity of the most recent task; any class name that contains
		// "MainActivity" counts as a match.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		if (cn.getClassName().contains("MainActivity")) {
			isTop = true;
		}
		return isTop;
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if(keyCode== KeyEvent.KEYCODE_BACK){
			// Back sends the app to the background through DeviceLayer instead of finishing this
			// activity, and the key counts as consumed.
			DeviceLayer.getInstance().putToBackground(this);
			handled = true;
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

    private void startActivitySafely(Intent intent) {
        // NEW_TASK lets the intent start from any context; a missing target or a permission
        // failure shows a short toast instead of throwing.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
          Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
        }
    }
}
