/*
 * Shows one patient's records in two pull-to-refresh lists that the user switches between: a
 * personal record list requested by records id and a monitoring record list requested by user id.
 * Each list sits under a header with the patient's photo, name, sex and age, plus the doctor's
 * academic degree. initControl reads the record passed in the intent, wires both lists and their
 * switch controls, then sends the doctor, personal and monitoring requests. Each success callback
 * stores its list's page numbers, builds a complete row view for every returned item, and adds
 * those views to a list that the matching adapter returns as is. The shared refresh flag, set by
 * whichever list was pulled last, decides whether a callback clears its rows before adding them.
 */
package com.garlalia.medical.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.net.NetAccess.NetCallBack;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.MyGridView;
import com.garlalia.medical.patient.utils.SysUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.tellabex.utils.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds every row view once, when its response arrives, instead of binding data in getView, so a
 * row's content is fixed until the next reload of that list.
 */
public class BrowseMedicalRecordActivity extends BaseActivity {

	/**
	 * recordsId keys the personal request; userId and doctorId are stored after SysUtils.subStr
	 * and key the monitoring and doctor requests.
	 */
	String recordsId;
	String userId;
	String doctorId;
	
	private PullToRefreshListView mPullRefreshListView;
	private MyAdapter mAdapter;
	
	/**
	 * Floating switch bar over the personal list; only its scroll listener and no other code
	 * changes its visibility.
	 */
	private LinearLayout browse_medical_records_bj_and_jk;//悬浮的切换栏
	private	LinearLayout archives_linearLayout2;
	private ImageView browse_records_overwrite_go;
	private TextView browse_records_overwrite_archives;
	
	private ImageView browrecordso_seximg;
	private TextView browrecordso_age;
	
	private ImageView browse_recordso_face;//创建档案头像
	private TextView browseo_real_name;//用户名字
	private TextView browseo_title;//等级
	
	
	private TextView browse_medical_records_jkda;//监控档案
	private LinearLayout browse_medical_records_bbl;//切换到个人档案
	private LinearLayout browse_medical_records_jjkda;//监控档案
	/**
	 * Both of these panels start hidden; the doctor request's failure is the only place that shows
	 * the no-permission panel.
	 */
	private LinearLayout browse_records_overwrite_add_no;
	private LinearLayout browse_records_overwrite_add_no_permission;
	
	/**
	 * Filled from the USER_RECORD extra; if it stays null, the activity finishes before any view
	 * is bound or any request is sent.
	 */
	private UserRecords userRecord = null;
	
	/**
	 * Each list keeps its own paging state from its own responses: the personal list in nextPageNo,
	 * pageCount and pageNo, the monitoring list in the fields ending in O.
	 */
	private boolean refresh = true;// 是否刷新
	private int nextPageNo = 2;
	private int pageCount = 0;
	private int pageNo = 0;
	private int nextPageNoO = 2;
	private int pageCountO = 0;
	private int pageNoO = 0;
	
	/**
	 * Holds finished row views, not data; MyAdapter returns them unchanged, so clearing or
	 * appending here is what changes the list.
	 */
	private List<View> listViews= new ArrayList<View>();
	private List<View> listViewO= new ArrayList<View>();

	private PullToRefreshListView mPullRefreshListViewO;
	private MyAdapterOverwrite mAdapterO;
	
	private ImageView browse_recordso_face_jk;//创建档案头像
	private TextView browseo_real_name_jk;//用户名字
	private TextView browseo_title_jk;//等级
	private View browrecordso_seximg_jk;//性别
	private TextView browrecordso_age_jk;//年龄
	private LinearLayout browse_medical_records_bj_and_jk_jk;//悬浮的切换栏
	private TextView browse_medical_records__jk_bl;//切换到个人档案
	private LinearLayout browse_medical_records_jjkda_jk;//监控档案
	private LinearLayout browse_medical_records_bbl_jk;//切换到个人档案

	private int first;

	
	@Override
	public int getLayoutId() {
		return R.layout.browse_medical_records;
	}

	@Override
	public void initControl() {
		Intent intent = getIntent(); 
		if (intent != null) {
		    Bundle bundle = intent.getExtras();
		    if (bundle != null) {
		    	userRecord = (UserRecords) bundle.getSerializable("USER_RECORD");  
		    }
		}
		
		// All setup lives in the else branch, so a missing record leaves only the toast and the
		// finish call.
		if(userRecord == null) {
			Toast.makeText(this, "用户信息获取失败", Toast.LENGTH_SHORT).show();
			this.finish();
		}else {
			recordsId = userRecord.getRecordsId();
			userId = userRecord.getUserId();
			userId = SysUtils.subStr(userId);
			doctorId = userRecord.getDoctorId();
			doctorId = SysUtils.subStr(doctorId);
			
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.browse_records_overwrite_list_view);
			// In both directions, pulling down reloads page 1 and pulling up appends the next
			// page.
			mPullRefreshListView.setMode(Mode.BOTH);//上拉 下拉两边
			mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// refresh is shared with the monitoring list, and whichever success callback
					// arrives next reads it and clears its rows before adding.
					refresh = true;
					//初始化下拉加载数据  全刷 
				   	loadMedicalData(1);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// The next page is requested only while this list holds at least 10 rows and
					// the page last loaded is not the last one. Otherwise the toast is shown
					// and the spinner is stopped without a request.
					if(listViews.size() >= 10 && pageCount != pageNo) {//进入另一页 数据继续加载
		    			// Example: after page 2 of 3, listViews holds 20 rows and pageNo 2 differs
		    			// from pageCount 3, so the request asks for the nextPageNo the last
		    			// response gave; once pageNo equals 3 the toast branch runs instead.
		    			refresh = false;
		    			loadMedicalData(nextPageNo);//在原有基础加载
					}else {
						//已是最后一页 停止刷新
						Toast.makeText(BrowseMedicalRecordActivity.this, "已是最后一页", Toast.LENGTH_SHORT).show();               

		                // Posting moves onRefreshComplete onto the main looper, so it runs after
		                // this pull callback has returned rather than inside it.
		                new Handler().post(new Runnable() {
		                    @Override
		                    public void run() {
		                    	mPullRefreshListView.onRefreshComplete(); //加载完毕 停止加载
		                    }
		                });
					}
				}
				
			});

			// Both headers are added before setAdapter, which older Android versions require of
			// addHeaderView.
			ListView actualListView = mPullRefreshListView.getRefreshableView();
			
			// The scroll listeners below compare the first visible position, which counts these
			// header views, against 1 and 2.
			actualListView.addHeaderView(LayoutInflater.from(this).inflate(
					R.layout.browse_medical_records_headinfo, null));

			actualListView.addHeaderView(LayoutInflater.from(this).inflate(
					R.layout.browse_medical_records_down, null));

			registerForContextMenu(actualListView);

			// The adapter reads listViews, which stays empty until the first personal response
			// arrives.
			mAdapter = new MyAdapter(this);
			actualListView.setAdapter(mAdapter);
			
			//初始化加载个人档案信息  不用自动刷新
			loadMedicalData(1);
			
			mPullRefreshListViewO = (PullToRefreshListView) findViewById(R.id.browse_records_overwrite_jk_list_view);
			// The monitoring list stays hidden until one of the switch controls is tapped.
			mPullRefreshListViewO.setVisibility(View.GONE);
			mPullRefreshListViewO.setMode(Mode.BOTH);
			mPullRefreshListViewO.setOnRefreshListener(new OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Sets the same shared flag the personal list uses, so the next callback of
					// either list replaces its rows.
					refresh = true;
					//初始化下拉加载数据  全刷 
				   	loadrecordingData(1);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// This is the same rule as the personal list, on this list's own rows and paging.
					if(listViewO.size() >= 10 && pageCountO != pageNoO) {//进入另一页 数据继续加载
		    			refresh = false;
		    			loadrecordingData(nextPageNoO);//在原有基础加载
					}else {
						//已是最后一页 停止刷新
						Toast.makeText(BrowseMedicalRecordActivity.this, "已是最后一页", Toast.LENGTH_SHORT).show();               

		                // Deferred for the same reason as in the personal list, so the spinner
		                // stops after this callback returns.
		                new Handler().post(new Runnable() {
		                    @Override
		                    public void run() {
		                    	mPullRefreshListViewO.onRefreshComplete(); //加载完毕 停止加载
		                    }
		                });
					}
				}
				
			});

			// Looked up here because the personal list's scroll listener shows and hides it.
			browse_medical_records_bj_and_jk =(LinearLayout)findViewById(R.id.browse_medical_records_bj_and_jk);
			
			ListView actualListViewOverwrite = mPullRefreshListViewO.getRefreshableView();
			
			actualListViewOverwrite.addHeaderView(LayoutInflater.from(this).inflate(
					R.layout.browse_medical_records_headinfo_jk, null));

			actualListViewOverwrite.addHeaderView(LayoutInflater.from(this).inflate(
					R.layout.browse_medical_records_jk, null));

			registerForContextMenu(actualListViewOverwrite);

			mAdapterO = new MyAdapterOverwrite(this);
			actualListViewOverwrite.setAdapter(mAdapterO);
			archives_linearLayout2 = (LinearLayout) findViewById(R.id.archives_linearLayout2);
			browse_records_overwrite_go =(ImageView) findViewById(R.id.browse_records_overwrite_go);
			browse_records_overwrite_archives = (TextView) findViewById(R.id.browse_records_overwrite_archives);
			
			browrecordso_seximg= (ImageView) findViewById(R.id.browrecordso_seximg);//性别
			 browrecordso_age= (TextView) findViewById(R.id.browrecordso_age);//年龄
			 
			browrecordso_seximg_jk= (ImageView) findViewById(R.id.browrecordso_seximg_jk);//性别
			 browrecordso_age_jk= (TextView) findViewById(R.id.browrecordso_age_jk);//年龄
			 
			
			browse_records_overwrite_add_no= (LinearLayout) findViewById(R.id.browse_records_overwrite_add_no);
			browse_records_overwrite_add_no_permission = (LinearLayout) findViewById(R.id.browse_records_overwrite_add_no_permission);
			
			browse_records_overwrite_add_no.setVisibility(View.GONE);
			browse_records_overwrite_add_no_permission.setVisibility(View.GONE);
			
			browse_records_overwrite_archives.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(BrowseMedicalRecordActivity.this,NewRecordsActivity.class);
					intent.putExtra("USER_RECORD", userRecord);
					// Hands the same record to NewRecordsActivity and starts it for a result with
					// request code 1001.
					startActivityForResult(intent, 1001);
				}
			});
			
			browse_records_overwrite_go.setOnClickListener(new OnClickListener() {
		      @Override
		      public void onClick(View arg0) {
		      	finish();
		      }
			});
			
			
			 //档案里面的布局
		     browse_recordso_face= (ImageView) findViewById(R.id.browse_recordso_face);
		     browseo_real_name = (TextView) findViewById(R.id.browseo_real_name);
		     browseo_title = (TextView) findViewById(R.id.browseo_title);
		     
			// Sex "1" picks the male drawable and "2" the female one; any other value keeps the
			// layout's own background. getSex must not be null, because equals is called on it.
			if(userRecord.getSex().equals("1")){
				browrecordso_seximg.setBackgroundResource(R.drawable.sex_men);
			}else if(userRecord.getSex().equals("2")){
				browrecordso_seximg.setBackgroundResource(R.drawable.sex_women);
	        }
			// An empty age leaves the layout's text in place; otherwise, for example, "30" shows
			// as "30 岁". getAge must not be null.
			if(!userRecord.getAge().isEmpty()){
				browrecordso_age.setText(String.format("%s 岁", userRecord.getAge()));
			}
			
			// A non-empty head URL is loaded asynchronously; without one,
			// SysUtils.setImageByLastName fills the image from the trimmed user name.
			if (userRecord.getHead() != null && !userRecord.getHead().equals("")) {
				BitmapHelper.setAsyncBitmap(this, browse_recordso_face, userRecord.getHead());
			} else {
				SysUtils.setImageByLastName(userRecord.getUserName().toString().trim(), browse_recordso_face);
			}

			browseo_real_name.setText(userRecord.getUserName().toString().trim());
			
			
			
			  //监控档案里面的布局
		     browse_recordso_face_jk= (ImageView) findViewById(R.id.browse_recordso_face_jk);
		     browseo_real_name_jk = (TextView) findViewById(R.id.browseo_real_name_jk);
		     browseo_title_jk = (TextView) findViewById(R.id.browseo_title_jk);
		     
			// The monitoring list has its own header views, so the same patient data is bound a
			// second time here.
			if(userRecord.getSex().equals("1")){
				browrecordso_seximg_jk.setBackgroundResource(R.drawable.sex_men);
			}else if(userRecord.getSex().equals("2")){
				browrecordso_seximg_jk.setBackgroundResource(R.drawable.sex_women);
	        }
			if(!userRecord.getAge().isEmpty()){
				browrecordso_age_jk.setText(String.format("%s 岁", userRecord.getAge()));
			}
			
			if (userRecord.getHead() != null && !userRecord.getHead().equals("")) {
				BitmapHelper.setAsyncBitmap(this, browse_recordso_face_jk, userRecord.getHead());
			} else {
				SysUtils.setImageByLastName(userRecord.getUserName().toString().trim(), browse_recordso_face_jk);
			}

			browseo_real_name_jk.setText(userRecord.getUserName().toString().trim());
			
			 // Both adapters are still empty here; rows appear only when the load callbacks notify
			 // again.
			 mAdapter.notifyDataSetChanged();
			 mAdapterO.notifyDataSetChanged();
			 // The doctor response fills the title view in both headers; the three requests return
			 // in no fixed order, and each callback touches only its own views.
			 loadDoctorData();
			//加载个人档案
			 loadMedicalData(1);
			 
			//初始化加载监控档案信息  不用自动刷新
			 loadrecordingData(1);
			 
			browse_medical_records_jkda = (TextView) findViewById(R.id.browse_medical_records_jkda);
			//个人档案转到监控档案
			browse_medical_records_jkda.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					mPullRefreshListView.setVisibility(View.GONE);
					mPullRefreshListViewO.setVisibility(View.VISIBLE);
					
				}
			});
			
			
			browse_medical_records__jk_bl = (TextView) findViewById(R.id.browse_medical_records_jk_bl);
			
			//监控切换到个人
			
			browse_medical_records__jk_bl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					mPullRefreshListViewO.setVisibility(View.GONE);
					mPullRefreshListView.setVisibility(View.VISIBLE);
					
				}
			});
			
			mPullRefreshListView.setOnScrollListener(new OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
					
				}
				
				@Override
				public void onScroll(AbsListView view, int first, int vCount, int tCount) {
					
					// Example: when the first visible position reaches 2 the bar appears, and at 1
					// it hides again; positions 0 and 3 or more leave it as it was.
					if(first ==2){
						
						browse_medical_records_bj_and_jk.setVisibility(View.VISIBLE);
					}
					if(first ==1){
						
						browse_medical_records_bj_and_jk.setVisibility(View.GONE);
					}
				}
			});
			
			
			browse_medical_records_bj_and_jk_jk = (LinearLayout)findViewById(R.id.browse_medical_records_bj_and_jk_jk);
			
			mPullRefreshListViewO.setOnScrollListener(new OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
					
				}
				
				@Override
				public void onScroll(AbsListView view, int first, int vCount, int tCount) {
					
					// Same rule as the personal list, applied to the monitoring list's own
					// floating bar.
					if(first ==2){
						
						browse_medical_records_bj_and_jk_jk.setVisibility(View.VISIBLE);
					}
					if(first ==1){
						
						browse_medical_records_bj_and_jk_jk.setVisibility(View.GONE);
					}
				}
			});
			
			
			browse_medical_records_bbl = (LinearLayout) findViewById(R.id.browse_medical_records_bbl);
			//监控档案转到个人档案
			browse_medical_records_bbl.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					mPullRefreshListViewO.setVisibility(View.GONE);
					mPullRefreshListView.setVisibility(View.VISIBLE);
					
				}
			});
			
			browse_medical_records_jjkda = (LinearLayout) findViewById(R.id.browse_medical_records_jjkda);
			//个人档案转到监控档案
			browse_medical_records_jjkda.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					mPullRefreshListView.setVisibility(View.GONE);
					mPullRefreshListViewO.setVisibility(View.VISIBLE);
					
				}
			});
			
			//监控往个人
			
			browse_medical_records_bbl_jk = (LinearLayout) findViewById(R.id.browse_medical_records_bbl_jk);
			
			browse_medical_records_bbl_jk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					// Unlike the other switch controls, this one also hides the monitoring list's
					// floating bar before swapping lists.
					browse_medical_records_bj_and_jk_jk.setVisibility(View.GONE);
					mPullRefreshListViewO.setVisibility(View.GONE);
					mPullRefreshListView.setVisibility(View.VISIBLE);
					
					
				}
			});
			
			browse_medical_records_jjkda_jk = (LinearLayout) findViewById(R.id.browse_medical_records_jjkda_jk);
			//监控往自己
			
			browse_medical_records_jjkda_jk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					mPullRefreshListView.setVisibility(View.GONE);
					mPullRefreshListViewO.setVisibility(View.VISIBLE);
					
				}
			});
			
			
			
			
		}
		
	}
	

	
	/**
	 * 加载个人档案数据
	 */
	private void loadMedicalData(int page) {
		
		GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
		mGarlaliaApp.getCurrentUser();
		
		// Sends the page number and recordsId; success and failure both arrive in blCallBack.
		HashMap map = new HashMap();
		map.put("pageNo", page);
		map.put("recordsId", recordsId);
   		NetAccess.post("getUserRecordsById.action", map, blCallBack);
		
	}
	
	/**
	 * Handles every personal-list response, whether from a first load, a pull-down or a pull-up;
	 * refresh decides between replacing rows and appending them.
	 */
	private NetCallBack<Map> blCallBack = new NetCallBack<Map>()
	{
		@Override
		public void onSuccess(Map map)
		{
			mPullRefreshListView.onRefreshComplete();
			
			// The response must carry nextPageNo, pageCount and pageNo as integer text; a missing
			// key throws NullPointerException and non-numeric text throws NumberFormatException.
			nextPageNo = Integer.parseInt(map.get("nextPageNo").toString().trim());
			pageCount =Integer.parseInt( map.get("pageCount").toString().trim());
			pageNo =Integer.parseInt( map.get("pageNo").toString().trim());
			
			// "List" must be a list of maps; a missing key makes the loop below throw.
			ArrayList<HashMap> mlist  = (ArrayList<HashMap>) map.get("List");
	    	/*
			 * 判断是否刷新
			 */
			if(refresh) {
				// With refresh false, this page's rows are appended after those already loaded.
				listViews.clear();
			}
			
			for (HashMap m : mlist) {
				// Copies only the five fields createSelfRecordView reads, each of which it expects
				// to be present.
				Map mp = new HashMap();
				mp.put("createDate", m.get("createDate"));
				mp.put("report", m.get("report"));
				mp.put("diagnosis", m.get("diagnosis"));
				mp.put("suggestion",m.get("suggestion"));
				mp.put("photo",m.get("photo"));
				
				listViews.add(createSelfRecordView(mp));
			}

			// Notifies the adapter so the list picks up the new row views, then ends the refresh
			// again after the rows are in place.
			mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
		
		@Override
		public void onFailure(HttpException error, String msg)
		{
			// On failure the refresh ends; a personal list with no rows yet is hidden entirely.
			mPullRefreshListView.onRefreshComplete();
			if(listViews.isEmpty()) {
				mPullRefreshListView.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Supplies one row's photo grid from its URL list; getItem and getItemId are placeholders, and
	 * the click handler uses only the position.
	 */
	public class GridViewAdapter extends BaseAdapter {
		public ArrayList<String> photo = new ArrayList<String>();

		private Context xContext;
		public GridViewAdapter(Context c) {
			xContext = c;
		}

		public int getCount() {
			return photo.size();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageview;
			//默认加载布局
			if (convertView == null) {
				imageview = new ImageView(xContext);
				// A new cell is a 200 by 200 pixel ImageView; a recycled convertView is reused as
				// is.
				imageview.setLayoutParams(new GridView.LayoutParams(200, 200));
	            imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            imageview.setPadding(1, 1, 1, 1);
			} else {
				imageview = (ImageView) convertView;
			}
			
			String url = photo.get(position);
			// A null or empty URL skips the image load for that cell.
			if(url != null && !url.equals("")) {
				BitmapHelper.setAsyncBitmap(BrowseMedicalRecordActivity.this, imageview, url);
			}
			return imageview;
		}
	}
	
	private View createSelfRecordView(Map m) {
		// createDate must be a string of at least ten characters; only its first ten are shown as
		// the row's time.
		View convertView1 = LayoutInflater.from(this).inflate(
				R.layout.archives_list, null);
		((TextView) convertView1.findViewById(R.id.archives_list_text_time)).setText(m.get("createDate").toString().substring(0, 10));
		
		//判断是否有记录	是填充 不是隐藏这一行
	
		TextView  archives_list_text_report =(TextView)convertView1.findViewById(R.id.archives_list_text_report);
		TextView  archives_list_text_report_text =(TextView)convertView1.findViewById(R.id.archives_list_text_report_text);
		// The report value must be present, because equals is called on it; an empty string hides
		// both the label and the value, and any other text is shown.
		if(!m.get("report").equals("")){
			((TextView) convertView1.findViewById(R.id.archives_list_text_report)).setText(m.get("report").toString());
		}else {
			
			archives_list_text_report_text.setVisibility(View.GONE);
			archives_list_text_report.setVisibility(View.GONE);
		}
		
		TextView  archives_list_text_diagnosis =(TextView)convertView1.findViewById(R.id.archives_list_text_diagnosis);
		TextView  archives_list_text_diagnosis_text =(TextView)convertView1.findViewById(R.id.archives_list_text_diagnosis_text);
		
		// Same rule for diagnosis: an empty value hides both the label and the text.
		if(!m.get("diagnosis").equals("")){
			((TextView) convertView1.findViewById(R.id.archives_list_text_diagnosis)).setText(m.get("diagnosis").toString());
		}else {
			
			archives_list_text_diagnosis_text.setVisibility(View.GONE);
			archives_list_text_diagnosis.setVisibility(View.GONE);
		}
		
		TextView  archives_list_text_suggestion =(TextView)convertView1.findViewById(R.id.archives_list_text_suggestion);
		TextView  archives_list_text_suggestion_text =(TextView)convertView1.findViewById(R.id.archives_list_text_suggestion_text);
		
		// Same rule for suggestion.
		if(!m.get("suggestion").equals("")){
			((TextView) convertView1.findViewById(R.id.archives_list_text_suggestion)).setText(m.get("suggestion").toString());
		}else {
			
			archives_list_text_suggestion_text.setVisibility(View.GONE);
			archives_list_text_suggestion.setVisibility(View.GONE);
		}
		
		
		
		MyGridView photo = (MyGridView) convertView1.findViewById(R.id.archives_list_noScrollgridview);
		// 生成动态数组，加入数据
		 GridViewAdapter gridViewAdapter = new GridViewAdapter(this);
		 // instanceof is false for null or any non-list value, so the grid then gets no adapter
		 // and stays empty.
		 if(m.get("photo") instanceof ArrayList) {
			gridViewAdapter.photo = (ArrayList)m.get("photo"); 
			photo.setNumColumns(3);
			photo.setGravity(Gravity.CENTER);
			photo.setHorizontalSpacing(1);
			photo.setAdapter(gridViewAdapter);
			// 处理 item 中的点击事件
			photo.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Copies the URLs into a String array for the IMAGES_URLS extra; INDEX is the
					// tapped cell, so the viewer opens on that photo.
					String[] images = new String[gridViewAdapter.photo.size()];
					for(int i = 0; i < gridViewAdapter.photo.size(); i++) {
						images[i] =  gridViewAdapter.photo.get(i);
					}
					
					Intent mIntent = new Intent(BrowseMedicalRecordActivity.this,ViewPagerImageActivity.class); 
		   	 		mIntent.putExtra("INDEX", position);
		   	 		mIntent.putExtra("IMAGES_URLS", images);
		   	 		startActivity(mIntent);
				}
			});
			
		}

		return convertView1;
	}
	
	public final class ViewHolder {
		public TextView time;
		public TextView report;
		public TextView diagnosis;
		public TextView suggestion;
		
		private TextView archives_list_text_report_text;
		private TextView archives_list_text_diagnosis_text;
		private TextView archives_list_text_suggestion_text;
		

		public int position;
		public String url;
		public String images[] = null;
		public MyGridView photo;
	}
	/**
	 * Returns the prebuilt view for each position and ignores convertView, so every loaded row
	 * view stays in memory for the life of the list.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return listViews.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return listViews.get(position);
		}

	}
	
	
	
	/**
	 * 加载监控档案数据
	 */
	private void loadrecordingData(int page) {
		boolean isNetworkAvailable = Tool.isNetworkAvailable(BrowseMedicalRecordActivity.this);
		// With no network, no request is made. The page state stays as it was and no callback
		// runs, so the refresh is ended here, after the pull callback has returned.
		if (isNetworkAvailable) {
				try {
					// Sends the page number and userId; success and failure both arrive in
					// jkCallBack.
					HashMap map = new HashMap();
					map.put("pageNo", page);
					map.put("userId", userId);
					NetAccess.post("findUserHealthRecords.action", map, jkCallBack);
				} catch (Exception e) {
					e.printStackTrace();
				}
		} else {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					mPullRefreshListViewO.onRefreshComplete();
				}
			});
		}
	}
	
	/**
	 * Mirrors blCallBack for the monitoring list, using the O page fields and listViewO; on
	 * failure it only ends the refresh and keeps the list visible.
	 */
	private NetCallBack<Map> jkCallBack = new NetCallBack<Map>()
	{
		@Override
		public void onSuccess(Map map)
		{
			mPullRefreshListViewO.onRefreshComplete();
			
			// Needs the same integer-text page fields as the personal response.
			nextPageNoO = Integer.parseInt(map.get("nextPageNo").toString().trim());
			pageCountO =Integer.parseInt( map.get("pageCount").toString().trim());
			pageNoO =Integer.parseInt( map.get("pageNo").toString().trim());
			
			ArrayList<HashMap> mlist  = (ArrayList<HashMap>) map.get("List");
	    	/*
			 * 判断是否刷新
			 */
			if(refresh) {
				listViewO.clear();
			}
			
			for (HashMap m : mlist) {
				// Only createDate, content and photo are kept; createSelfRecordViewOverwrite reads
				// all three.
				Map mp = new HashMap();
				mp.put("createDate", m.get("createDate"));
				mp.put("content", m.get("content"));
				mp.put("photo",m.get("photo"));
				
				listViewO.add(createSelfRecordViewOverwrite(mp));
			}

			mAdapterO.notifyDataSetChanged();
			mPullRefreshListViewO.onRefreshComplete();
		}
		
		@Override
		public void onFailure(HttpException error, String msg)
		{
			mPullRefreshListViewO.onRefreshComplete();
		}
	};
	
	/**
	 * Same as GridViewAdapter, except that each cell shows a placeholder before its image loads.
	 */
	public class GridViewAdapterO extends BaseAdapter {
		public ArrayList<String> photo = new ArrayList<String>();

		private Context xContext;
		public GridViewAdapterO(Context c) {
			xContext = c;
		}

		public int getCount() {
			return photo.size();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageview;
			//默认加载布局
			if (convertView == null) {
				imageview = new ImageView(xContext);
				imageview.setLayoutParams(new GridView.LayoutParams(200, 200));
	            imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            imageview.setPadding(1, 1, 1, 1);
			} else {
				imageview = (ImageView) convertView;
			}
			
			String url = photo.get(position);
			if(url != null && !url.equals("")) {
				// The placeholder replaces whatever a recycled cell last showed while the new
				// image loads.
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.the_ash_bottom));
				BitmapHelper.setAsyncBitmap(BrowseMedicalRecordActivity.this, imageview, url);
			}
			return imageview;
		}
	}
	/**
	 * createDate needs at least ten characters, and content must be present because toString is
	 * called on it; empty content hides the text view.
	 */
	private View createSelfRecordViewOverwrite(Map m) {
		View convertView2 = LayoutInflater.from(this).inflate(
				R.layout.case_history_list, null);
		((TextView) convertView2.findViewById(R.id.case_history_text_time)).setText(m.get("createDate").toString().substring(0, 10));
		
		if(m.get("content").toString().equals("")){
			
			((TextView) convertView2.findViewById(R.id.case_history_text_substance)).setVisibility(View.GONE);
		}
		else {
			
			((TextView) convertView2.findViewById(R.id.case_history_text_substance)).setText(m.get("content").toString());
		}
		MyGridView photo = (MyGridView) convertView2.findViewById(R.id.case_history_noScrollgridview);
		// 生成动态数组，加入数据
		 GridViewAdapterO gridViewAdapter = new GridViewAdapterO(this);
		 // As in the personal rows, a photo value that is not an ArrayList leaves the grid without
		 // an adapter.
		 if(m.get("photo") instanceof ArrayList) {
			gridViewAdapter.photo = (ArrayList)m.get("photo"); 
			photo.setNumColumns(3);
			photo.setGravity(Gravity.CENTER);
			photo.setHorizontalSpacing(1);
			photo.setAdapter(gridViewAdapter);
			// 处理 item 中的点击事件
			photo.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String[] images = new String[gridViewAdapter.photo.size()];
					for(int i = 0; i < gridViewAdapter.photo.size(); i++) {
						images[i] =  gridViewAdapter.photo.get(i);
					}
					
					Intent mIntent = new Intent(BrowseMedicalRecordActivity.this,ViewPagerImageActivity.class); 
		   	 		mIntent.putExtra("INDEX", position);
		   	 		mIntent.putExtra("IMAGES_URLS", images);
		   	 		startActivity(mIntent);
				}
			});
			
		}

		return convertView2;
	}
	
	/**
	 * Same prebuilt-view approach as MyAdapter, except that getItemId returns the position.
	 */
	public class MyAdapterOverwrite extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapterOverwrite(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return listViewO.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
  			return listViewO.get(position);
		}

	}


	/**
	 * Looks up the doctor by the doctorId taken from the record; the answer goes to
	 * doctorCallBack.
	 */
	private void loadDoctorData() {
			 HashMap<String, String> map = new HashMap<String, String>();
			 map.put("userId", doctorId);
			
			NetAccess.post("getDoctorInfoById.action", map, doctorCallBack);
	}
	
	private NetCallBack<Map> doctorCallBack = new NetCallBack<Map>()
	{
		@Override
		public void onSuccess(Map map)
		{
			// academicDegree must be present in the response; the same text goes into both
			// headers.
			browseo_title.setText(map.get("academicDegree").toString().trim());
			browseo_title_jk.setText(map.get("academicDegree").toString().trim());
		}
		
		@Override
		public void onFailure(HttpException error, String msg)
		{
			// On failure the monitoring list is hidden and the no-permission panel is shown; the
			// personal list is left as it is.
			mPullRefreshListViewO.setVisibility(View.GONE);
			browse_records_overwrite_add_no_permission.setVisibility(View.VISIBLE);
		}
	};
}
