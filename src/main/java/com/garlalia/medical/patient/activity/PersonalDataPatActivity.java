/*
 * Shows a patient friend's profile. initControl binds the views and listeners, then calls
 * initData, which reads the friend id from the intent and fills name, area, mobile and avatar from
 * the local friend record. It also looks up the friend's group in the current user's group JSON
 * and posts the mobile number to findUserInfoByMobile.action for sex and age. A click closes the
 * screen, opens the group picker or the chat screen with the friend id and userType 0, or confirms
 * and posts a deletion. A successful deletion, or a RESULT_OK from a started screen, is passed
 * back to the caller as RESULT_OK.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.bussiness.UserFriendService;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tellabex.sweetalert.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*患者个人信息页面*/
public class PersonalDataPatActivity extends BaseActivity {
    private ImageView child_head;
    private TextView child_name;
    private TextView child_age;
    private ImageView child_sex;
    private TextView child_area;
    private TextView child_mobile;
    private TextView child_group;//该好友所属分组
    private ImageView personal_data_patient_go_friend_list;
    private TextView personal_data_patient_delete_friend;//删除好友按钮
    //选择分组按钮
    private LinearLayout personal_data_patient_change_group;
    @ViewInject(R.id.personal_data_patient)
    private LinearLayout personal_data_patient;
    /**
     * Set only in initData, so the click and delete handlers depend on initControl having already
     * called it.
     */
    private String id;
    @Override
    public int getLayoutId() {
        return R.layout.personal_data_patient;
    }
    String groupName = null;
    @Override
    public void initControl() {
    	child_head = (ImageView)this.findViewById(R.id.child_head);
        child_name = (TextView)this.findViewById(R.id.child_name);
        child_age = (TextView)this.findViewById(R.id.child_age);
        child_sex = (ImageView)this.findViewById(R.id.child_sex);
        child_area = (TextView)this.findViewById(R.id.child_area);
        child_mobile = (TextView)this.findViewById(R.id.child_mobile);
        child_group = (TextView)this.findViewById(R.id.child_group);
        //返回按钮
        personal_data_patient_go_friend_list = (ImageView)this.findViewById(R.id.personal_data_patient_go_friend_list);
        personal_data_patient_go_friend_list.setOnClickListener(mOnClickListener);
        personal_data_patient  = (LinearLayout)this.findViewById(R.id.personal_data_patient);
        personal_data_patient.setOnClickListener(mOnClickListener);
        //删除按钮
        personal_data_patient_delete_friend = (TextView)this.findViewById(R.id.personal_data_patient_delete_friend);
        personal_data_patient_delete_friend.setOnClickListener(mOnClickListener);
        //选择分组按钮
        personal_data_patient_change_group  = (LinearLayout)this.findViewById(R.id.personal_data_patient_change_group);
        personal_data_patient_change_group.setOnClickListener(mOnClickListener);
        // Called after every view is bound, since initData writes to them and sets the id that the
        // click listener reads.
        initData();
    }
    //事件监听
    private View.OnClickListener mOnClickListener = new View.OnClickListener(){ 
	    @Override
	    public void onClick(View v) {
	        Intent intent = new Intent();
	        intent.putExtra("id", id);//此id为此患者的id（userId）
	        // userType 0 is added on every click, but only the group picker and chat intents are
	        // started.
	        intent.putExtra("userType", 0);
	        switch (v.getId()){
                case R.id.personal_data_patient_go_friend_list:
                gofriendlist();
                break;
                case R.id.personal_data_patient_delete_friend:
                //删除好友
                patdeleteFriend();
                break;
                //选择分组按钮
                case R.id.personal_data_patient_change_group:
                	intent.setClass(PersonalDataPatActivity.this, ChangeGroupActivity.class);
               	    // The group picker and chat share request code 1001, which onActivityResult
               	    // checks.
               	    startActivityForResult(intent, 1001);
                	break;
                	//跳转到聊天页面
                case R.id.personal_data_patient:
                	intent.setClass(PersonalDataPatActivity.this, ChatMainActivity.class);
               	    startActivityForResult(intent, 1001);
	       }
	    }
	    // The title uses the name set in initData; only confirm posts the friend id, and cancel
	    // just closes the dialog.
	    private void patdeleteFriend(){
            new SweetAlertDialog(PersonalDataPatActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("确定要删除"+name+"好友吗？")
                    .setConfirmText("确定")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("friendId",id);//点击此按钮就将此患者的id（userId）传到后台删除好友对象
                            NetAccess.post("delUserFriendByUserId.action",
                                    map, deleteRequestCallBack);
                            sDialog.setConfirmClickListener(null).dismiss();
                        }
                    }).setCancelText("取消").show();
        }
	};
	/**
	 * On success, the friend list is reloaded from the network for the current user, RESULT_OK is
	 * set and the screen closes. A failure does nothing and leaves the screen open.
	 */
	private NetAccess.NetCallBack<Map> deleteRequestCallBack = new NetAccess.NetCallBack<Map>() {
	    @Override
	    public void onSuccess(Map map) {
	        UserFriendService ufs = new UserFriendService(PersonalDataPatActivity.this);
	        user = getGarlaliaApplication().getCurrentUser();
	        ufs.getAllFriendFromNet(user.getUserId(),user);
	        setResult(RESULT_OK);
	        finish();
	    }
	    @Override
	    public void onFailure(HttpException error, String msg) {
	    }
};
	/**
	 * Filled only by the delete callback; initData reads the current user into its own local
	 * variable.
	 */
	private User user;
    public void gofriendlist(){
        finish();
    }
    String name=null;
    private String mobile;
    public void initData() {
        //从上个页面获取参数，Id
        Bundle extras = getIntent().getExtras();   
	    // getExtras() must be non-null and carry "id".
	    id = extras.getString("id");//此ID为患者的userId
	    GarlaliaApp mGarlaliaApp = (GarlaliaApp)getApplication();
		UserFriendDao userFriendDao = new UserFriendDao(this);
		// The friend must exist locally; uf is dereferenced without a null check.
		UserFriend uf = userFriendDao.getUserFriendById(id);
		name = uf.getRealName();
		child_name.setText(name);// 名字
		mobile = uf.getMobile();
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", mobile);
		NetAccess.postForRawResult("findUserInfoByMobile.action", map, mRequestCallBack, true);
		// Joined with single spaces, so province A, city B and district C show as "A B C"; a null
		// part prints as "null".
		child_area.setText(uf.getProvince()+" "+uf.getCity()+" "+uf.getDistrict());// 地区区域
		child_mobile.setText(uf.getMobile());// 手机号
		String headHttpUrl = uf.getHead();
		// A name-based placeholder is drawn first and is replaced by the downloaded head image
		// only when a head URL exists.
		SysUtils.setImageByLastName(name, child_head);
	    if (SysUtils.isNotEmpty(headHttpUrl)) {
				BitmapHelper.setAsyncBitmap(this, child_head, headHttpUrl);
			
		}
		// 在当前用户的分组中查找此好友所属的分组
		try {
			if(userFriendDao!=null){
				User user = mGarlaliaApp.getCurrentUser();
				JSONArray group = null;
				try {
					// Parsed as an array of groups, each with groupName and members holding
					// userId. Text that doesn't parse leaves group null and the label unchanged.
					group = new JSONArray(user.getUserIds());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(group!=null){
					for(int i=0;i<group.length();i++)
					{
						JSONObject job;
						try {
							job = group.getJSONObject(i);
							JSONArray members = job.getJSONArray("members");
						    groupName = job.getString("groupName");
							for(int j=0;j<members.length();j++)
							{
								JSONObject member = members.getJSONObject(j);
								// Every match rewrites the label, so a friend found in groups 1
								// and 3 ends up showing group 3's name.
								if(id.equals(member.getString("userId")))
								{
									child_group.setText(groupName);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	private NetAccess.NetCallBack<String> mRequestCallBack = new NetAccess.NetCallBack<String>() {

	    @Override
	    public void onSuccess(String str) {
	        try {
	            JSONObject InfoResult = new JSONObject(str);
	            // Expects {"body":{...}}; any parse error jumps to the catch and leaves the
	            // remaining labels as they are.
	            JSONObject InfoObject = InfoResult.getJSONObject("body");
	            //显示患者的性别和年龄
	            if(InfoObject.has("sex")){
	                // Only "1" and "2" swap the icon, to the men and women drawables; other values
	                // keep the default.
	                if (InfoObject.getString("sex").equals("1")){
	                    child_sex.setBackgroundResource(R.drawable.sex_men);
	                }
	                if (InfoObject.getString("sex").equals("2")){
	                    child_sex.setBackgroundResource(R.drawable.sex_women);
	                }
	            }
	            // Sex is read first, so a missing age key throws after the icon is set. An empty
	            // age clears the label, and "7" shows as 7岁.
	            if(!InfoObject.getString("age").equals("")){               	
            	child_age.setText(InfoObject.getString("age") + "岁");
	            }
	            else child_age.setText("");
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	
	    @Override
	    public void onFailure(HttpException error, String msg) {
    }
};
    /*
    分组更改成功时，将结果传回上一页面*/
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

     	 // A RESULT_OK from the group picker or chat is passed on to this screen's caller.
     	 if (1001 == requestCode && RESULT_OK == resultCode) {
			setResult(RESULT_OK);
		} else Log.e("aaaaaaaaaaa", "bbbbbbbbbb2222b");
    }
}
