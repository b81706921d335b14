/*
 * Runs the app's startup screen: on first launch it shows swipeable guide pages (doctor or patient
 * set, chosen by package name), and on later launches it opens LoginActivity at once with request
 * code 1001. A successful login result triggers initData, which on a pooled thread creates local
 * folders, clears the local record tables, and requests the friend list and the records for the
 * user's type. Three NetCallBack fields parse those replies into beans and store them through the
 * DAOs. The mHandler message then opens MainActivity. The activity also registers a push-message
 * receiver and reports resume and pause to the analytics and push libraries.
 */
package com.garlalia.medical.patient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.bean.UserHealthRecords;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.dao.UserHealthRecordsDao;
import com.garlalia.medical.patient.dao.UserRecordsDao;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.push.ExampleUtil;
import com.garlalia.medical.patient.utils.MyScrollLayout;
import com.garlalia.medical.patient.utils.OnViewChangeListener;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class StartupActivity extends BaseActivity implements OnViewChangeListener{

	/**
	 * Broadcast action that MessageReceiver filters on; the KEY_ constants below name the extras
	 * read from that broadcast.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	/**
	 * Static flag set true in onResume and false in onPause, so other classes can tell whether
	 * this screen is in front.
	 */
	public static boolean isForeground = false;
	
	private MessageReceiver mMessageReceiver;
	private MyScrollLayout mScrollLayout;
	private LinearLayout pointLLayout;
	private RelativeLayout mainRLayout;						//按钮布局
	private RelativeLayout w01,w02,w03,w04;
	private RelativeLayout d01,d02,d03,d04,d05;
	private ImageView imgs[];private ImageView activity_main_piont;	//LinearLayout布局下的图片数组
	/**
	 * Number of guide pages left visible after initView hides the other role's pages; it also
	 * sizes the imgs dot array.
	 */
	private int count;										//滚动界面的总个数	
	private int currentItem;								//当前界面
	private LinearLayout animLayout;
	private LinearLayout leftLayout;
	private LinearLayout rightLayout;
	private EditText msgText;
	private Button startBtn,dstartBtn;
	//DataBase
	private UserRecordsDao urDao;
	/**
	 * Assigned inside initData before the records requests are posted, because saveUrCallBack and
	 * saveUhrCallBack write through these fields.
	 */
	private UserHealthRecordsDao uhrDao;

	/**
	 * Runs the post-login setup off the UI thread. The DAO clears happen before the new records
	 * arrive, so the tables hold only this session's first page. If any step throws (for example a
	 * null current user), the rest is skipped, including the jump to MainActivity.
	 */
	private void initData() {
		getGarlaliaApplication().getCachedThreadPoolHelper().execute(new Runnable() {
			@SuppressWarnings({ "unchecked" })
			@Override
			public void run() {
				isFolderExists(Dict.FILE_PATH.USER_TMP);
				isFolderExists(Dict.FILE_PATH.USER_FACE);
				isFolderExists(Dict.FILE_PATH.USER_CHAT);
				isFolderExists(Dict.FILE_PATH.USER_RECORDS);
				
				try {
					Map mp = new HashMap();
					User user = getGarlaliaApplication().getCurrentUser();
					mp.put("userId", user.getUserId());
					// The friend list reply is handled asynchronously by mRequestCallBack; nothing
					// below waits for it.
					NetAccess.post("getAllUserFriend.action", mp, mRequestCallBack);
					
					urDao = new UserRecordsDao(StartupActivity.this);
					urDao.delUserRecords();
					
					uhrDao=new UserHealthRecordsDao(StartupActivity.this);
					uhrDao.delUserHealthRecords();
					
					// User type "1" fetches the doctor's patient records, and a null type or "0"
					// fetches the user's own health records. Any other type fetches neither. Only
					// page 1 is requested in both cases.
					if(user.getUserType()!=null && user.getUserType().equals("1")){
						// The same map is reused, so it is cleared to drop the userId key before
						// the new parameters go in.
						mp.clear();
						mp.put("doctorId", user.getUserId());
						mp.put("pageNo",1);
						NetAccess.post("findUserRecords.action", mp, saveUrCallBack);
					}
					if(user.getUserType()==null || user.getUserType().equals("0")){
						mp.clear();
						mp.put("userId", user.getUserId());
						mp.put("pageNo",1);
						NetAccess.post("findUserHealthRecords.action", mp, saveUhrCallBack);
					}
					// Sent from the pool thread; mHandler was created with the activity, so the
					// navigation runs on its looper.
					mHandler.sendEmptyMessage(GO_MAIN_FACE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void init(){
		// Jpush 功能初始化
		JPushInterface.init(getApplicationContext());
	}
	
	@Override
	protected void onResume() {
		// Resume and pause are also reported to the analytics and push SDKs so they can track the
		// session.
		MobclickAgent.onResume(this);    
		isForeground = true;
		super.onResume();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		isForeground = false;
		super.onPause();
		JPushInterface.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with registerMessageReceiver in initControl; every created instance registers, so
		// each one unregisters here.
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1001 is the one used by every LoginActivity launch in this class. Only an
		// OK result starts the data setup. Any other result falls through to finish, so backing
		// out of login closes this screen.
		if (1001 == requestCode && RESULT_OK == resultCode) {
			initData();
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
		finish();
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super leaves the back key unhandled by this activity's
		// onKeyDown.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			return false;
		}
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void initControl() {
		//患者端引导页
		w01=(RelativeLayout) findViewById(R.id.w01);
		w02=(RelativeLayout) findViewById(R.id.w02);
		w03=(RelativeLayout) findViewById(R.id.w03);
		w04=(RelativeLayout) findViewById(R.id.w04);
		//医生端引导页
		d01=(RelativeLayout) findViewById(R.id.d01);
		d02=(RelativeLayout) findViewById(R.id.d02);
		d03=(RelativeLayout) findViewById(R.id.d03);
		d04=(RelativeLayout) findViewById(R.id.d04);
		d05=(RelativeLayout) findViewById(R.id.d05);
		activity_main_piont=(ImageView) findViewById(R.id.activity_main_piont);
		//推送消息接收器
		registerMessageReceiver();
		
		//首次运行标记
		SharedPreferences sharedPreferences= getSharedPreferences("share", MODE_PRIVATE);
        // The flag defaults to true, so a fresh install (no stored value) counts as the first run.
        boolean isFirstRun=sharedPreferences.getBoolean("isFirstRun", true);
        SharedPreferences.Editor editor=sharedPreferences.edit();
    
        //如果是第一次运行
        if(isFirstRun){
        	 //这里添加第一次运行时的代码。
             initView();
             // commit writes synchronously, so the guide is shown only once, even if the app is
             // killed right after.
             editor.putBoolean("isFirstRun", false);
             editor.commit();
        }else{	//跳到登陆界面
        	// Later launches skip the guide; onActivityResult decides what happens when login
        	// returns.
        	startActivityForResult(new Intent(this, LoginActivity.class), 1001);
        }
	}
	
	/**
	 * Returns true if the folder already exists or mkdirs succeeds, and false if creation fails or
	 * throws. initData ignores the result.
	 */
	private boolean isFolderExists(String strFolder) {
		try {
			File file = new File(strFolder);
			if (file.exists()) {
				return true;
			} else {
				return file.mkdirs();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 推送信息监控类，对特定action进行过滤
	 */
	public class MessageReceiver extends BroadcastReceiver {

		/**
		 * Builds a two-line text, "message : ..." plus an "extras : ..." line only when extras is
		 * non-empty, and hands it to setCostomMsg.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append("message : " + messge + "\n");
				if (!ExampleUtil.isEmpty(extras)) {
					showMsg.append("extras : " + extras + "\n");
				}
				setCostomMsg(showMsg.toString());
			}
		}
	}
	
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// A high priority lets this receiver run early among ordered receivers of the same action.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}
	
	private void setCostomMsg(String msg){
		// The text is shown only when msgText refers to a view; otherwise the message is dropped.
		if (null != msgText) {
			msgText.setText(msg);
			msgText.setVisibility(android.view.View.VISIBLE);
		}
	}
	
	//滑动界面初始化界面
	private void initView(){
		// Called only on the first run, so the guide views and fields set here stay null on later
		// launches.
		mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);//滑动
		pointLLayout  = (LinearLayout) findViewById(R.id.llayout);		//图片数组
		mainRLayout   = (RelativeLayout) findViewById(R.id.mainRLayout);//按钮布局
		startBtn      = (Button) findViewById(R.id.startBtn);
		dstartBtn = (Button) findViewById(R.id.dstartBtn);
		startBtn.setOnClickListener(onClick); 
		
		animLayout     = (LinearLayout) findViewById(R.id.animLayout);
		leftLayout     = (LinearLayout) findViewById(R.id.leftLayout);
		rightLayout    = (LinearLayout) findViewById((R.id.rightLayout));
		
		//区分医生和病人	
		if(this.getPackageName().equals("com.garlalia.medical.doctor")){
			dstartBtn.setOnClickListener(onClick);
 			w01.setVisibility(android.view.View.GONE);
			w02.setVisibility(android.view.View.GONE);
			w03.setVisibility(android.view.View.GONE);
			w04.setVisibility(android.view.View.GONE);
			// Doctor build: the four patient pages are hidden and subtracted. Example: with 9
			// children in the scroll layout, count = 9 - 4 = 5.
			count = mScrollLayout.getChildCount() - 4;
		}else if(this.getPackageName().equals("com.garlalia.medical.patient")){
			d01.setVisibility(android.view.View.GONE);
			d02.setVisibility(android.view.View.GONE);
			d03.setVisibility(android.view.View.GONE);
			d04.setVisibility(android.view.View.GONE);
			d05.setVisibility(android.view.View.GONE);
			activity_main_piont.setVisibility(android.view.View.GONE);
			// Patient build: the five doctor pages are hidden and subtracted. Example: with 9
			// children, count = 9 - 5 = 4. The extra dot view is hidden as well.
			count = mScrollLayout.getChildCount() - 5;
		}
		
		// One dot per visible page, taken from the first count children of pointLLayout. A
		// disabled dot marks the current page, so every dot starts enabled and then dot 0 is
		// disabled.
		imgs = new ImageView[count];	//屏幕下方点的图片数组
		for(int i = 0;i < count;i++){
			imgs[i] = (ImageView) pointLLayout.getChildAt(i);
			imgs[i].setEnabled(true);
			imgs[i].setTag(i);
		}
		currentItem = 0;
		imgs[currentItem].setEnabled(false);
		mScrollLayout.SetOnViewChangeListener(this);  //设置滑动监听
	}
	
	//按钮事件监听
	@SuppressWarnings("deprecation")
	private View.OnClickListener onClick = new View.OnClickListener(){
		// Both buttons run the same exit sequence. The guide and dots are hidden, and the two
		// halves of animLayout slide out. When the left animation ends, both halves are hidden and
		// LoginActivity opens with request code 1001 and a zoom transition. Only the left
		// animation has a listener, so the launch follows its timing.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.startBtn ://立即体验
				mScrollLayout.setVisibility(android.view.View.GONE);
				pointLLayout.setVisibility(android.view.View.GONE);
				animLayout.setVisibility(android.view.View.VISIBLE);
				Animation leftOutAnimation = AnimationUtils.loadAnimation(StartupActivity.this.getApplicationContext(), R.drawable.translate_left);  
				Animation rightOutAnimation = AnimationUtils.loadAnimation(StartupActivity.this.getApplicationContext(), R.drawable.translate_right);  
				leftLayout.setAnimation(leftOutAnimation);
				rightLayout.setAnimation(rightOutAnimation);
				leftOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						leftLayout.setVisibility(android.view.View.GONE);
						rightLayout.setVisibility(android.view.View.GONE);
						startActivityForResult(new Intent(StartupActivity.this, LoginActivity.class), 1001);
						overridePendingTransition(R.drawable.zoom_out_enter,R.drawable.zoom_out_exit);
					}
				});
				break;
			case R.id.dstartBtn://立即体验
				mScrollLayout.setVisibility(android.view.View.GONE);
				pointLLayout.setVisibility(android.view.View.GONE);
				animLayout.setVisibility(android.view.View.VISIBLE);
				Animation leftOutAnimation1 = AnimationUtils.loadAnimation(StartupActivity.this.getApplicationContext(), R.drawable.translate_left);  
				Animation rightOutAnimation1 = AnimationUtils.loadAnimation(StartupActivity.this.getApplicationContext(), R.drawable.translate_right);  
				leftLayout.setAnimation(leftOutAnimation1);
				rightLayout.setAnimation(rightOutAnimation1);
				leftOutAnimation1.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						leftLayout.setVisibility(android.view.View.GONE);
						rightLayout.setVisibility(android.view.View.GONE);
						startActivityForResult(new Intent(StartupActivity.this, LoginActivity.class), 1001);
						overridePendingTransition(R.drawable.zoom_out_enter,R.drawable.zoom_out_exit);
					}
				});
				break;
			default:
				break;
			}
		}
	};
	
	//实现滑动的事物处理
	@Override
	public void OnViewChange(int position) {
		// Swiping to index 5 (doctor) or 4 (patient) opens the login screen directly, as the start
		// buttons do.
		if(this.getPackageName().equals("com.garlalia.medical.doctor") && position == 5){
			startActivityForResult(new Intent(this, LoginActivity.class), 1001);
		}else if(this.getPackageName().equals("com.garlalia.medical.patient") && position == 4){
			startActivityForResult(new Intent(this, LoginActivity.class), 1001);
		}
		setcurrentPoint(position);
	}
	
	//设置当前的导航点
	private void setcurrentPoint(int position){
		// Positions outside 0..count-1 leave the dots unchanged. The new page's dot is disabled,
		// the previous one is re-enabled, and currentItem is updated.
		if(position <0 || position > count-1){
			return;
		}
		//选中新的导航点，恢复原导航点
		imgs[position].setEnabled(false);
		imgs[currentItem].setEnabled(true);
		currentItem = position;
	}
	
	/**
	 * The only message id mHandler acts on; other ids are ignored.
	 */
	private final int GO_MAIN_FACE = 1;					//进入主页面
	
	//进入主页面
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case GO_MAIN_FACE:		//1 进入主页面
				// REORDER_TO_FRONT reuses an existing MainActivity instance in the task if there
				// is one. Finishing removes the startup screen from the back stack.
				startActivity(new Intent(StartupActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				finish();
				break;
			}
		}
	};
	
	/**
	 * Expects the reply to be a JSON array of groups, each with a "members" array of friend
	 * objects. The whole array string is stored on the user via setUserIds and saved to the app
	 * and the user table. The members of all groups are flattened into one list; for example,
	 * groups of 2 and 3 members give 5 UserFriend rows. A group that fails to parse is skipped by
	 * continue. The friend table is wiped and rewritten only when the array has at least one
	 * group.
	 */
	@SuppressWarnings("rawtypes")
	private NetAccess.NetCallBack mRequestCallBack = new NetAccess.NetCallBack<String>() {
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(String response) {
			Gson gson = new Gson();
			try {
				User user = getGarlaliaApplication().getCurrentUser();		//用户对象
				JSONArray friendArry = new JSONArray(response);			//json数组
				user.setUserIds(friendArry.toString());					//保存好友分组数据
				getGarlaliaApplication().setUser(user);					//保存user的所有信息
				UserDao userDao = new UserDao(StartupActivity.this);	//保存user
				try {
					userDao.updateUserInfo(user);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				List<UserFriend> list = new ArrayList<UserFriend>();
				if (friendArry != null && friendArry.length() > 0) {
					for (int i = 0; i < friendArry.length(); i++) {
						try {
							JSONArray members = friendArry.getJSONObject(i).getJSONArray("members");
							for (int j = 0; j < members.length(); j++) {
								UserFriend uf = gson.fromJson(members.getJSONObject(j).toString(), UserFriend.class);
								list.add(uf);
							}
						} catch (Exception e) {
							continue;
						}
					}
					UserFriendDao userFriendDao = new UserFriendDao(StartupActivity.this);
					userFriendDao.delUserFriend();
					userFriendDao.saveUserFriend(list);		//保存好友信息
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onFailure(HttpException error, String msg) {
		}
	};
	
	//保存用户的健康档案
	@SuppressWarnings("rawtypes")
	private NetAccess.NetCallBack saveUhrCallBack = new NetAccess.NetCallBack<Map>() {
		// Reads the "List" entry as a list of maps. Each map is turned into JSON and back into a
		// UserHealthRecords bean. Rows are saved only when at least one was built. A missing
		// "List" makes the loop throw, which is caught, so nothing is saved.
		@SuppressWarnings({ "unchecked" })
		@Override
		public void onSuccess(Map map) {
			Gson gson = new Gson();
			List<UserHealthRecords> list = new ArrayList<UserHealthRecords>();
			try {
				ArrayList<HashMap> mlist = (ArrayList) map.get("List");
				for (HashMap m : mlist) {
					UserHealthRecords uhr = gson.fromJson(gson.toJson(m), UserHealthRecords.class);
					list.add(uhr);
				}
				if(list != null && list.size() > 0){
					uhrDao.saveUserHealthRecords(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onFailure(HttpException error, String msg) {
		}
	};
	
	//保存医生名下的用户档案
	@SuppressWarnings("rawtypes")
	private NetAccess.NetCallBack saveUrCallBack = new NetAccess.NetCallBack<Map>() {
		// Same conversion as saveUhrCallBack, but into UserRecords beans stored through urDao,
		// which initData creates before posting this request.
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Map map) {
			Gson gson = new Gson();
			List<UserRecords> list = new ArrayList<UserRecords>();
			try {
				ArrayList<HashMap> mlist = (ArrayList) map.get("List");
				for (HashMap m : mlist) {
					UserRecords ur = gson.fromJson(gson.toJson(m), UserRecords.class);
					list.add(ur);
				}
				if(list != null && list.size() > 0){
					urDao.saveUserRecords(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onFailure(HttpException error, String msg) {
		}
	};
}
