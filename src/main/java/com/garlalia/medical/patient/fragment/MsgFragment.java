/*
 * Builds the message tab: four fixed rows (search friend, appointment reminders, notification
 * center, new friends) above a list of recent chats read from the local chat store, plus a badge
 * total sent to the host activity. initControl binds the views, takes the current user and the
 * host MainActivity, then calls queryList. queryList reads unread counts per friend and the latest
 * chat per friend, and inflates one row for each. Three counters (unread chats, appointment queue,
 * new friends) live in fields, and setIcoCount sums them whenever one changes. The host pushes the
 * queue and new-friend counts in through the public setters, which need initControl to have run
 * first. One shared listener handles all clicks by view id, and results for request codes 1001 and
 * 1002 come back through onActivityResult.
 */
package com.garlalia.medical.patient.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.activity.AppointmentReminderActivity;
import com.garlalia.medical.patient.activity.ChatMainActivity;
import com.garlalia.medical.patient.activity.MainActivity;
import com.garlalia.medical.patient.activity.NewFriendActivity;
import com.garlalia.medical.patient.activity.SearchFriendActivity;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserChat;
import com.garlalia.medical.patient.dao.UserChatDao;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.DateGapParser;
import com.garlalia.medical.patient.utils.SysUtils;
import com.tellabex.utils.CachedThreadPoolHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息列表
 */
public class MsgFragment extends BaseFragment {

	private Button go_search_friend;// 查找好友
	private RelativeLayout index_yuyuetixing;// 预约提醒
	private RelativeLayout index_tongzhizhongxin;// 通知中心
	private RelativeLayout index_xindepengyou;// 新的朋友

	/**
	 * Read from the application in initControl; queryList needs it non-null, since it passes its
	 * user id to the DAO.
	 */
	private User user;

	private TextView yuyuetixing_msg;// 预约消息
	private TextView yuyuetixing_date_time;

	private TextView tongzhizhongxin_msg;// 通知信息
	private TextView tongzhizhongxin_date_time;

	private TextView xindepengyou_msg;// 新的朋友提示消息
	private TextView xindepengyou_date_time;

	private LinearLayout list_zxlx;// 最新聊天列表

	/**
	 * Filled by casting the host activity, so this fragment only works inside MainActivity; any
	 * other host throws ClassCastException in initControl.
	 */
	private MainActivity mainAcy;
	
	/**
	 * Rebuilt from zero on each queryList by adding up the per-friend unread counts in setItem.
	 */
	private int ico_count;//最新聊天 消息
	private int bespoke_count;//预约 队列 人数
	private int newfriend_count;//新朋友 数量

	

	@Override
	public int getLayoutId() {
		return R.layout.index_tab_fgm1;
	}

	@Override
	public void initControl() {
		// The DAO must exist before queryList runs at the end of this method.
		userChatDao = new UserChatDao(getActivity());
		go_search_friend = (Button) getView().findViewById(
				R.id.go_search_friend);
		go_search_friend.setOnClickListener(mOnClickListener);
		index_yuyuetixing = (RelativeLayout) getView().findViewById(
				R.id.index_yuyuetixing);
		index_yuyuetixing.setOnClickListener(mOnClickListener);
		index_tongzhizhongxin = (RelativeLayout) getView().findViewById(
				R.id.index_tongzhizhongxin);
		index_tongzhizhongxin.setOnClickListener(mOnClickListener);
		index_xindepengyou = (RelativeLayout) getView().findViewById(
				R.id.index_xindepengyou);
		index_xindepengyou.setOnClickListener(mOnClickListener);
		yuyuetixing_msg = (TextView) getView()
				.findViewById(R.id.yuyuetixing_msg);
		yuyuetixing_date_time = (TextView) getView().findViewById(
				R.id.yuyuetixing_date_time);
		tongzhizhongxin_msg = (TextView) getView().findViewById(
				R.id.tongzhizhongxin_msg);
		tongzhizhongxin_date_time = (TextView) getView().findViewById(
				R.id.tongzhizhongxin_date_time);
		xindepengyou_msg = (TextView) getView()
				.findViewById(R.id.xindepengyou_msg);
		xindepengyou_date_time = (TextView) getView().findViewById(
				R.id.xindepengyou_date_time);

		list_zxlx = (LinearLayout) getView().findViewById(R.id.list_zxlx);

		new_friend_count = (TextView) getView().findViewById(
				R.id.new_friend_count);
		bespoke_queue_count = (TextView) getView().findViewById(
				R.id.bespoke_queue_count);

		// Badges start hidden and texts blank until the host pushes real counts through
		// setNewFriendCount and setBespokeQueueCount.
		tongzhizhongxin_msg.setText("");
		xindepengyou_msg.setText("");
		yuyuetixing_msg.setText("");
		new_friend_count.setVisibility(View.GONE);
		bespoke_queue_count.setVisibility(View.GONE);

		GarlaliaApp mGarlaliaApp = (GarlaliaApp) getActivity().getApplication();
		user = mGarlaliaApp.getCurrentUser();
		mainAcy = (MainActivity) getActivity();
		loadLastMsg();
		// Must come after user, mainAcy, list_zxlx and the DAO are set above, since queryList uses
		// all of them.
		queryList();
	}
	

	private void loadLastMsg() {
		CachedThreadPoolHelper.getInstance().execute(new Runnable() {

			@Override
			public void run() {
			}
		});
	}
	
	/**
	 * Latest chat per friend, replaced on every queryList.
	 */
	private List<UserChat> list = null;
	
	
	private UserChatDao userChatDao;
	
	public void queryList(){
		// Resetting the count and clearing old rows first keeps repeated refreshes from doubling
		// the total or the rows.
		ico_count = 0;
		list_zxlx.removeAllViews();
		
		
		
		//查询 聊天 消息 未读信息条数
		Map map = userChatDao.getUnreadMessages(user.getUserId());
		//查询出最后一条聊天信息
		list = userChatDao.getRecentChatGroupbyUser(user.getUserId());
		setItem(map);
		setIcoCount();
	}
	
	
	/**
	 * Sent as a string extra to NewFriendActivity; the zero branch of the setter swaps in a new
	 * empty array rather than leaving the old entries.
	 */
	private JSONArray newFriendJSONArray = new JSONArray();
	/**
	 * 设置新的朋友  未读条数
	 * @param count
	 */
	public void setNewFriendCount(String count,String msg,JSONArray jay){
		
		// Compared as text, so only exactly "0" clears the badge; "00" takes the else branch.
		// count must parse as an int, or parseInt below throws NumberFormatException after the
		// views have already changed.
		if(count.equals("0")){
			new_friend_count.setText("");
			new_friend_count.setVisibility(View.GONE);
			xindepengyou_msg.setText("");
			newFriendJSONArray = null;
			newFriendJSONArray = new JSONArray();
		}else{
			newFriendJSONArray = jay;
			xindepengyou_msg.setText(msg);
			new_friend_count.setText(count);
			new_friend_count.setVisibility(View.VISIBLE);
		}
		newfriend_count = Integer.parseInt(count);
		setIcoCount();
	}
	
	/**
	 * 设置预约含队排队人数
	 * @param count
	 */
	public void setBespokeQueueCount(String count,String msg){
		// Same rule as the new-friend setter: only "0" hides the badge, and a non-numeric count
		// throws after the text is set.
		if(count.equals("0")){
			bespoke_queue_count.setText("");
			yuyuetixing_msg.setText("");
			bespoke_queue_count.setVisibility(View.GONE);
		}else{
			bespoke_queue_count.setText(count);
			yuyuetixing_msg.setText(msg);
			bespoke_queue_count.setVisibility(View.VISIBLE);
		}
		
		bespoke_count = Integer.parseInt(count);
		setIcoCount();
	}
	
	
	
	/**
	 * Walks the list from last to first, so a DAO order of A, B, C shows as rows C, B, A. Any
	 * exception before addView drops that row, and the catch lets the loop go on.
	 */
	private void setItem(Map map){
		LayoutInflater mLayoutInflater = LayoutInflater
				.from(getActivity());
		if(list!=null&&list.size()>0){
			for(int i=list.size();i>0;i--){
				UserChat uc = list.get(i-1);
				View v  = mLayoutInflater.inflate(R.layout.list_zxlx_item, null);
				ImageView usericon = (ImageView) v.findViewById(R.id.usericon);
				TextView username = (TextView) v.findViewById(R.id.username);
				TextView user_message = (TextView) v.findViewById(R.id.user_message);
				TextView newtime = (TextView) v.findViewById(R.id.newtime);
				TextView zxlx_chat_count  =  (TextView) v.findViewById(R.id.zxlx_chat_count);
				
				
				
				try {
					JSONObject content = new JSONObject(uc.getContent());
					
					// The avatar first shows a picture based on the friend's name; if a head URL
					// is set, it is then loaded asynchronously over that placeholder.
					SysUtils.setImageByLastName(uc.getFriendName(), usericon);
					usericon.setTag(uc.getFriendName());
					if(SysUtils.IsNotBlank(uc.getFriendHead())){
						BitmapHelper.setAsyncBitmap(getActivity(), usericon, uc.getFriendHead());
					}else{
						SysUtils.setImageByLastName(uc.getFriendName(), usericon);
					}
					
					username.setText(uc.getFriendName());
					if(content.has("txt"))
						user_message.setText(content.getString("txt").trim());
					
					// An image or voice marker replaces the text set above; image wins if both
					// keys exist. With none of the three keys, the layout's default text stays.
					if(content.has("imageUrl")){
						user_message.setText("[ 图片 ]");
					}else if(content.has("voiceUrl")){
						user_message.setText("[ 语音 ]");
					}
					
					zxlx_chat_count.setVisibility(View.GONE);
					// The map is keyed by friend id. A value of "3" shows 3 on the row and adds 3
					// to ico_count.
					if(map.get(uc.getFriendId())!=null){
						zxlx_chat_count.setVisibility(View.VISIBLE);
						zxlx_chat_count.setText(map.get(uc.getFriendId()).toString().trim());
						ico_count += Integer.parseInt(map.get(uc.getFriendId()).toString().trim());
					}
					newtime.setText(DateGapParser.getGap(uc.getChatTime(), true));
					
					// The click target is the inner zxlx_tt view, tagged with its UserChat so the
					// listener can tell which friend was tapped.
					View vr = v.findViewById(R.id.zxlx_tt);
					vr.setOnClickListener(mOnClickListener);
					vr.setTag(uc);
					list_zxlx.addView(v);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
		}
	}
	
	
	
	private TextView new_friend_count;
	private TextView bespoke_queue_count;
	
	/**
	 * 按钮点击事件
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		// Shared across clicks; each branch that uses it builds a new Intent first.
		private Intent intent = null;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.go_search_friend:
				goSearchFriendActivity();
				break;
			case R.id.index_yuyuetixing:
				// Started through the activity, so the result goes to the activity's
				// onActivityResult; it reaches this fragment only if the activity passes it on.
				getActivity().startActivityForResult(new Intent(getActivity(),AppointmentReminderActivity.class), 1001);
				break;
			case R.id.index_tongzhizhongxin:
				Toast.makeText(getActivity(), "通知中心待完善", Toast.LENGTH_SHORT).show();
				break;
			case R.id.index_xindepengyou:
				 intent = new Intent(getActivity(),NewFriendActivity.class);
				intent.putExtra("JSList", newFriendJSONArray.toString());
				 
				getActivity().startActivityForResult(intent, 1002);
				break;
			case R.id.zxlx_tt:
				UserChat u = (UserChat)v.getTag();
				intent = new Intent();
				intent.setClass(getActivity(), ChatMainActivity.class);
				intent.putExtra("id",u.getFriendId());
				// Started through the fragment, so request 1001 returns to onActivityResult here,
				// and RESULT_OK reloads the list.
				startActivityForResult(intent,1001);
				// Clears the notification for the friend whose chat is being opened.
				mainAcy.cancelNotification(null, u.getFriendId());
				break;
			default:
				break;
			}
			
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK acts; 1002 asks the host to reset its connection, and 1001 rebuilds the
		// chat list and total.
		if(1002 == requestCode&&Activity.RESULT_OK==resultCode){
			mainAcy.resetWsck();
		}else if(1001 == requestCode&&Activity.RESULT_OK==resultCode){
			queryList();
		}
		
	}
	
	
	
	public void goSearchFriendActivity(){
		// Reuses code 1001, so an OK result from search also refreshes the chat list.
		startActivityForResult(new Intent(getActivity(),SearchFriendActivity.class),1001);
	}
	
	
	private void setIcoCount(){
		// For example, 3 unread chats, 2 new friends and 1 queued appointment make a badge of 6.
		mainAcy.setIcoCount(ico_count+newfriend_count+bespoke_count);
	}
}
