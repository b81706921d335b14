/*
 * Lists saved quick-reply texts loaded from QuickReplyDao and lets the user pick, add or delete
 * one. Tapping a row returns its text to the caller under QUICKREPLY_KEY and closes the screen.
 * The add button reopens one reusable dialog, and a long press asks for confirmation before
 * deleting. adapterData holds the shown strings and mQuickReplyData the stored records, kept in
 * step by index. A receiver for system-dialog close events hides the keyboard when Home is
 * pressed; it is registered in initControl and unregistered in onDestroy.
 */
package com.garlalia.medical.patient.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.bean.QuickReply;
import com.garlalia.medical.patient.dao.QuickReplyDao;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tellabex.sweetalert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class QuickReplyActivity extends BaseActivity {
	/**
	 * Built once in initControl and shown again each time by quick_reply_new, always with the same
	 * EditText et.
	 */
	private AlertDialog dialog;
	private EditText et = null;
	private List<String> adapterData;
	/**
	 * Must stay the same length and order as adapterData, because add and delete use one position
	 * for both lists.
	 */
	private List<QuickReply> mQuickReplyData;
	private ArrayAdapter<String> mArrayAdapter;
	@ViewInject(R.id.new_create_reply)	
	private Button new_create_reply;
	@ViewInject(R.id.list_view)
	private ListView list_view;
	@ViewInject(R.id.qucik_reply_goto)
	private ImageView qucik_reply_goto;
	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.qucik_reply_goto:
				QuickReplyActivity.this.finish();
				break;
			case R.id.new_create_reply:
				quick_reply_new();
				break;
			}
		}
	};
	
	/**
	 * 关于Home键的监听，
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		// Values matched against the "reason" extra of the close-system-dialogs broadcast.
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_LONG = "recentapps";
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					// Home键事件//按下了Home键，并且正在输入的，就隐藏键盘;
					View v = getWindow().peekDecorView();
					// The keyboard is hidden only when the window already has a decor view.
					if (v != null) {
						DeviceLayer.getInstance().hideKeyboard(et);
					}
				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
					// 长按Home键
				}
			}
		}
	};
	private QuickReplyDao mQuickReplyDao;

	@Override
	public int getLayoutId() {
		return R.layout.quick_reply;
	}

	@Override
	public void initControl() {
		et = new EditText(this);
		this.dialog = new AlertDialog.Builder(this)
				.setTitle("添加快捷回复")
				// 设置对话框标题
				.setIcon(android.R.drawable.ic_dialog_info)
				// 设置对话框小图标
				.setView(et)
				.setPositiveButton("添加",
						new DialogInterface.OnClickListener() {// 添加 按钮
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// Empty input is ignored, and the button still closes the dialog.
								// Text made only of spaces is not empty, so it is saved.
								if (!TextUtils.isEmpty(et.getText())) {
									String reply = et.getText().toString();
									adapterData.add(reply);
									// The record returned by the DAO is kept so a later delete at
									// this index has the stored object to pass back.
									mQuickReplyData.add(mQuickReplyDao.add(reply));
									mArrayAdapter.notifyDataSetChanged();
									DeviceLayer.getInstance().hideKeyboard(et);
								}
							}
						})// 设置结束
				.setNegativeButton(
						"取消",
						new DialogInterface.OnClickListener() {// 取消 按钮
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								DeviceLayer.getInstance().hideKeyboard(et);
							}
						})// 设置结束

				.create();// 创建
		this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// The keyboard is raised each time the dialog appears, so the user can type at
				// once.
				DeviceLayer.getInstance().showKeyboard(et);
			}
		});  
		
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		mQuickReplyDao = new QuickReplyDao(this);
		
		adapterData = new ArrayList<String>();
		// Display strings are copied from the records in the same order, which sets up the index
		// pairing.
		mQuickReplyData = mQuickReplyDao.queryAll();
		for (int i = 0; i < mQuickReplyData.size(); i++) {
			adapterData.add(mQuickReplyData.get(i).getQuickReply());
		}
		qucik_reply_goto.setOnClickListener(mOnClickListener);
		new_create_reply.setOnClickListener(mOnClickListener);
		mArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item_1x, adapterData);
		list_view.setAdapter(mArrayAdapter);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();
				// The list has no header, so the click position indexes adapterData directly.
				intent.putExtra(QUICKREPLY_KEY, adapterData.get(arg2));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int pos, long arg3) {

				new SweetAlertDialog(QuickReplyActivity.this, SweetAlertDialog.WARNING_TYPE)
						.setTitleText("删除回复？")
						.setConfirmText("删除")
						.setConfirmClickListener(
								new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(
											SweetAlertDialog sDialog) {
										// Both lists lose the item at pos, and the record is read
										// from mQuickReplyData before its removal so the DAO
										// deletes the right row.
										adapterData.remove(pos);
										QuickReply mQuickReply = mQuickReplyData.get(pos);
										mQuickReplyDao.delete(mQuickReply);
										mQuickReplyData.remove(pos);
										mArrayAdapter.notifyDataSetChanged();
										// The confirm listener is cleared before dismissing, so
										// the button no longer runs this deletion.
										sDialog.setConfirmClickListener(null)
												.dismiss();
									}
								}).setCancelText("取消").show();
				return true;
			}
		});

	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initControl.
		unregisterReceiver(mHomeKeyEventReceiver);
	}

	public void quick_reply_new() {
		// Clears text left from the previous add before the dialog is shown again.
		et.setText("");
		this.dialog.show();
	}
	public static final String QUICKREPLY_KEY = "QUICKREPLY";
}
