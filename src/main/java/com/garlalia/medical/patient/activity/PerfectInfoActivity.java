/*
 * Shows and edits the signed-in user's profile: head photo, name, nickname, sex, birthday, area
 * and mobile, plus a second tab of practice details when the user type is "1". initControl builds
 * the screen from the current User held by the application object and sends every clickable row to
 * one shared click listener. That listener starts another activity for a result, or opens an
 * action sheet, a date picker or a place picker. Most single-field edits change the shared User at
 * once and post the changed field to uptUserInfo.action, and the camera, gallery, crop,
 * place-picker and name-editor results come back through onActivityResult by request code. The
 * practice fields load from findUserInfoByMobile.action and save through saveDoctorInfo.action,
 * toggled by one button whose label marks the mode, and onDestroy logs in again by openId to
 * rebuild the shared User.
 */
package com.garlalia.medical.patient.activity;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.dao.UserDao;
import com.garlalia.medical.patient.net.Dict;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.net.NetAccess.NetCallBack;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.SysUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tellabex.actionsheet.ActionSheet;
import com.tellabex.picker.placepicker.PlaceDlgPicker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PerfectInfoActivity extends BaseActivity
{
	/**
	 * Rows of the first tab; initControl fills each one from the current User, and some are
	 * rewritten after an edit on this screen.
	 */
	private ImageView perfect_info_head_portrait;
	private TextView perfect_info_name;
	private TextView perfect_info_nickname;
	private TextView perfect_info_sex;
	private TextView perfect_info_birthday;
	private TextView perfect_info_area;
	private TextView perfect_info_mobile;
	private TextView perfect_info_attestation_no;
	/**
	 * Submenu buttons shown in edit mode and hidden in view mode; they are looked up by id again
	 * each time their visibility changes.
	 */
	private ImageButton perfect_info_mm_submenu_normal_one;
	private ImageButton perfect_info_mm_submenu_normal_two;
	private ImageButton perfect_info_mm_submenu_normal_three;
	private ImageButton perfect_info_mm_submenu_normal_four;
	private RelativeLayout tab2_conten;
	private Button button_ok;
	/**
	 * Practice-detail fields of the second tab; initControl makes them non-focusable in touch
	 * mode, so they read like labels until goEdit unlocks them.
	 */
	private EditText perfect_info_work_unit ;
	private EditText perfect_info_work_department ;
	private EditText perfect_info_position ;
	private EditText perfect_info_degree;
	private EditText perfect_info_be_good_at ;
	private EditText perfect_info_introduction;
	private EditText perfect_info_personality_information ;
	private ImageView perfect_info_occupation_physician_photos;
	private LinearLayout hometabs;
	private TabHost tabHost;
	private TabWidget tabWidget;
	private DatePickerDialog dpd;
	private LinearLayout perfect_info_qr_code_line; // 名片二维码
	private LinearLayout perfect_info_name_line; // 我的姓名
	private LinearLayout perfect_info_nickname_line; // 昵称
	private LinearLayout perfect_info_sex_panel;//修改性别
	private LinearLayout perfect_info_birthday_panel;//修改生日
	private LinearLayout perfect_info_area_panel;//修改地区
	/**
	 * initControl also assigns this field with findViewById, so it is set whatever the annotation
	 * does.
	 */
	@ViewInject(R.id.my_image_panel)
	private LinearLayout my_image_panel;//修改头像
	
	private TextView  perfect_info_attestation_if;
	/**
	 * Its label doubles as the mode flag: the click handler compares the text with "编辑" (edit) and
	 * "保存" (save), and any other text, such as the empty label set on tab change, makes a click do
	 * nothing.
	 */
	private Button perfect_info_edit_or_save;
	private RelativeLayout perfect_info_work_unit_rela;
	private RelativeLayout perfect_info_work_department_rela;
	private RelativeLayout perfect_info_position_rela;
	private RelativeLayout perfect_info_degree_rela;
   
	
	Context context;
	 //提交时的页面
    private String page = null;
	/**
	 * Date the picker opens on, with month zero-based as in Calendar.MONTH; initControl seeds
	 * these from the stored birthday or from today.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * Birthday text as stored on the User; initControl parses the picker's start date from it by
	 * fixed positions.
	 */
	private String birthday;
	private  int result = 0;
	private String headURL;
	/**
	 * Push registration id, fetched in loadUserInfo and sent along with the openId login.
	 */
	String jpushId;
	@SuppressWarnings("rawtypes")
	private NetCallBack<Map> headUploadRequestCallBack = new NetCallBack<Map>()
			{
				@Override
				public void onSuccess(Map t) {
					// An empty response map leaves headURL unchanged; otherwise imgURL is read
					// from it.
					if(t.size()!=0) {
						//上传成功后
						headURL=(String)t.get("imgURL");
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
				}
			};
			
	DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
	String uptbirthday=null;
	/**
	 * One listener serves every clickable row and dispatches on view id; the fresh intent and
	 * bundle are used only by the name and nickname cases.
	 */
	private OnClickListener mOnClickLinstener = new OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			
			Intent intent=new Intent();
			Bundle bde=new Bundle();
			switch (arg0.getId())
			{
			case R.id.perfect_info_edit_or_save:
				// The label strings here must match the ones set by goEdit, onTabChanged and
				// saveDocInfoRequestCallBack, or a click falls through both branches.
				if(perfect_info_edit_or_save.getText().equals("编辑")){
					goEdit();
				}else if(perfect_info_edit_or_save.getText().equals("保存")){
					saveDocInfo();
				}
				break;
				
			case R.id.my_image_panel://点击完成拍照（点击头像）
				// The action-sheet style is applied to the activity theme before the sheet is
				// built; the sex sheet below does the same.
				setTheme(com.tellabex.R.style.ActionSheetStyleIOS7);
				ActionSheet.createBuilder(PerfectInfoActivity.this, getSupportFragmentManager())
		        .setCancelButtonTitle("取消")
		        .setOtherButtonTitles("拍照","本地图片")
		        .setCancelableOnTouchOutside(true)
		        .setListener(new ActionSheet.ActionSheetListener() {
					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
	
					}
					
					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, int index) {
						// Index 0 is the first other button, "拍照" (take photo), and 1 is "本地图片"
						// (local picture); cancel reaches neither branch.
						if (index == 0) {
							try
							{
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				    			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				    			Log.e("====", Dict.FILE_PATH.USER_TMP);
				    			// The camera writes its full image to camera_raw.jpg under
				    			// USER_TMP, and onActivityResult case 1 reads the same path back,
				    			// so the two names must stay equal.
				    			intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Dict.FILE_PATH.USER_TMP + "camera_raw.jpg")));
				    			startActivityForResult(intent,1);
								
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						} else if ( 1 == index) {
							try
							{
								// Request code 2 returns the chosen image's content Uri in the
								// result data, which case 2 passes on to the crop.
								Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				    			startActivityForResult(intent, 2);	
							}
							catch (ActivityNotFoundException e)
							{
								
							}
						}
						
					}
		        }).show();
			
				
			break;
			case R.id.perfect_info_birthday_panel://生日点击选择
				// The dialog is rebuilt on every click, so it opens on the current year, month and
				// day fields, which dateListener updates after each pick.
				dpd = new DatePickerDialog(PerfectInfoActivity.this, dateListener,
						year, month, day);
				selectBirthDate();
				
				break;
			case R.id.perfect_info_area_panel://选择地区
				 // The chosen address comes back through onActivityResult, which splits it and
				 // posts the parts.
				 PlaceDlgPicker.openPlaceDlg(PerfectInfoActivity.this);
				 break;
			
			
			case R.id.perfect_info_name_line:
				//姓名修改
				String paramName="realName";//修改的参数是姓名
				String paramTitle="姓名";//修改的参数的名字还是姓名
				String paramValue=perfect_info_name.getText().toString().trim();//获取之前的姓名
				bde.putString("paramName", paramName);
				bde.putString("paramTitle", paramTitle);
				bde.putString("paramValue", paramValue);
				// A null page is sent as an empty string, so the editor always finds the key.
				bde.putString("page", page != null ? page : "");
				intent.setClass(PerfectInfoActivity.this, UpdateInfoPageActivity.class);
				intent.putExtras(bde);
				startActivityForResult(intent, 3000);
				
				break;
			case R.id.perfect_info_nickname_line:
				//昵称修改
				bde.putString("paramName", "nickName");
				bde.putString("paramTitle", "昵称");
				bde.putString("paramValue", perfect_info_nickname.getText().toString().trim());
				bde.putString("page", page != null ? page : "");
				intent.setClass(PerfectInfoActivity.this, UpdateInfoPageActivity.class);
				intent.putExtras(bde);
				// Nickname edits start the editor without a result and close this screen, so no
				// nickname value returns here; finish still sets RESULT_OK and onDestroy reloads
				// the user.
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.fast_fade_in, R.anim.fast_fade_out);
				break;
			case R.id.perfect_info_qr_code_line:
				goMaxCardActivity();//我的二维码名片
				break;
			case R.id.perfect_info_sex_panel://点击对话框选择
				setTheme(com.tellabex.R.style.ActionSheetStyleIOS7);
				ActionSheet.createBuilder(PerfectInfoActivity.this, getSupportFragmentManager())
		        .setCancelButtonTitle("取消")
		        .setOtherButtonTitles("男","女")
		        .setCancelableOnTouchOutside(true)
		        .setListener(new ActionSheet.ActionSheetListener() {
					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
	
					}
					
					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, int index) {
						// Tags 1 and 2 mirror the server codes set below, but only the label text
						// decides what is stored and posted.
						if (index == 0) {
							perfect_info_sex.setText("男");
							perfect_info_sex.setTag(1);
							
						} else if ( 1 == index) {
							perfect_info_sex.setText("女");
							perfect_info_sex.setTag(2);
						}
						
						Map<String,String> p=new HashMap<String,String>();
						User user2 = getGarlaliaApplication().getCurrentUser();
						
						// sex is derived from the label; if it reads neither "男" nor "女", sex
						// stays null and null is stored and posted.
						String sex = null;
						 if(perfect_info_sex.getText().toString().trim().equals("男")){
						 sex = "1";
						 perfect_info_sex.setText("男");
					    }
						 
						 if(perfect_info_sex.getText().toString().trim().equals("女")){
						    sex = "2";	 
						    perfect_info_sex.setText("女");
						}
						
						
						// The shared User is changed before the post and whatever its outcome;
						// sexRequestCallBack only reports a failure.
						user2.setSex(sex);
						getGarlaliaApplication().setUser(user2);
						p.put("sex", sex);
						
						p.put("userId",user2.getUserId());
						NetAccess.post("uptUserInfo.action",p,sexRequestCallBack );

						
					}
		        }).show();
				break;
			default:
				break;
			}
			
		}
		
		
	};
	
	
	/**
	 * Success needs no action because the label and User were already changed; a failure shows the
	 * server message in an error dialog.
	 */
	private NetCallBack<Map> sexRequestCallBack = new NetCallBack<Map>()
	{
		@Override
		public void onSuccess(Map t)
		{
			
		}
		@Override
		public void onFailure(HttpException error, String msg)
		{
			showErrorAlertDialog(msg);
		}
	};
	
	/**
	 * Receives the head-upload outcome sent from the upload callback in onActivityResult: 10001
	 * carries the new head URL in obj, 10002 means the upload failed.
	 */
	private Handler mHandler = new Handler()
	{
		@SuppressWarnings("deprecation")
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case 10001:
				Toast.makeText(PerfectInfoActivity.this, "头像上传成功", Toast.LENGTH_SHORT).show();
				GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
				User user = mGarlaliaApp.getCurrentUser();
				user.setHead((String) msg.obj);
				String headHttpUrl=user.getHead();
				// A placeholder is set from the real name first, and the bitmap load from the URL
				// replaces it only when the URL is non-empty.
				SysUtils.setImageByLastName(user.getRealName(), perfect_info_head_portrait);
				if(SysUtils.isNotEmpty(headHttpUrl))
				{
					perfect_info_head_portrait.setTag(user.getRealName());
					BitmapHelper.setAsyncBitmap(PerfectInfoActivity.this, perfect_info_head_portrait,headHttpUrl);
				}
				break;
			case 10002:
				Toast.makeText(PerfectInfoActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public int getLayoutId()
	{
		return R.layout.perfect_info;
	}

	/**
	 * Builds the whole screen from the application's current User, so that User and its user type
	 * must be set before this runs.
	 */
	@Override
	public void initControl()
	{
		//完善个人资料
		tab2_conten=(RelativeLayout)findViewById(R.id.tab2_conten);
		hometabs=(LinearLayout)findViewById(R.id.hometabs);
		button_ok=(Button)findViewById(R.id.button_ok);
		tabHost = (TabHost) this.findViewById(R.id.tabhost_perfect);
		tabHost.setup();
		String text = "个人信息";
		GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
		User user = mGarlaliaApp.getCurrentUser();
		// Only user type "1" gets tabs, both of them; for anyone else no tab is added, the tab
		// strip and the second tab's content are hidden, and the title text is set instead.
		if(user.getUserType().equals("1"))
		{
			tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(text).setContent(R.id.tab1_conten));
			tabHost.addTab(tabHost.newTabSpec("tab2").
					setIndicator("认证信息").
					setContent(R.id.tab2_conten));
		}
		else
		{
			tab2_conten.setVisibility(View.GONE);
			findViewById(android.R.id.tabs).setVisibility(View.GONE);
			((TextView)findViewById(R.id.perfect_info_title)).setText("个人信息");
		}
		// With no tabs added, updateTab loops zero times and styles nothing.
		updateTab(tabHost);
		tabWidget = tabHost.getTabWidget();
		tabHost.setOnTabChangedListener(new OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// Restyles every tab and resets the edit button; switching tabs this way hides the
				// submenu buttons but does not change the fields' focusability.
				for (int i = 0; i < tabWidget.getChildCount(); i++)
				{
					View tab = tabWidget.getChildAt(i);
					TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(
							android.R.id.title);
					if (tabHost.getCurrentTab() == i)
					{
						tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_2));
						tv.setTextColor(getResources().getColorStateList(
								R.color.binglixuanzhongse));
						// The loop visits every tab and the last write wins, so with two tabs the
						// label ends as "编辑" only when the second tab is current; with the first
						// tab current, the second pass clears it to "".
						perfect_info_edit_or_save.setText("编辑");
						perfect_info_mm_submenu_normal_one=(ImageButton)findViewById(R.id.perfect_info_mm_submenu_normal_one);
						perfect_info_mm_submenu_normal_one.setVisibility(View.INVISIBLE);
						perfect_info_mm_submenu_normal_two=(ImageButton)findViewById(R.id.perfect_info_mm_submenu_normal_two);
						perfect_info_mm_submenu_normal_two.setVisibility(View.INVISIBLE);
						perfect_info_mm_submenu_normal_three=(ImageButton)findViewById(R.id.perfect_info_mm_submenu_normal_three);
						perfect_info_mm_submenu_normal_three.setVisibility(View.INVISIBLE);
						perfect_info_mm_submenu_normal_four=(ImageButton)findViewById(R.id.perfect_info_mm_submenu_normal_four);
						perfect_info_mm_submenu_normal_four.setVisibility(View.INVISIBLE);
					}
					else
					{
						tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_1));
						tv.setTextColor(getResources().getColorStateList(
								android.R.color.darker_gray));
						perfect_info_edit_or_save.setText("");
					}
				}
			}
		});
		StringBuffer title = new StringBuffer();
		if (user.getTitle() != null)
		{
			title.append(user.getTitle());
		}
		if (user.getAcademicDegree() != null)
		{
			title.append("      "+user.getAcademicDegree());
		}
		
		perfect_info_head_portrait=(ImageView)findViewById(R.id.perfect_info_head_portrait);//头像

		String headHttpUrl=user.getHead();
		SysUtils.setImageByLastName(user.getRealName(), perfect_info_head_portrait);
		if(SysUtils.isNotEmpty(headHttpUrl))
		{
			perfect_info_head_portrait.setTag(user.getRealName());
			BitmapHelper.setAsyncBitmap(this, perfect_info_head_portrait,headHttpUrl);
		}
		//我的姓名
		perfect_info_name=(TextView)findViewById(R.id.perfect_info_name);
		perfect_info_name.setText(user.getRealName());
		
		//昵称
		perfect_info_nickname=(TextView)findViewById(R.id.perfect_info_nickname);
		perfect_info_nickname.setText(user.getNickName());
		
		//我的二维码名片
		perfect_info_qr_code_line=(LinearLayout)findViewById(R.id.perfect_info_qr_code_line);
		perfect_info_qr_code_line.setOnClickListener(mOnClickLinstener);
		
		//性别选择
		perfect_info_sex=(TextView)findViewById(R.id.perfect_info_sex);
		String ssex=user.getSex();

		// Sex code "1" shows "男" and "2" shows "女"; an empty value or any other code shows "未设置"
		// (not set).
		if(SysUtils.isEmpty(ssex))
		{
			perfect_info_sex.setText("未设置");
		}
		else
		{
			if("1".equals(ssex))
			{
				ssex="男";
			}
			else if("2".equals(ssex))
			{
				ssex="女";
			}
			else
			{
				ssex="未设置";
			}
			perfect_info_sex.setText(ssex);	
		}		    
		//生日选择
		perfect_info_birthday=(TextView)findViewById(R.id.perfect_info_birthday);
		birthday=user.getBirthday();
		perfect_info_birthday.setText(birthday);
		// An empty birthday shows "未设置" in place of the raw value.
		if(SysUtils.isEmpty(birthday))
		{
			perfect_info_birthday.setText("未设置");
		}else
		{
			perfect_info_birthday.setText(birthday);
		}
		//地区选择
		perfect_info_area=(TextView)findViewById(R.id.perfect_info_area);
		// The area stays "未设置" unless at least one part is non-blank; province and city are each
		// followed by a space, so a province "A" with city "B" and no district shows "A B ".
		perfect_info_area.setText("未设置");
		StringBuffer area = new StringBuffer();
		if(SysUtils.IsNotBlank(user.getProvince()))
		{
			area.append(user.getProvince()+" ");
		}if(SysUtils.IsNotBlank(user.getCity()))
		{
			area.append(user.getCity()+" ");
		}if(SysUtils.IsNotBlank(user.getDistrict()))
		{
			area.append(user.getDistrict());
		}if(SysUtils.IsNotBlank(area))
		{
			perfect_info_area.setText(area.toString());
		}
				
		//手机号码
		perfect_info_mobile=(TextView)findViewById(R.id.perfect_info_mobile);
		perfect_info_mobile.setText(user.getMobile());
				
		//头像
		my_image_panel=(LinearLayout)findViewById(R.id.my_image_panel);
		my_image_panel.setOnClickListener(mOnClickLinstener);
		
		//性别
		perfect_info_sex_panel=(LinearLayout)findViewById(R.id.perfect_info_sex_panel);
		perfect_info_sex_panel.setOnClickListener(mOnClickLinstener);
		
		//生日
		perfect_info_birthday_panel=(LinearLayout)findViewById(R.id.perfect_info_birthday_panel);
		perfect_info_birthday_panel.setOnClickListener(mOnClickLinstener);
		
		//地区选择
		perfect_info_area_panel=(LinearLayout)findViewById(R.id.perfect_info_area_panel);
		perfect_info_area_panel.setOnClickListener(mOnClickLinstener);
		
		//姓名选择
		perfect_info_name_line=(LinearLayout)findViewById(R.id.perfect_info_name_line);
		perfect_info_name_line.setOnClickListener(mOnClickLinstener);
		
		//昵称选择
		perfect_info_nickname_line=(LinearLayout)findViewById(R.id.perfect_info_nickname_line);
		perfect_info_nickname_line.setOnClickListener(mOnClickLinstener);
		perfect_info_edit_or_save=(Button)findViewById(R.id.perfect_info_edit_or_save);
		perfect_info_edit_or_save.setOnClickListener(mOnClickLinstener);

		//认证信息
		perfect_info_attestation_no=(TextView)findViewById(R.id.perfect_info_attestation_no);
		perfect_info_attestation_if=(TextView)findViewById(R.id.perfect_info_attestation_if);
		perfect_info_occupation_physician_photos=(ImageView)findViewById(R.id.perfect_info_occupation_physician_photos);

		// Each field stays readable but cannot take touch focus until goEdit enables it.
		perfect_info_work_unit = (EditText)findViewById(R.id.perfect_info_work_unit);
		perfect_info_work_unit.setFocusableInTouchMode(false);
		perfect_info_work_department = (EditText)findViewById(R.id.perfect_info_work_department) ;
		perfect_info_work_department.setFocusableInTouchMode(false);
		
		perfect_info_position = (EditText)findViewById(R.id.perfect_info_position) ;
		perfect_info_position.setFocusableInTouchMode(false);
		
		perfect_info_degree = (EditText)findViewById(R.id.perfect_info_degree);
		perfect_info_degree.setFocusableInTouchMode(false);
		
		perfect_info_be_good_at = (EditText)findViewById(R.id.perfect_info_be_good_at) ;
		perfect_info_be_good_at.setFocusableInTouchMode(false);
		
		perfect_info_introduction = (EditText)findViewById(R.id.perfect_info_introduction);
		perfect_info_introduction.setFocusableInTouchMode(false);
		
		perfect_info_personality_information =(EditText)findViewById(R.id.perfect_info_personality_information) ;
		perfect_info_personality_information.setFocusableInTouchMode(false);

		//生日
		if (birthday != null && birthday.length() > 9)
		{
			year = Integer.parseInt(birthday.substring(0, 4));
			month = Integer.parseInt(birthday.substring(5, 7)) - 1;
			day = Integer.parseInt(birthday.substring(8, 10));
		}else
		{
			Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
			year = mycalendar.get(Calendar.YEAR);
			month = mycalendar.get(Calendar.MONTH);
			
			day = mycalendar.get(Calendar.DAY_OF_MONTH);
		}
		// The practice details are fetched by mobile only under the doctor package name;
		// mobileRequestCallBack fills the second tab from the raw response.
		if(getPackageName().equals("com.garlalia.medical.doctor"))
		{
			String phone=user.getMobile();
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("mobile", phone);
			NetAccess.postForRawResult("findUserInfoByMobile.action", map, mobileRequestCallBack,true);
		}
		

	}
	
	
	/**
	 * Bounds the picker to the last 120 years up to now and opens it; a picked date is stored and
	 * posted by dateListener, and cancelling changes nothing.
	 */
	public void selectBirthDate()
	{
		// dpd must already exist; the click handler builds it just before calling this.
		DatePicker datePicker = dpd.getDatePicker();
		Calendar rightNow = Calendar.getInstance();
		// The minimum is this moment minus 120 years and the maximum is now, so future dates
		// cannot be picked.
		rightNow.add(Calendar.YEAR, -120);
		datePicker.setMaxDate(System.currentTimeMillis());
		datePicker.setMinDate(rightNow.getTimeInMillis());

		dpd.show();
	}
	/**
	 * Both outcomes are ignored, since updateDate has already changed the label and the User.
	 */
	private NetCallBack<Map> birthdayRequestCallBack = new NetCallBack<Map>()
	{
		@Override
		public void onSuccess(Map t)
		{
			
		}
		@Override
		public void onFailure(HttpException error, String msg)
		{
		}
	};
	/**
	 * monthOfYear is zero-based like Calendar.MONTH, so the text and the posted value add 1; both
	 * are "yyyy-MM-dd", the form initControl reads back.
	 */
	DatePickerDialog.OnDateSetListener dateListener = new OnDateSetListener()
	{
		// 当DatePickerDialog关闭时，更新日期显示
		@Override
		public void onDateSet(DatePicker view, int myyear, int monthOfYear,
				int dayOfMonth)
		{
			// 修改year、month、day的变量值，以便以后单击按钮时，DatePickerDailog上显示上次修改后的值
			year = myyear;
			month = monthOfYear;
			day = dayOfMonth;
			// 更新日期
			updateDate();
		}

		// 当DatePickerDialog关闭时，更新日期显示
		private void updateDate()
		{
			// 在TextView上显示日期
			String birth = String.format(Locale.US, "%d-%02d-%02d", year, month + 1, day);
			perfect_info_birthday.setText(birth);

				// The spinner is cancelled in finally as soon as NetAccess.post returns, so it
				// does not wait for the server reply.
				ProgressDialog mypDialog = new ProgressDialog(PerfectInfoActivity.this);
					mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mypDialog.setTitle("请稍候");
					mypDialog.setMessage("正在更新生日信息");
					mypDialog.setIndeterminate(false);
					mypDialog.setCancelable(true);
					mypDialog.show();
						try
						{
						Map<String, String> p = new HashMap<String, String>();
						
						User user = getGarlaliaApplication().getCurrentUser();
						 
						 p.put("userId",user.getUserId());
						 p.put("birthday",birth);
						 // The shared User takes the new birthday before the post, so it matches
						 // the text now shown.
						 user.setBirthday(birth);
							getGarlaliaApplication().setUser(user);
							NetAccess.post("uptUserInfo.action",p,birthdayRequestCallBack);
						} catch (Exception e)
				    	{
				    		e.printStackTrace();
				    	}
						
						finally
						{
					    	mypDialog.cancel();
					    }
		}
	};
	/**
	 * Both outcomes are ignored, since the area text and the User were already changed before
	 * posting.
	 */
	private NetCallBack<Map> addressRequestCallBack = new NetCallBack<Map>()
	{
		@Override
		public void onSuccess(Map t)
		{
			
		}
		@Override
		public void onFailure(HttpException error, String msg)
		{
		}
	};

	/**
	 * Chains the head-photo steps: camera (1) and gallery (2) results go to the crop, whose result
	 * (200) is saved and uploaded; 1003 and 3000 carry the area and name edits.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results skip every case, so data is only read after a successful
		// return.
		if (resultCode == RESULT_OK) {
			// This path matches the camera's EXTRA_OUTPUT set in the click handler.
			String file = Dict.FILE_PATH.USER_TMP + "camera_raw.jpg";
			switch (requestCode) {
			//拍照后裁剪
			case 1:
				startPhotoZoom(Uri.fromFile(new File(file)));
		         break;
			   
			case 2:  
				//结果处理相册
		        Uri uri = data.getData();  
		        
		        startPhotoZoom(uri); 
		        break;
			// The crop was asked for return-data, so the bitmap arrives in the "data" extra; a
			// missing bundle or bitmap leaves the head photo unchanged.
			case 200: 
		        //结果处理  
		        Bundle extras = data.getExtras();  
		        
		        if (extras != null) {  
		        	
		            Bitmap bm = extras.getParcelable("data");  
		            if (bm != null) {
		            	perfect_info_head_portrait.setImageBitmap(bm);
			        	
			        	try
						{
							// The bitmap is re-encoded as JPEG at quality 80 into camera.jpg, the
							// same path given to the crop as EXTRA_OUTPUT, and that file is what
							// gets uploaded.
							String fileName =  Dict.FILE_PATH.USER_TMP + "camera.jpg";
							File myCaptureFile = new File(fileName);
							BufferedOutputStream bos = new BufferedOutputStream(  
			                        new FileOutputStream(myCaptureFile));  
			                bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);//压缩到80  
			                bos.flush();  
			                // If writing throws, the upload below is skipped and only the stack
			                // trace is printed.
			                bos.close(); 
			                
			                Map<String, String> p = new HashMap<String, String>();
			                p.put("userId", getGarlaliaApplication().getCurrentUser().getUserId());
			                // The callback hands its result to mHandler, which was created on the
			                // main thread, so the toast and image update run there; the response's
			                // "head" value becomes the new URL.
			                NetAccess.uploadImage("uptUserInfo.action", fileName,p,new NetCallBack<Map>()
			                		{
										@Override
										public void onSuccess(Map t)
										{
											Message msg=mHandler.obtainMessage();
			                           		msg.obj=t.get("head");  
			                           		msg.what=10001;
			                           		mHandler.sendMessage(msg);	
										}
										@Override
										public void onFailure(HttpException error, String msg)
										{
											mHandler.sendEmptyMessage(10002);
										}
			                		});
			                
						} catch (FileNotFoundException e)
						{
							e.printStackTrace();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
		            } 
		        } 
		        break;
			// Request 1003 is the place picker's result; the address is expected as three
			// space-separated parts, taken in order as province, city and district (empty ones kept).
			case 1003:
				String address =data.getExtras().getString("ADDRESS");
				perfect_info_area.setText(address);
				Map<String, String> map = new HashMap<String, String>();
				String province=null;
				String city=null;
				String district=null;
				// The split limit of -1 keeps trailing empty parts, so "A B " gives "A", "B" and
				// "", and the district becomes an empty string.
				String[] ss=address.split(" ", -1);
				for(int i=0;i<ss.length;i++)
				{
					province=ss[0];
					city=ss[1];
					district=ss[2];
				}
				// The shared User takes the three parts before the post, and the posted map
				// carries them plus userId.
				User user = getGarlaliaApplication().getCurrentUser();
				user.setProvince(province);
				user.setCity(city);
				user.setDistrict(district);
				getGarlaliaApplication().setUser(user);
				map.put("province",province);
				map.put("city",city);
				map.put("district",district);
				map.put("userId", user.getUserId());
				NetAccess.post("uptUserInfo.action",map,addressRequestCallBack);
				break;
			case 3000:
                perfect_info_name.setText(data.getStringExtra("update").trim());
                break;
			default:
				break;
			}
		}
	}
	//裁剪
		public void startPhotoZoom(Uri uri) {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			// 设置裁剪
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(Dict.FILE_PATH.USER_TMP + "camera.jpg")));
			intent.putExtra("outputFormat", "JPEG");
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 200);
		}
		/**
		 * Gives each tab title 20sp text and a serif face, colors the current tab, and centres the
		 * title in its layout; for users not of type "1", even the current tab gets the unselected
		 * look.
		 */
		private void updateTab(final TabHost tabHost)
		{
			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
			{
				View view = tabHost.getTabWidget().getChildAt(i);
				TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(
						android.R.id.title);
				tv.setTextSize(20);
				tv.setTypeface(Typeface.SERIF, 6);
				if (tabHost.getCurrentTab() == i)
				{
					GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
					User user = mGarlaliaApp.getCurrentUser();
					if(user.getUserType().equals("1"))
					{
						view.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_2));
						tv.setTextColor(this.getResources().getColorStateList(R.color.binglixuanzhongse));
					}
					else
					{
						view.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_1));
						tv.setTextColor(this.getResources().getColorStateList(android.R.color.darker_gray));
					}
				}
				else
				{
					view.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_1));
					tv.setTextColor(this.getResources().getColorStateList(android.R.color.darker_gray));
				}
				// The cast requires each tab title's parent to be a RelativeLayout.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
				// 0 removes the ALIGN_PARENT_BOTTOM rule, so the tab title is centered instead of
				// bottom-aligned.
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			}
		}
		
		/**
		 * Every finish reports RESULT_OK to the caller, whether or not anything was changed.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void finish()
		{
			setResult(RESULT_OK);
			super.finish();
		}
		
		/**
		 * Each close rebuilds the shared User from the server through loadUserInfo, so the edits
		 * made here reach the app's copy.
		 */
		@Override
		protected void onDestroy()
		{
			loadUserInfo();
			setResult(RESULT_OK);
			super.onDestroy();
			
		}
			
		public void perfect_info_go_myself(View view)
		{
			finish();
		}
		
		/**
		 * Request code 1001 has no case in onActivityResult, so whatever the card screen returns
		 * is ignored.
		 */
		public void goMaxCardActivity()
		{
			Intent intent = new Intent(this, MaxCardActivity.class);
			startActivityForResult(intent, 1001);
		}
		
		/**
		 * Enters edit mode: with the label set to "保存", the next click saves, the seven fields
		 * become touch-focusable and the submenu buttons show.
		 */
		public void goEdit()
		{
			//初始化所有button为保存
			perfect_info_edit_or_save.setText("保存");
			perfect_info_work_unit.setFocusableInTouchMode(true);
			perfect_info_work_department.requestFocus();
			perfect_info_work_department.setFocusableInTouchMode(true);
			perfect_info_position.setFocusableInTouchMode(true);
			perfect_info_degree.setFocusableInTouchMode(true);
			perfect_info_be_good_at.setFocusableInTouchMode(true);
			perfect_info_introduction.setFocusableInTouchMode(true);
			perfect_info_personality_information.setFocusableInTouchMode(true);
				
				// 编辑     显示
				perfect_info_mm_submenu_normal_one=(ImageButton)findViewById(R.id.perfect_info_mm_submenu_normal_one);
				perfect_info_mm_submenu_normal_one.setVisibility(View.VISIBLE);
				perfect_info_mm_submenu_normal_two=(ImageButton)findViewById(R.id.perfect_info_mm_submenu_normal_two);
				perfect_info_mm_submenu_normal_two.setVisibility(View.VISIBLE);
				perfect_info_mm_submenu_normal_three=(ImageButton)findViewById(R.id.perfect_info_mm_submenu_normal_three);
				perfect_info_mm_submenu_normal_three.setVisibility(View.VISIBLE);
				perfect_info_mm_submenu_normal_four=(ImageButton)findViewById(R.id.perfect_info_mm_submenu_normal_four);
				perfect_info_mm_submenu_normal_four.setVisibility(View.VISIBLE);
		}

		
		/**
		 * Logs in again by openId with the push registration id, rebuilds the User from the
		 * response map through Gson, clears the stored user rows and installs the new User on the
		 * application.
		 */
		private void loadUserInfo()
		{
			jpushId = JPushInterface.getRegistrationID(this);
			HashMap<String, String> param = new HashMap<String, String>();
			User user = getGarlaliaApplication().getCurrentUser();
			param.put("jpushId", jpushId);
			param.put("openId", user.getOpenId());
			// The channel value depends only on whether the package name is the patient one.
			param.put("channel", getPackageName().equals("com.garlalia.medical.patient") ? "A2" : "A1");
			NetAccess.post("LogonByOpenId.action", param, new NetCallBack<Map>()
			{	
				@Override
				public void onSuccess(Map map)
				{
					Gson gson=new Gson();
					User u=gson.fromJson(new JSONObject(map).toString(), User.class);
					// When doctorInfo is present, it supplies the title and academic degree, and
					// the top-level status becomes docStatus; String.valueOf turns a missing value
					// into the text "null".
					if(map.get("doctorInfo")!=null)
					{
						Map<String, String> doc=(Map<String, String>) map.get("doctorInfo");
						u.setDocStatus(String.valueOf(map.get("status")));
						u.setTitle(String.valueOf(doc.get("title")));
						u.setAcademicDegree(String.valueOf(doc.get("academicDegree")));
					}
					// pwd and userIds are carried over from the old User.
					u.setPwd(user.getPwd());
					u.setUserIds(user.getUserIds());
					// A DbException from the delete is only printed, and the new User is installed
					// anyway.
					UserDao userDao=new UserDao(PerfectInfoActivity.this);
					try
					{
						userDao.deleteUserInfo();
					}
					catch (DbException e)
					{
						e.printStackTrace();
					}
					getGarlaliaApplication().setUser(u);
				}
				@Override
				public void onFailure(HttpException error, String msg)
				{
					// This screen is destroyed by now, so a dialog of its own cannot show.
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		/**
		 * Practice details as last loaded by mobileRequestCallBack; saveDocInfo reads the
		 * EditTexts rather than these fields.
		 */
		String hospital=null;
		String dept=null;
		String title=null;
		String academicDegree=null;//学位
		String educationBg=null;//教育背景
		String academicAch=null;//学术成就 
		
		String deptSurvey = null;//个人信息
		/**
		 * Posts all seven fields exactly as typed, empty strings included; the label, submenu
		 * buttons and focus reset only on success, and onFailure does nothing, so a failed save
		 * leaves the screen in edit mode.
		 */
		public void saveDocInfo()
		{
				Map<String, String> map = new HashMap<String, String>();
				map.put("hospital", perfect_info_work_unit.getText().toString());
				map.put("dept", perfect_info_work_department.getText().toString());
				map.put("title", perfect_info_position.getText().toString());
				map.put("academicDegree", perfect_info_degree.getText().toString());
				map.put("educationBg", perfect_info_be_good_at.getText().toString());
				map.put("academicAch", perfect_info_introduction.getText().toString());
				map.put("deptSurvey", perfect_info_personality_information.getText().toString());
				NetAccess.post("saveDoctorInfo.action",map, saveDocInfoRequestCallBack);
		}
		//保存
		
		private NetCallBack<Map> saveDocInfoRequestCallBack = new NetCallBack<Map>()
		{
			// Back to view mode: the button reads "编辑", the submenu buttons hide and the fields
			// lose focusability.
			@Override
			public void onSuccess(Map t)
			{
				//初始化所有button为编辑
				perfect_info_edit_or_save.setText("编辑");

				perfect_info_mm_submenu_normal_one=(ImageButton)findViewById(R.id.perfect_info_mm_submenu_normal_one);
				perfect_info_mm_submenu_normal_one.setVisibility(View.INVISIBLE);
				perfect_info_mm_submenu_normal_two=(ImageButton)findViewById(R.id.perfect_info_mm_submenu_normal_two);
				perfect_info_mm_submenu_normal_two.setVisibility(View.INVISIBLE);
				perfect_info_mm_submenu_normal_three=(ImageButton)findViewById(R.id.perfect_info_mm_submenu_normal_three);
				perfect_info_mm_submenu_normal_three.setVisibility(View.INVISIBLE);
				perfect_info_mm_submenu_normal_four=(ImageButton)findViewById(R.id.perfect_info_mm_submenu_normal_four);
				perfect_info_mm_submenu_normal_four.setVisibility(View.INVISIBLE);
				
				// setFocusable(false) also clears focusable-in-touch-mode, and goEdit's
				// setFocusableInTouchMode(true) turns both back on, so the two settings stay
				// paired.
				perfect_info_work_unit.setFocusable(false);
				perfect_info_work_department.setFocusable(false);
				perfect_info_position.setFocusable(false);
				perfect_info_degree.setFocusable(false);
				perfect_info_be_good_at.setFocusable(false);
				perfect_info_introduction.setFocusable(false);
				perfect_info_personality_information.setFocusable(false);
				Toast.makeText(PerfectInfoActivity.this, "保存成功！", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onFailure(HttpException error, String msg)
			{
			}
	    };
		/**
		 * Reads body.doctorInfo from the raw JSON; if doctorInfo is missing or blank the fields
		 * keep their current text, and any parse error is only printed.
		 */
		private NetCallBack<String> mobileRequestCallBack = new NetCallBack<String>()
		{
			@Override
			public void onSuccess(String responseInfo)
			{
				JSONObject InfoResult;
				try
				{
					
					InfoResult = new JSONObject(responseInfo).getJSONObject("body");
					if(InfoResult.has("doctorInfo"))
					{
						// getString gives the JSON text of an object value, so this check only
						// skips a blank string.
						if(SysUtils.IsNotBlank(InfoResult.getString("doctorInfo").trim()))
						{
							JSONObject docInfo=InfoResult.getJSONObject("doctorInfo");
							// optString gives "" for an absent key, so the keys that are there still
							// reach the setText calls below.
							hospital=docInfo.optString("hospital");
							dept=docInfo.optString("dept");
							title = docInfo.optString("title");
							academicDegree = docInfo.optString("academicDegree");
							educationBg = docInfo.optString("educationBg");
							academicAch = docInfo.optString("academicAch");
							deptSurvey = docInfo.optString("deptSurvey");
							// Each field shows "" when its key is absent from doctorInfo.
							perfect_info_attestation_no.setText(docInfo.has("licenseNo")? docInfo.getString("licenseNo") : "");
							perfect_info_work_unit.setText(docInfo.has("hospital")? docInfo.getString("hospital") : "");
							perfect_info_work_department.setText(docInfo.has("dept")?docInfo.getString("dept"):"");
							perfect_info_position.setText(docInfo.has("title")?docInfo.getString("title"):"");
							perfect_info_degree.setText(docInfo.has("academicDegree")?docInfo.getString("academicDegree"):"");
							perfect_info_be_good_at.setText(docInfo.has("educationBg")?docInfo.getString("educationBg"):"");
							perfect_info_introduction.setText(docInfo.has("academicAch")?docInfo.getString("academicAch"):"");
							perfect_info_personality_information.setText(docInfo.has("deptSurvey")?docInfo.getString("deptSurvey"):"");
						}
					}
					
					
				}catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}
			@Override
			public void onFailure(HttpException error, String msg)
			{
				// A failed lookup leaves the second tab's fields empty, apart from any text they
				// already held, and shows a short toast.
				Toast.makeText(PerfectInfoActivity.this, "查找失败！", Toast.LENGTH_SHORT).show();
			}
		};
}
