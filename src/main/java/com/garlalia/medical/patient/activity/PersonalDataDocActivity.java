/*
 * Shows a doctor friend's profile. initControl binds the views and listeners, then calls initData,
 * which fills the name and avatar from the local friend record, posts the mobile number to
 * findUserInfoByMobile.action for age, sex and doctor details, and looks up the friend's group in
 * the current user's group JSON. A click closes the screen, opens the group picker or the chat
 * screen with the friend id, or confirms and posts a friend deletion. A successful deletion, or a
 * RESULT_OK from either started screen, sets RESULT_OK here so the caller sees the change. The id
 * and name fields are shared by the click, dialog and network callbacks.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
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

/*医生个人信息页面*/
public class PersonalDataDocActivity extends BaseActivity{
    private ImageView personal_data_doc_go_friend_list;//返回通讯录列表图标
    private TextView personal_data_doc_name;//名字
    private TextView personal_data_doc_education;//学历
    private TextView personal_data_doc_company;//工作单位
    private TextView personal_data_doc_company_content;//工作单位信息
    private TextView personal_data_doc_be_good_at;//擅长
    private TextView personal_data_doc_be_good_at_content;//擅长信息
    private TextView personal_data_doc_introduction;//简介
    private TextView personal_data_doc_introduction_content;//简介内容
    private TextView personal_data_doc_information;//科室运转信息
    private TextView personal_data_doc_information_content;//科室运转信息内容
    private TextView personal_data_doc_delete_friend;//删除好友
    private ImageView personal_data_doctor_face;//医生头像
    private TextView personal_data_doc_age;//年龄
    private ImageView personal_data_doc_sex;//性别
    private TextView doctor_group;//该好友当前好友分组
    private LinearLayout personal_data_doctor_change_group;//选择好友分组按钮

    /**
     * initControl also assigns this field with findViewById, and the click listener is set on that
     * looked-up view.
     */
    @ViewInject(R.id.personal_data_doctor)
    private LinearLayout personal_data_doctor;//跳转到聊天页面
    private int result = 0;
    private User user;
    private int mCurrentDeleted =0;
    /**
     * The friend's userId from the launching intent's "id" extra; it keys the local lookup, the
     * group search, the delete request and the extras passed to the next screens.
     */
    private String id;
    /**
     * Copied from the local friend record and sent as the only parameter of the profile request.
     */
    private String mobile;
    @Override
    public int getLayoutId() {
        return R.layout.personal_data_doctor;
    }
    @Override
    public void initControl() {
    	 // getExtras() must be non-null and carry "id", and this runs before initData, which
    	 // depends on it.
    	 id = getIntent().getExtras().getString("id");
    	 personal_data_doctor  = (LinearLayout)findViewById(R.id.personal_data_doctor);
    	 personal_data_doctor.setOnClickListener(mOnClickListener);
         //返回通讯录
         personal_data_doc_go_friend_list = (ImageView)this.findViewById(R.id.personal_data_doc_go_friend_list);
         personal_data_doc_go_friend_list.setOnClickListener(mOnClickListener);
         //名字
         personal_data_doc_name = (TextView)this.findViewById(R.id.personal_data_doc_name);
         //学历
         personal_data_doc_education = (TextView)this.findViewById(R.id.personal_data_doc_education);
         //工作单位
         personal_data_doc_company = (TextView)this.findViewById(R.id.personal_data_doc_company);
         //工作单位信息
         personal_data_doc_company_content = (TextView)this.findViewById(R.id.personal_data_doc_company_content);
         //擅长
         personal_data_doc_be_good_at = (TextView)this.findViewById(R.id.personal_data_doc_be_good_at);
         //擅长信息
         personal_data_doc_be_good_at_content = (TextView)this.findViewById(R.id.personal_data_doc_be_good_at_content);
         //简介
         personal_data_doc_introduction = (TextView)this.findViewById(R.id.personal_data_doc_introduction);
         //简介内容
         personal_data_doc_introduction_content = (TextView)this.findViewById(R.id.personal_data_doc_introduction_content);
         //科室运转信息
         personal_data_doc_information = (TextView)this.findViewById(R.id.personal_data_doc_information);
         //科室运转信息内容
         personal_data_doc_information_content = (TextView)this.findViewById(R.id.personal_data_doc_information_content);
         //删除好友
         personal_data_doc_delete_friend = (TextView)this.findViewById(R.id.personal_data_doc_delete_friend);
         personal_data_doc_delete_friend.setOnClickListener(mOnClickListener);
         //医生头像
         personal_data_doctor_face = (ImageView)this.findViewById(R.id.personal_data_doctor_face);
         //医生年龄
         personal_data_doc_age = (TextView)findViewById(R.id.personal_data_doc_age);
         //医生性别
         personal_data_doc_sex = (ImageView)findViewById(R.id.personal_data_doc_sex);
         //选择分组
         personal_data_doctor_change_group  = (LinearLayout)this.findViewById(R.id.personal_data_doctor_change_group);
         personal_data_doctor_change_group.setOnClickListener(mOnClickListener);
         //该好友当前好友分组
         doctor_group = (TextView)findViewById(R.id.doctor_group);
         // Runs last, so every view that initData and its callback write to is already bound.
         initData();
    }
    //事件监听
    private View.OnClickListener mOnClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Every click builds this intent with the friend id, but only the group and chat cases
            // launch it.
            Intent intent = new Intent();
            intent.putExtra("id", id);//此id为此医生的id（userId）
            switch (v.getId()){
                case R.id.personal_data_doc_go_friend_list:
                goAddressBookActivity();
                break;
                case R.id.personal_data_doc_delete_friend:
                //删除好友
                deleteFriend();
                break;
                //选择分组按钮
                case R.id.personal_data_doctor_change_group:
                	intent.setClass(PersonalDataDocActivity.this, ChangeGroupActivity.class);
                	// This screen passes userType 1 to the group picker, where the patient screen
                	// passes 0.
                	intent.putExtra("userType", 1);
               	    // The group picker and chat both use request code 1001, so onActivityResult
               	    // treats their RESULT_OK the same way.
               	    startActivityForResult(intent, 1001);
                	break;
                	//跳转到聊天页面
                case R.id.personal_data_doctor:
                    intent.setClass(PersonalDataDocActivity.this, ChatMainActivity.class);
                    startActivityForResult(intent, 1001);
            }
        }
        // The title uses the name set in initData; only the confirm button sends the request, and
        // cancel just closes the dialog.
        private void deleteFriend(){
            new SweetAlertDialog(PersonalDataDocActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("确定要删除"+name+"好友吗？")
                    .setConfirmText("确定")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("friendId",id);//点击此按钮就将此医生的id（userId）传到后台删除好友对象
                            NetAccess.post("delUserFriendByUserId.action",
                                    map, delRequestCallBack);
                            // The confirm listener is cleared and the dialog closed once the
                            // request is posted.
                            sDialog.setConfirmClickListener(null).dismiss();
                        }
                    }).setCancelText("取消").show();
        }
    };
    //删除好友请求回调
    private NetAccess.NetCallBack<Map> delRequestCallBack = new NetAccess.NetCallBack<Map>() {
           @Override
           public void onSuccess(Map map) {
              UserFriendService ufs = new UserFriendService(PersonalDataDocActivity.this);
              user = getGarlaliaApplication().getCurrentUser();
              ufs.getAllFriendFromNet(user.getUserId(),user);
              setResult(RESULT_OK);
              finish();
           }
           @Override
           public void onFailure(HttpException error, String msg) {
           }
    };
    //返回通讯录列表
    public void goAddressBookActivity(){
        finish();
    }
    String name=null;
    String groupName=null;
	/**
	 * Fills the screen in two passes: synchronous data from the local friend table and the group
	 * JSON, and an asynchronous profile request whose callback fills age, sex and details later.
	 */
	public void initData() {
		GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
		UserFriendDao userFriendDao = new UserFriendDao(this);
		// The friend must exist locally; uf is dereferenced without a null check.
		UserFriend uf = userFriendDao.getUserFriendById(id);
		name = uf.getRealName();
		personal_data_doc_name.setText(name);// 名字
		mobile = uf.getMobile();
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", mobile);
		// The reply comes back as raw text to mRequestCallBack, which parses it there.
		NetAccess.postForRawResult("findUserInfoByMobile.action", map, mRequestCallBack, true);
		String headHttpUrl = uf.getHead();
		// A name-based placeholder is drawn first and is replaced by the downloaded head image
		// only when a head URL is present.
		SysUtils.setImageByLastName(name, personal_data_doctor_face);
	    if (SysUtils.isNotEmpty(headHttpUrl)) {
				BitmapHelper.setAsyncBitmap(this, personal_data_doctor_face, headHttpUrl);
			
		}
		// 在当前用户的分组中查找此好友所属的分组
		try {
			if(userFriendDao!=null){
				User user = mGarlaliaApp.getCurrentUser();
				JSONArray group = null;
				try {
					// getUserIds holds the current user's groups as a JSON array of objects with
					// groupName and members, each member carrying a userId. Text that doesn't
					// parse leaves group null and the label unchanged.
					group = new JSONArray(user.getUserIds());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(group!=null){
					for(int i=0;i<group.length();i++)
					{
						JSONObject job = new JSONObject();
						try {
							// A malformed group is skipped by the inner catch, and the scan goes
							// on with the next one.
							job = group.getJSONObject(i);
							JSONArray members = job.getJSONArray("members");
						    groupName = job.getString("groupName");
							for(int j=0;j<members.length();j++)
							{
								JSONObject member = members.getJSONObject(j);
								// Every match rewrites the label, so if the friend is in more than
								// one group, the later one shows; for example, matches in groups 0
								// and 2 leave group 2's name.
								if(id.equals(member.getString("userId")))
								{
									doctor_group.setText(groupName);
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
                // Expects a reply shaped as {"body":{...}}. Any parse error jumps to the catch at
                // the end and leaves the remaining views as they are.
                JSONObject InfoResult=new JSONObject(str);
                JSONObject InfoObject = InfoResult.getJSONObject("body");
                //显示医生的年龄和性别
                if(!InfoObject.getString("age").isEmpty()){               	
                	personal_data_doc_age.setText(InfoObject.getString("age") + "岁");
                }
                if(InfoObject.has("sex")){
                    // Only "1" and "2" change the icon, to the men and women drawables; any other
                    // value keeps the layout's default.
                    if (InfoObject.getString("sex").equals("1")){
                        personal_data_doc_sex.setBackgroundResource(R.drawable.sex_men);
                    }
                    if (InfoObject.getString("sex").equals("2")){
                        personal_data_doc_sex.setBackgroundResource(R.drawable.sex_women);
                    }
                }
                if(InfoObject.has("doctorInfo")){
                    // A blank doctorInfo string skips the detail block. A non-blank value that is
                    // not a JSON object throws in getJSONObject and ends parsing.
                    if (SysUtils.IsNotBlank(InfoObject.getString("doctorInfo").trim())) {
                        //显示医生的详细信息
                	JSONObject doctorDetail = InfoObject.getJSONObject("doctorInfo");
                    // Each missing field becomes an empty string, so its label is shown empty.
                    String academicDegree;
                    if(doctorDetail.has("academicDegree")){
                  	  academicDegree = doctorDetail.getString("academicDegree");
                  	  }else{
                  	  academicDegree  = "";
                  	 }
                    String hospital;
                     if(doctorDetail.has("hospital")){
                   	  hospital = doctorDetail.getString("hospital");
                   	  }else{
                   		  hospital  = "";
                   	 }
                     String dept;
                     if(doctorDetail.has("dept")){
                    	 dept = doctorDetail.getString("dept");
                    	  }else{
                    		  dept  = "";
                    	 }
                     String educationBg;
                     if(doctorDetail.has("educationBg")){
                    	 educationBg = doctorDetail.getString("educationBg");
                    	  }else{
                    		  educationBg  = "";
                    	 }
                    	 String academicAch;
                    	 if(doctorDetail.has("academicAch")){
                    		 academicAch = doctorDetail.getString("academicAch");
                    	  }else{
                    		  academicAch  = "";
                    	 }
                    	 String deptSurvey;
                    	 if(doctorDetail.has("deptSurvey")){
                    		 deptSurvey = doctorDetail.getString("deptSurvey");
                    	  }else{
                    		  deptSurvey  = "";
                    	 }
                    // Fields map to labels as follows: hospital to the company label, dept to the
                    // company content, educationBg to the good-at content, academicAch to the
                    // introduction and deptSurvey to the department-information content.
                    personal_data_doc_education.setText(academicDegree);
                	 personal_data_doc_company.setText(hospital);
                     personal_data_doc_company_content.setText(dept);
                     personal_data_doc_be_good_at_content.setText(educationBg);
                     personal_data_doc_introduction_content.setText(academicAch);
                     personal_data_doc_information_content.setText(deptSurvey);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(HttpException error, String msg) {
        }
    };
    //分组更改成功时，将结果传回上一页面
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

     	 // Any RESULT_OK from a screen started with 1001 is passed on to this screen's caller and
     	 // takes effect when this screen later finishes.
     	 if (1001 == requestCode && RESULT_OK == resultCode) {
			setResult(RESULT_OK);
		} else Log.e("aaaaaaaaaaa", "bbbbbbbbbb2222b");
    }
}
