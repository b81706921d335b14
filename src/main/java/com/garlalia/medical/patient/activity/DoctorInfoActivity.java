/*
 * Displays a doctor's profile parsed from the "body" object of the launching intent's "JSON"
 * extra, and shows the send-message, add-friend or delete-friend controls according to the body's
 * isFriend and title values. initControl stores the parsed user id in a field. The delete
 * confirmation sends that id to delUserFriendByUserId.action, and docviewClick passes it to the
 * chat or friend-request screen. A successful delete asks for the current user's friend list to be
 * reloaded, returns RESULT_OK and closes the screen.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bussiness.UserFriendService;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tellabex.sweetalert.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorInfoActivity extends BaseActivity{

	@ViewInject(R.id.already_friends_title)
	private TextView already_friends_title;
	
	@ViewInject(R.id.already_friends_info_age)
	private TextView already_friends_info_age;
	
	@ViewInject(R.id.already_friends_info_sex)
	private ImageView already_friends_info_sex;
	
	@ViewInject(R.id.already_friends_info_name)
	private TextView already_friends_info_name;
	
	@ViewInject(R.id.already_friends_info_face)
	private ImageView already_friends_info_face;
	
	@ViewInject(R.id.already_friends_info_education)
	private TextView already_friends_info_education;
	
	@ViewInject(R.id.already_friends_info_company)
	private TextView already_friends_info_company;
	
	@ViewInject(R.id.already_friends_info_company_content)
	private TextView already_friends_info_company_content;
	
	@ViewInject(R.id.already_friends_info_be_good_at_content)
	private TextView already_friends_info_be_good_at_content;
	
	@ViewInject(R.id.already_friends_info_introduction_content)
	private TextView already_friends_info_introduction_content;
	
	@ViewInject(R.id.already_friends_info_information_content)
	private TextView already_friends_info_information_content;
	
	@ViewInject(R.id.afi_company_line)
	private TableRow afi_company_line;
	
	@ViewInject(R.id.afi_company_content)
	private LinearLayout afi_company_content;
	
	@ViewInject(R.id.afi_good_at_line)
	private TableRow afi_good_at_line;
	
	@ViewInject(R.id.afi_good_at_content)
	private LinearLayout afi_good_at_content;
	
	@ViewInject(R.id.afi_introduction_line)
	private TableRow afi_introduction_line;
	
	@ViewInject(R.id.afi_introduction_content)
	private LinearLayout afi_introduction_content;
	
	@ViewInject(R.id.afi_information_line)
	private TableRow afi_information_line;
	
	@ViewInject(R.id.afi_information_content)
	private LinearLayout afi_information_content;
	
	@ViewInject(R.id.user_doctor_addfriendbtn)
	private LinearLayout user_doctor_addfriendbtn;
	
	@ViewInject(R.id.user_doctor_sendmsgbtn)
	private LinearLayout user_doctor_sendmsgbtn;
	
	/**
	 * Server id of the shown doctor, taken from body.userId in initControl. It is sent as friendId
	 * when deleting and as the "id" extra in docviewClick. It stays null if parsing fails before
	 * it is assigned.
	 */
	private String id;
	private TextView doctor_info_delete_friend;
	
	/**
	 * Current logged-in user, fetched only in the delete success callback.
	 */
	private User user;
	private ImageView already_friends_info_go;
	
	@Override
	public int getLayoutId() {
		return R.layout.user_info_doctor;
	}

	@Override
	public void initControl() {
         
		// The launching intent must carry extras. This runs before the try block, so a missing
		// bundle makes the next line throw, and nothing here catches it.
		Bundle extras = this.getIntent().getExtras();
		// Defaults to true, so callers pass ShowSendMsg only to hide the send-message button for
		// friends.
		boolean showSendMsg = extras.getBoolean("ShowSendMsg", true);
		user_doctor_addfriendbtn = (LinearLayout) this.findViewById(R.id.user_doctor_addfriendbtn);
		doctor_info_delete_friend = (TextView) this.findViewById(R.id.doctor_info_delete_friend);
		
		already_friends_info_go = (ImageView) this.findViewById(R.id.already_friends_info_go);
		already_friends_info_go.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DoctorInfoActivity.this.finish();
			}
		});
		
		try {
			String jsonstr = extras.getString("JSON");
			
			// Any parse failure from here on jumps to the catch at the end. The rest of the screen
			// is then left unfilled and the delete button gets no listener.
			JSONObject InfoResult = new JSONObject(jsonstr).getJSONObject("body"); 
			
			// get().toString() accepts userId as either a JSON number or a string. For example, 42
			// becomes "42".
			id = InfoResult.get("userId").toString().trim();
			
			if(InfoResult.has("isFriend")) //是否已是好友
    		{
    			// When the title equals "我的资料", none of the friendship buttons are changed from
    			// their layout defaults.
    			if(InfoResult.has("title") && InfoResult.get("title").equals("我的资料")) {
    				
    			}
    			else
    			{
	    			// isFriend must arrive as the string "true" or "false". A JSON boolean is read
	    			// as a Boolean, which equals neither string, so no button is shown.
	    			if(InfoResult.get("isFriend").equals("true")) {
	    				
	    				// Friends get the delete option, but the send-message button appears only
	    				// when the ShowSendMsg extra allows it.
	    				user_doctor_sendmsgbtn.setVisibility(((showSendMsg) ? View.VISIBLE : View.GONE) );
	    				doctor_info_delete_friend.setVisibility(View.VISIBLE);
	    			}
	    			else if (InfoResult.get("isFriend").equals("false")) {
	    				user_doctor_addfriendbtn.setVisibility(View.VISIBLE);
	    			}   	    				
    			}

    		}
			
			if(InfoResult.has("title"))
			{  
				already_friends_title.setText(InfoResult.getString("title"));
			}
			
			if(InfoResult.has("age"))
			{  
				// An empty age is shown as empty. Any other value gets the 岁 suffix, so "35" is
				// displayed as "35岁".
				if(InfoResult.getString("age").equals("")){
					already_friends_info_age.setText(InfoResult.getString("age"));
				}else{
				already_friends_info_age.setText(InfoResult.getString("age")+"岁");
				}
			}
			if(InfoResult.has("sex"))
			{  
				// "1" and "2" pick the two sex icons. Any other value keeps the layout's default
				// background.
				if(InfoResult.getString("sex").equals("1")){
					already_friends_info_sex.setBackgroundResource(R.drawable.sex_men);
				}
				if(InfoResult.getString("sex").equals("2")){
					already_friends_info_sex.setBackgroundResource(R.drawable.sex_women);
				}
			}
			
			if(InfoResult.has("realName"))
			{  
				already_friends_info_name.setText(InfoResult.getString("realName").trim());
				// A placeholder face is first drawn from the surname and tagged with the name. A
				// non-blank head URL below then loads asynchronously into the same ImageView.
				SysUtils.setImageByLastName(InfoResult.getString("realName").trim(), already_friends_info_face);
				already_friends_info_face.setTag(InfoResult.getString("realName").trim());
			}
			
			if(InfoResult.has("head") && SysUtils.IsNotBlank(InfoResult.getString("head"))) {
				BitmapHelper.setAsyncBitmap(this, already_friends_info_face, InfoResult.getString("head").trim());
			}
			
			 // An absent doctorInfo leaves these fields empty; each getString below throws on a
			 // missing key.
			 JSONObject docinfo = InfoResult.optJSONObject("doctorInfo");
			 
			 if(docinfo != null)	
			 {
					already_friends_info_education.setText(docinfo.getString("academicDegree")); //学历
					already_friends_info_company.setText(docinfo.getString("hospital")); //所属医院
					already_friends_info_company_content.setText(docinfo.getString("dept")); //所属科室
					already_friends_info_be_good_at_content.setText(docinfo.getString("educationBg")); //所属学校
					already_friends_info_introduction_content.setText(docinfo.getString("academicAch"));
					already_friends_info_information_content.setText(docinfo.getString("deptSurvey"));
			 }
				
			if(InfoResult.has("userType"))
			{  
				if(InfoResult.getString("userType").equals("1")) //用户是医生
				{
				
				}
			}
			
			// This listener is attached only if every step above parsed without throwing.
			doctor_info_delete_friend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
						// The title includes the real name only when the body has one, otherwise
						// it shows just the surrounding text.
						new SweetAlertDialog(DoctorInfoActivity.this, SweetAlertDialog.WARNING_TYPE)
						.setTitleText("确定要删除" + (InfoResult.has("realName") ? InfoResult.getString("realName").trim() : "") + "好友吗？")
						.setConfirmText("确定")
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								
								Map<String, String> map = new HashMap<String, String>();
	                              
								map.put("friendId", id);
								
								NetAccess.post("delUserFriendByUserId.action", map,  deletedoctorBack);
								
								// The confirm listener is cleared before dismissing, so another
								// tap on confirm while the dialog closes cannot post the delete a
								// second time.
								sDialog.setConfirmClickListener(null).dismiss();
							}

			
						})
						.setCancelText("取消").show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				});
			
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * Takes a View parameter so it can be wired as a click handler. It simply closes the activity.
	 */
	public void finish(View v){
		
		 super.finish();
		 

	}
	
	/**
	 * Builds one intent with the doctor id and userType 1, then chooses the target screen from the
	 * clicked view's id. Both targets use request code 1001, and any other view starts nothing.
	 */
	public void docviewClick(View V)
	{
		
		Intent intent = new Intent();
		intent.putExtra("id", id);
		intent.putExtra("userType", 1);
		
	    switch (V.getId()) {
	       case R.id.user_doctor_sendmsgbtn:
	    	   
	    	    intent.setClass(DoctorInfoActivity.this, ChatMainActivity.class);
				startActivityForResult(intent, 1001);
	    	    break;
	    	    
	       case R.id.user_doctor_addfriendbtn:
	    	   
	    	    intent.setClass(DoctorInfoActivity.this, NewFriendSendActivity.class);
	    	    startActivityForResult(intent, 1001);
	       	   break;
	    }
	}
	
	/**
	 * The server's reply map is not read. Success alone triggers the refresh and close, while a
	 * failure leaves the screen open with no message.
	 */
	private final NetAccess.NetCallBack<Map> deletedoctorBack = new NetAccess.NetCallBack<Map>() {

		@Override
		public void onSuccess(Map map) {
			
			UserFriendService ufs = new UserFriendService(DoctorInfoActivity.this);
			
			user = getGarlaliaApplication().getCurrentUser();
			// UserFriendService is asked to reload the current user's friends from the server
			// before this screen reports RESULT_OK.
			ufs.getAllFriendFromNet(user.getUserId(), user);

			DoctorInfoActivity.this.setResult(RESULT_OK);
			
			DoctorInfoActivity.this.finish();

		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}
		
	};
	

}
