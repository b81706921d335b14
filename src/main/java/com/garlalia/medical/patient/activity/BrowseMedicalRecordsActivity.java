/*
 * Shows one patient's records, passed in as a serialized UserRecords under "USER_RECORD": a header
 * with name, age, sex icon and avatar, then a list built from pages of either health records or
 * medical visits fetched through NetAccess. Two pairs of radio buttons (one in the header, one
 * pinned copy shown once the header scrolls off) set the shared type field, clear item_container
 * and request page 1. Pull-to-refresh then reloads page 1 from the top or nextPageNo from the
 * bottom for that type. Both network callbacks update the shared nextPageNo/pageCount/pageNo state
 * and pass each list entry to addMedicalRecord, which inflates one row per entry.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.adapter.ImageAdapter;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.bean.UserHealthRecords;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.bean.UserRecordsCourse;
import com.garlalia.medical.patient.dao.UserFriendDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.NoScrollGridView;
import com.garlalia.medical.patient.utils.SysUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BrowseMedicalRecordsActivity extends BaseActivity {
	private LayoutInflater mLayoutInflater;
	
	@ViewInject(R.id.browse_real_name)
	private TextView browse_real_name;
	@ViewInject(R.id.browrecords_age)
	private TextView browrecords_age;
	@ViewInject(R.id.browse_records_face)
	private ImageView browse_records_face;
	@ViewInject(R.id.browrecords_seximg)
	private ImageView browrecords_seximg;
	private LinearLayout browse_records_line;
	
	@ViewInject(R.id.header_panel)
	private LinearLayout header_panel;
	@ViewInject(R.id.header_panel_fork)
	private LinearLayout header_panel_fork;
	
	@ViewInject(com.tellabex.R.id.pull_refresh_scrollview)
	private PullToRefreshScrollView refreshView;
	private ScrollView mScrollView;
	
	@ViewInject(R.id.item_container)
	private LinearLayout item_container;
	
	@ViewInject(R.id.spb_radio_jk)
	private RadioButton spb_radio_jk;
	@ViewInject(R.id.spb_radio_bl)
	private RadioButton spb_radio_bl;
	
	@ViewInject(R.id.spb_radio_jk_fork)
	private RadioButton spb_radio_jk_fork;
	@ViewInject(R.id.spb_radio_bl_fork)
	private RadioButton spb_radio_bl_fork;
	
	@ViewInject(R.id.back_btn)
	private ImageView back_btn;
	@ViewInject(R.id.go_new_records)
	private TextView go_new_records;
	
	@ViewInject(R.id.topx)
	private LinearLayout topx;
	/**
	 * Page asked for by a pull from the end; starts at 2 and is replaced by every successful
	 * response's nextPageNo.
	 */
	private int nextPageNo = 2;
	private int pageCount = 0;
	/**
	 * Page number of the last successful response; the callbacks compare the next response against
	 * it to spot a repeated page.
	 */
	private int pageNo = 0;
	private boolean refresh = true;
	private int scrollTop = 0;
	private UserRecords userRecord = null;
	private UserFriend userFriend = null;
	 /**
	  * While this is still 0, loadData requests nothing.
	  */
	 private int type = 0;    //tag 0:init 1 health 2 medical
	  
	@Override
	public int getLayoutId() {
		return R.layout.browse_records;
	}
	
	private TextView browse_title;
	/**
	 * The record's user id after SysUtils.subStr; the key for the doctor-info request and for the
	 * friend table lookups.
	 */
	String id;
	@Override
	public void initControl() {
		this.browse_title=(TextView) findViewById(R.id.browse_title);
		Intent intent = getIntent();
		
		// The record comes only from the launching Intent's extras; with no extras, userRecord
		// stays null.
		if(intent != null){
			Bundle bound = intent.getExtras();
			if(bound != null){
				userRecord = (UserRecords) bound.getSerializable("USER_RECORD");
			}
		}
		
		// Without a record the activity finishes at once, and none of the listeners or header
		// fields below are set up.
		if(userRecord == null){
			Toast.makeText(this, "用户信息获取失败", Toast.LENGTH_SHORT).show();
			this.finish();
		}else{
			id=userRecord.getUserId();
			id=SysUtils.subStr(id);

			back_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BrowseMedicalRecordsActivity.this.finish();
				}
			});
			
			go_new_records.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BrowseMedicalRecordsActivity.this, NewRecordsActivity.class);
					intent.putExtra("USER_RECORD", userRecord);
					startActivityForResult(intent, 1001);
				}
			});
			
			
			mLayoutInflater = LayoutInflater.from(this);
			
			header_panel_fork.setVisibility(View.GONE);
			
			
			// Each header button forwards its click to its pinned twin, so each tab's loading
			// logic lives only in the pinned buttons' listeners, whichever copy the user taps.
			spb_radio_jk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					spb_radio_jk_fork.performClick();
				}
			});
			
			spb_radio_jk_fork.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Checking the header button keeps both rows in step, and setting type before
					// loading makes later pulls fetch this tab.
					spb_radio_jk.setChecked(true);
					type = 1;
					item_container.removeAllViews();
					loadHealthRecordData(1);
				}
			});
			
			spb_radio_bl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					spb_radio_bl_fork.performClick();
				}
			});
			
			spb_radio_bl_fork.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					spb_radio_bl.setChecked(true);
					type = 2;
					item_container.removeAllViews();
					loadMedicalData(1);
					
				}
			});
			
			
			//header
			UserFriendDao userFriendDao=new UserFriendDao(this);
	        // A friend missing from the local table leaves userFriend null, so the name-based
	        // avatar below is kept.
	        userFriend=userFriendDao.getUserFriendById(SysUtils.subStr(userRecord.getUserId()));
			
			// The name-based image is set first so the view shows something while an async head
			// image, if any, loads.
			SysUtils.setImageByLastName(userRecord.getUserName(),browse_records_face);
			browse_records_face.setTag(userRecord.getUserName());
			if(userFriend!=null && SysUtils.IsNotBlank(userFriend.getHead())){
			   BitmapHelper.setAsyncBitmap(this,browse_records_face, userFriend.getHead());
			}else{
			   SysUtils.setImageByLastName(userRecord.getUserName(),browse_records_face);
			}
			// getSex() must not be null; any value other than "1" or "2" leaves the sex icon
			// unset.
			if(userRecord.getSex().equals("1")){
				browrecords_seximg.setBackgroundResource(R.drawable.sex_men);
			}else if(userRecord.getSex().equals("2")){
				browrecords_seximg.setBackgroundResource(R.drawable.sex_women);
			}
			
			browse_real_name.setText(userRecord.getUserName());
			
			// getAge() must not be null; an empty age leaves the age text as the layout has it.
			if(!userRecord.getAge().isEmpty()){
				browrecords_age.setText(String.format("%s 岁", userRecord.getAge()));
			}
			
			refreshView = (PullToRefreshScrollView) findViewById(com.tellabex.R.id.pull_refresh_scrollview);
			refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
					loadData(refreshView.getCurrentMode());
				}
			});
			
			mScrollView = refreshView.getRefreshableView();
			refreshView.setOnScrollViewListener(new PullToRefreshScrollView.OnScrollViewListener() { 
				@Override
		        public void onScrollChanged(int x, int y, int oldx, int oldy) {
					// Only index 1 (screen y) of each location is compared.
					int[] loc = getLocation(header_panel);
					int[] location = getLocation(refreshView);
					
					// Once the header's screen top is at or above the scroll view's top, e.g.
					// header at y=180 and scroll view at y=200, the pinned copy replaces it;
					// INVISIBLE keeps the header's space, so the content does not jump.
					if(location[1] >= loc[1]) {
						header_panel.setVisibility(View.INVISIBLE);
						header_panel_fork.setVisibility(View.VISIBLE);
					} else {
						header_panel.setVisibility(View.VISIBLE);
						header_panel_fork.setVisibility(View.GONE);
					}
				}
			});

			// Opens on the medical-visit tab: the click reaches spb_radio_bl_fork, which sets type
			// 2 and requests page 1.
			spb_radio_bl.performClick();
			
			browse_records_line=(LinearLayout) findViewById(R.id.browse_records_line);
			
			browse_records_line.setOnClickListener(mOnClickListener);
			// Fills browse_title from the friend row; see LoadAllData.
			LoadAllData();
		}
	}

	 private NetAccess.NetCallBack<Map> doctorCallBack = new NetAccess.NetCallBack<Map>() {
	        @SuppressWarnings("unchecked")
			@Override
	        public void onSuccess(Map map) {
	          
	        	// The response must hold an academicDegree value, or toString() throws; on failure
	        	// the title is left as it was.
	        	BrowseMedicalRecordsActivity.this.browse_title.setText(map.get("academicDegree").toString().trim());
	        }

	        @Override
	        public void onFailure(HttpException error, String msg) {
	        }
	    };
	    
	    private void loadDoctorData() {
	        HashMap<String, String> map = new HashMap<String, String>();
	        map.put("userId", id);
	        NetAccess.post("getDoctorInfoById.action", map, doctorCallBack);
	    }
	    
	/**
	 * Returns {x, y, width, height}: screen position from getLocationOnScreen, and size from an
	 * UNSPECIFIED measure, so width and height are the size the view asks for, not its laid-out
	 * size.
	 */
	public int[] getLocation(View v) {
		int[] loc = new int[4];
		int[] location = new int[2];
		
		v.getLocationOnScreen(location);
		
		loc[0] = location[0];
		loc[1] = location[1];
		
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
		loc[2] = v.getMeasuredWidth();
		loc[3] = v.getMeasuredHeight();
		
		return loc;
	}
	
	/**
	 * A pull from the start reloads page 1 of the current tab; a pull from the end asks for
	 * nextPageNo, the value from the last response.
	 */
	private void loadData(PullToRefreshBase.Mode mode) {
		if( PullToRefreshBase.Mode.PULL_FROM_START == mode) {
			if(1 == type){
				loadHealthRecordData(1);
			}else if (2 == type){
				loadMedicalData(1);
			}
		} else if( PullToRefreshBase.Mode.PULL_FROM_END == mode) {
			if(1 == type){
	            loadHealthRecordData(nextPageNo);
	        } else if (2 == type){
	        	loadMedicalData(nextPageNo);
	        }
		}
	}
	
	//查询健康档案
    private void loadHealthRecordData(int page){
    	// Health records are queried by the subStr'd user id, while visits are queried by the
    	// record's recordsId.
    	if(userRecord != null){
    		HashMap map = new HashMap();
        	map.put("pageNo", page);
        	map.put("userId", SysUtils.subStr(userRecord.getUserId()));
        	NetAccess.post("findUserHealthRecords.action", map, jkCallBack);
    	}
    }
    
    //查询就诊记录
    private void loadMedicalData(int page){
    	if(userRecord != null){
    		HashMap map = new HashMap();
        	map.put("pageNo", page);
        	map.put("recordsId", userRecord.getRecordsId());
        	NetAccess.post("getUserRecordsById.action", map, blCallBack);
    	}
    }
    	
	private NetAccess.NetCallBack<Map> blCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(Map datas) {
			// nextPageNo, pageCount and pageNo must be present and numeric, or parseInt throws.
			// Page 1 replaces the list; a later page is appended, unless it is the last page again.
			int shownPageNo = pageNo;
			nextPageNo = Integer.parseInt(datas.get("nextPageNo").toString().trim());
			pageCount = Integer.parseInt(datas.get("pageCount").toString().trim());
			pageNo = Integer.parseInt(datas.get("pageNo").toString().trim());
			
			if(pageNo == 1){
				item_container.removeAllViews();
			}else if(pageNo == shownPageNo){
				Toast.makeText(BrowseMedicalRecordsActivity.this, "已是最后一页", Toast.LENGTH_SHORT).show();
				refreshView.onRefreshComplete();
				return;
			}
			
			// Each entry of "List" is a map turned into a UserRecordsCourse; a missing List throws
			// when iterated.
			ArrayList<HashMap> mlist = (ArrayList) datas.get("List");
			for (Iterator iterator = mlist.iterator(); iterator.hasNext();) {
				HashMap map = (HashMap) iterator.next();
				UserRecordsCourse urc=new UserRecordsCourse(map);
				addMedicalRecord(urc);
			}
			refreshView.onRefreshComplete();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// A failure only stops the refresh spinner; page state and the shown rows are kept.
			refreshView.onRefreshComplete();
		}
	};
	
	private NetAccess.NetCallBack<Map> jkCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(Map datas) {
			// Page handling matches blCallBack; only the entry type differs, UserHealthRecords
			// here.
			refreshView.onRefreshComplete();
			int shownPageNo = pageNo;
			nextPageNo = Integer.parseInt(datas.get("nextPageNo").toString().trim());
			pageCount = Integer.parseInt(datas.get("pageCount").toString().trim());
			pageNo = Integer.parseInt(datas.get("pageNo").toString().trim());
			
			if(pageNo == 1){
				item_container.removeAllViews();
			}else if(pageNo == shownPageNo){
				// The last page came again: it is shown already.
				Toast.makeText(BrowseMedicalRecordsActivity.this, "已是最后一页", Toast.LENGTH_SHORT).show();
				refreshView.onRefreshComplete();
				return;
			}
			
			ArrayList<HashMap> mlist = (ArrayList) datas.get("List");
			for (Iterator iterator = mlist.iterator(); iterator.hasNext();) {
				HashMap map = (HashMap) iterator.next();
				UserHealthRecords uhr=new UserHealthRecords(map);
				addMedicalRecord(uhr);
			}
			refreshView.onRefreshComplete();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			refreshView.onRefreshComplete();
		}
	};
	
	
	/**
	 * Builds one row: each text section is made visible only when its field is not blank. The
	 * branch is chosen by exact class, so a subclass of either bean would match neither branch and
	 * show only an empty row.
	 */
	private void addMedicalRecord(Object obj) {
		final View view = mLayoutInflater.inflate(R.layout.user_rec_item_list, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		TextView tv_report_title = (TextView) view.findViewById(R.id.tv_report_title);
		TextView tv_report = (TextView) view.findViewById(R.id.tv_report);
		TextView tv_diagnosis_title = (TextView) view.findViewById(R.id.tv_diagnosis_title);
		TextView tv_diagnosis = (TextView) view.findViewById(R.id.tv_diagnosis);
		TextView tv_suggestion_title = (TextView) view.findViewById(R.id.tv_suggestion_title);
		TextView tv_suggestion = (TextView) view.findViewById(R.id.tv_suggestion);

		String[] images = null;
		
		//就诊记录
		if(obj.getClass().equals(UserRecordsCourse.class)){
			UserRecordsCourse urc = (UserRecordsCourse) obj;
			// Shows only the first ten characters of the creation date; a shorter string throws
			// StringIndexOutOfBoundsException.
			tv_title.setText(urc.getCreateDate().subSequence(0, 10));
			if(SysUtils.IsNotBlank(urc.getReport())) {
				tv_report_title.setVisibility(View.VISIBLE);
				tv_report.setVisibility(View.VISIBLE);
				tv_report.setText(urc.getReport());
			} 
			if(SysUtils.IsNotBlank(urc.getDiagnosis())) {
				tv_diagnosis_title.setVisibility(View.VISIBLE);
				tv_diagnosis.setVisibility(View.VISIBLE);
				tv_diagnosis.setText(urc.getDiagnosis());
			} 
			if(SysUtils.IsNotBlank(urc.getSuggestion())) {
				tv_suggestion_title.setVisibility(View.VISIBLE);
				tv_suggestion.setVisibility(View.VISIBLE);
				tv_suggestion.setText(urc.getSuggestion());
			} 
			if(SysUtils.IsNotBlank(urc.getPhoto())){
				String photo = urc.getPhoto();
				// The photo field is read as a bracketed comma list: the first and last characters
				// are stripped, then a split with limit -1 keeps empty parts, e.g. "[a,b]" gives
				// {"a","b"}. "[]" fails both tests and leaves images null.
				if(!photo.equals("[]") || photo.length() > 3){
					photo = photo.substring(1, photo.length()- 1);
					images = photo.split(",", -1);
				}
			}
		} 
		
		//健康档案
		if(obj.getClass().equals(UserHealthRecords.class)){
			UserHealthRecords uhr = (UserHealthRecords) obj;
			TextView tv_jk_content = (TextView) view.findViewById(R.id.tv_jk_content);
			tv_title.setText(uhr.getCreateDate().subSequence(0, 10));
			if(SysUtils.IsNotBlank(uhr.getContent())) {
				tv_jk_content.setVisibility(View.VISIBLE);
				tv_jk_content.setText(uhr.getContent());
			} 
			
			if(SysUtils.IsNotBlank(uhr.getPhoto())){
				String photo = uhr.getPhoto();
				if(!photo.equals("[]") || photo.length() > 3){
					photo = photo.substring(1, photo.length()- 1);
					images = photo.split(",", -1);
				}
			}
		}
		
		// A final copy so the click listener below can capture the URL array.
		final String[] imgHttpUrl = images;
		
		NoScrollGridView images_browser = (NoScrollGridView) view.findViewById(R.id.images_browser);
		// With no photos, both the grid and its wrapper are hidden, so the row takes no space for
		// images.
		if(imgHttpUrl != null){
			images_browser.setAdapter(new ImageAdapter(this, imgHttpUrl));
			images_browser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The viewer gets the tapped position and the whole URL array, so it can page
					// through all of this row's images.
					Intent intent = new Intent(BrowseMedicalRecordsActivity.this, ViewPagerImageActivity.class);
					intent.putExtra("INDEX", position);
					intent.putExtra("IMAGES_URLS", imgHttpUrl);
					BrowseMedicalRecordsActivity.this.startActivity(intent);
				}
			});
		} else {
			LinearLayout images_browser_view = (LinearLayout) view.findViewById(R.id.images_browser_view);
			images_browser_view.setVisibility(View.GONE);
			images_browser.setVisibility(View.GONE);
		}
		
		
		
		item_container.addView(view);
	}
	
	
	final int mGVHeight = 180;
	
	/**
	 * Opens the doctor profile when the friend's userType is "1" and the patient profile
	 * otherwise; a user not in the local friend table has neither (both read that row). Both use
	 * request code 1001, which brings onActivityResult into play on return.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		// A single Intent field reused across clicks; each click replaces it.
		Intent intent;
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.browse_records_line:  
				UserFriendDao userFriendDao=new UserFriendDao(BrowseMedicalRecordsActivity.this);
		        UserFriend uf=userFriendDao.getUserFriendById(id);
		        if(uf == null){
		        	break;
		        }
		        if(uf.getUserType().equals("1")){
		        	  intent=new Intent(BrowseMedicalRecordsActivity.this,PersonalDataDocActivity.class).putExtra("id",id);
				      startActivityForResult(intent,1001);
		        }else{
		        	  intent=new Intent(BrowseMedicalRecordsActivity.this,PersonalDataPatActivity.class).putExtra("id", id);
		              startActivityForResult(intent,1001);
		        }
			default:
				break;
			}
		}

		
	};
	
	public void goPersonalDataActivity(){
		
	}
	
	/**
	 * Parses the current user's getUserIds as a JSON array of objects, each with a "members"
	 * array. For every member it looks up the same friend row by id, not by the member. userType
	 * "1" posts the doctor-info request, and "0" shows province, city and district. So the title
	 * is set once per member, and nothing happens with no members.
	 */
	public  void LoadAllData() {
		GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
		User user=mGarlaliaApp.getCurrentUser();
    	JSONArray jay = null;
    	// A string that is not valid JSON leaves jay null, and the loop is skipped.
    	try {
			jay = new JSONArray(user.getUserIds());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	if(jay!=null){
    		for (int i = 0; i < jay.length(); i++) {
    			 try {
		        	JSONArray members = jay.getJSONObject(i).getJSONArray("members");
		        	for (int j = 0; j < members.length(); j++) {
		        		 UserFriendDao userFriendDao=new UserFriendDao(BrowseMedicalRecordsActivity.this);
					     UserFriend uf=userFriendDao.getUserFriendById(id);
					     if(uf.getUserType().equals("1")){
					    	 loadDoctorData();
					     }else if(uf.getUserType().equals("0")){
					    	 BrowseMedicalRecordsActivity.this.browse_title.setText(uf.getProvince()+" "+uf.getCity()+" "+uf.getDistrict());
					     }
		        	}
		        } catch (Exception e) {
		          e.printStackTrace();
		        }
    		}
    	}
    }
	
	/**
	 * Any return from the activities started with code 1001, whatever the result, switches to the
	 * visit tab. The performClick already requests page 1, and the next line sends a second
	 * request for page 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		spb_radio_bl_fork.performClick();
		loadMedicalData(1);
	}	
}
