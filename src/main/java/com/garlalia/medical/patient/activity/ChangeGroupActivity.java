/*
 * Shows the current user's friend groups in a list and moves the friend named by the Intent's "id"
 * into whichever group is tapped, after a confirmation. Group names come from a JSON array in the
 * current user's data. That list object is shared with the adapter, so names added through the
 * "add group" dialog appear once the adapter is notified. Moves and new groups are posted to the
 * server, and a successful post sets RESULT_OK for the caller.
 */
package com.garlalia.medical.patient.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.lidroid.xutils.exception.HttpException;
import com.tellabex.sweetalert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ChangeGroupActivity extends BaseActivity {
	private ListView change_group_list;
	private List<String> mListData;
	private MyAdapter mAdapter;
	private ImageView change_group_ok;
	/**
	 * Position of the last group a move was requested for. It is written before the server
	 * answers, whatever the outcome.
	 */
	private int mCurrentMoved = 0; 
	private ImageView change_group_go_back;
	private RelativeLayout change_add_group;
	public LinearLayout change_group_line;
	/**
	 * userType is the Intent's int extra turned into text. The value "1" lifts the rule that
	 * blocks moving into "我的医生".
	 */
	private String id,userType;
	String name = null;
	/**
	 * Overwritten on each row bind, so it holds the name of the row bound most recently, not a
	 * selected group.
	 */
	public String groupNames;
	@Override
	public int getLayoutId() {
		return R.layout.change_group;
	}
	@Override
	public void initControl() {
		Bundle bundle=this.getIntent().getExtras();
		id = bundle.getString("id");
		// getInt gives 0 when the extra is absent, which becomes "0" and is treated like any type
		// other than "1".
		userType = String.valueOf(bundle.getInt("userType"));
		UserFriendDao userFriendDao = new UserFriendDao(this);
		// The friend must exist in the local table, because its real name is read straight off the
		// result for the dialog titles.
		UserFriend nUserFriend = userFriendDao.getUserFriendById(id);
		name = nUserFriend.getRealName();
		change_group_ok = (ImageView) findViewById(R.id.change_group_ok);
		change_group_list = (ListView) findViewById(R.id.change_group_list);
		change_group_go_back = (ImageView) findViewById(R.id.change_group_go_back);
		change_group_go_back.setOnClickListener(mOnClickListener);
		// From here on, disk and network access made on this thread is logged but not stopped.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();   
		StrictMode.setThreadPolicy(policy);
		init();
		// Created after init so it wraps the filled list. ChangeAddGroup later grows the same list
		// object.
		mAdapter = new MyAdapter(this, mListData);
		change_add_group = (RelativeLayout) findViewById(R.id.change_add_group);
		change_add_group.setOnClickListener(mOnClickListener);
		change_group_list.setAdapter(mAdapter);
		change_group_line = (LinearLayout) findViewById(R.id.change_group_line);
	}
	/**
	 * Expects getUserIds() to hold a JSON array of objects with a "groupName" key:
	 * [{"groupName":"A"},{"groupName":"B"}] gives rows A and B. Unparsable text leaves the list
	 * empty, and an element without the key is printed and skipped.
	 */
	private void init() {
		mListData = new ArrayList<String>();
		GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
		User nUser = mGarlaliaApp.getCurrentUser();
		JSONArray group = null;
		try {
			group = new JSONArray(nUser.getUserIds());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (group == null) {
			return;
		}
		for (int i = 0; i < group.length(); i++) {
			try {
				mListData.add(group.getJSONObject(i)
						.getString("groupName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 自定义适配器
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;// 动态布局映射
		private List<String> mData;

		public MyAdapter(Context context, List<String> data) {
			mInflater = LayoutInflater.from(context);
			this.mData = data;
		}

		// 决定一共有多少个item
		@Override
		public int getCount() {
			return mData.size();// 有多少条目 就有多少数据
		}

		@Override
		public Object getItem(int position) {
			// Rows are read through mData directly, so getItem and getItemId return fixed
			// placeholders.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		// 关于item如何展示
		final public class ViewHolder {
			public TextView groupName;
			public ImageView img;
			public int position;
			public LinearLayout change_group_line;
		}

		// 返回当前视图对象
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// 如果view还没有创建，填充布局;如果view已经被创建，优化成只创建一次，在优化成复用和缓存的模式
			// 填充布局有两步，1.指定布局文件2.让这个L布局生成一个view
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflated with a null parent, so the row root's layout attributes are not
				// resolved against the list.
				convertView = mInflater.inflate(R.layout.change_group_list,null);
				holder.groupName = (TextView) convertView
						.findViewById(R.id.change_personal_group);
				holder.img = (ImageView) convertView
						.findViewById(R.id.change_group_ok);
				convertView.setTag(holder);// 会给每个按钮设置上tag
				// Looked up after setTag, but it is stored in the same holder object, so reused
				// views still have it.
				holder.change_group_line = (LinearLayout) convertView.findViewById(R.id.change_group_line);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The listener is attached on every bind, so it holds the position the row shows now.
			holder.change_group_line.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SweetAlertDialog builder = new SweetAlertDialog(
										ChangeGroupActivity.this,SweetAlertDialog.WARNING_TYPE);
								// A friend whose userType is not "1" may not move into "我的医生".
								if (!"1".equals(userType)) {
									if (!mData.get(position)
											.equals("我的医生")) {
										builder.setTitleText("确认"+name+ "移动"+ mData.get(position) + "吗？");
										builder.setConfirmText("确定")
										.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(SweetAlertDialog sDialog) {
											Map<String, String> map = new HashMap<String, String>();
											map.put("groupName",mData.get(position));
											map.put("friendId",id);
											// For a friend whose type is not "1", every group
											// except "我的医生" leads to this same request.
											NetAccess.post("movingFriendToGroup.action", map, MovingCallBack);
											mCurrentMoved = position;
											// MovingCallBack tells whether the move was made.
											 sDialog.setConfirmClickListener(null).dismiss();
											
										}
									}).setCancelText("取消").show();

									} else {
										Toast.makeText(ChangeGroupActivity.this,"该用户不是医生，不能移动到我的医生分组！",Toast.LENGTH_LONG).show();
									}
								} else {
									// Type "1" skips the group check, so any row can be chosen,
									// including "我的医生".
									builder.setTitleText("确认"+name+ "移动"+ mData.get(position) + "吗？");
									builder.setTitle("提示");
									builder.setConfirmText("确定")
									.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sDialog) {
										Map<String, String> map = new HashMap<String, String>();
										map.put("groupName",mData.get(position));
										map.put("friendId",id);
										NetAccess.post("movingFriendToGroup.action", map, MovingCallBack);
										mCurrentMoved = position;
										 sDialog.setConfirmClickListener(null).dismiss();
										
									} 
								}).setCancelText("取消").show();
									
								}
							}
						});
			groupNames = mData.get(position);
			holder.groupName.setText(groupNames);
			return convertView;
		}
	}
	/**
	 * On success it refreshes the list so the name already added to mListData in ChangeAddGroup
	 * shows. A failure does nothing, and that name stays in the list.
	 */
	private NetAccess.NetCallBack<Map> AddCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(Map arg0) {
			setResult(RESULT_OK);
			mAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onFailure(HttpException arg0, String arg1) {

		}
	};
	/**
	 * Reports the outcome with a toast. Only success sets RESULT_OK, and the screen stays open
	 * either way.
	 */
	private NetAccess.NetCallBack<Map> MovingCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(Map arg0) {
			Toast.makeText(ChangeGroupActivity.this,"移动成功！",Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			Toast.makeText(ChangeGroupActivity.this,"移动失败！",Toast.LENGTH_LONG).show();
		}
	};
	// 监听
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.change_group_go_back:
				finish();
				break;
			case R.id.change_add_group:
				ChangeAddGroup();
				break;
				default:
					break;
			}

		}

	};
	/**
	 * The typed name is posted and added to the local list straight away, not after the server
	 * confirms. An empty entry is sent and added as an empty name.
	 */
	private void ChangeAddGroup() {
		final EditText et = new EditText(this);
		new AlertDialog.Builder(this).setTitle("请输入新的分组名")
				.setIcon(android.R.drawable.ic_dialog_info).setView(et)
 				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						// 点击确定后的动作
						ProgressDialog mypDialog = new ProgressDialog(ChangeGroupActivity.this);
						mypDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mypDialog.setTitle("提示信息");
						mypDialog.setMessage("添加中");
						mypDialog.setIndeterminate(false);
						mypDialog.setCancelable(true);
						mypDialog.show();
						Map<String, String> map = new HashMap<String, String>();
						map.put("groupName", et.getText().toString());
						NetAccess.post("addGroup.action", map, AddCallBack);// 调用增加分组的接口
			            mListData.add(et.getText().toString());
						// Cancelled as soon as the post call returns, not in AddCallBack, so the
						// spinner does not wait for the server.
						mypDialog.cancel();
					}
				}).setNegativeButton("取消", null).show();
	}
}
