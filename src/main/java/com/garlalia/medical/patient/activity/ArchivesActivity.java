/*
 * Shows one person's medical records in a pull-to-refresh list, with a header of avatar, name and
 * academic title. The records id, doctor id and display data come from the launching intent's
 * extras. loadMedicalData posts a page request. Its callback, jkCallBack, stores the paging
 * numbers and turns each record into a prebuilt view in listViews, clearing them first when the
 * refresh flag is set. A pull-down sets the flag and asks for page 1. A pull-up clears it and asks
 * for nextPageNo, unless the last page is already shown. A separate doctor-info request fills in
 * the title.
 */
package com.garlalia.medical.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.bean.UserFriend;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.MyGridView;
import com.garlalia.medical.patient.utils.SysUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 医生病历档案
 */
public class ArchivesActivity extends BaseActivity {
	private ImageView archives_image_face;
	private TextView archives_realName;
	private TextView archives_usertitle;
	String doctorId, recordsId,userId;
	String id;
	String url;
	String doctorName;
	private LayoutInflater mLayoutInflater;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Set just before each records request; true makes the reply replace listViews, false makes it
	 * append.
	 */
	private boolean refresh = true;
	/**
	 * Holds one prebuilt row view per record, and the adapter returns these views directly. The
	 * reply to a pull-down replaces it with page 1; a pull-up appends the next page to it.
	 */
	private List<View> listViews = new ArrayList<View>();
	private MyAdapter mAdapter;
	/**
	 * Paging state taken from the last successful records reply; the pull-up handler compares
	 * pageNo with pageCount to decide whether more pages exist.
	 */
	private int nextPageNo = 2;
	private int pageCount = 0;
	private int pageNo = 0;
	private ListView  archives_list_view;

	private UserRecords userRecord = null;
	private UserFriend userFriend = null;

	@Override
	public int getLayoutId() {
		return R.layout.archives;
	}

	@Override 
	public void initControl() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.archives_list_view);
		// 本页添加刷新控件
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Both pull directions share this listener: down reloads from page 1, up loads the next
		// page.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refresh = true;
						loadMedicalData(1);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 控制上拉提示条显示问题
						if (listViews.size() < 10
								|| (pageCount == pageNo)) {
							// Fewer than 10 loaded rows, or pageNo equal to pageCount (for example
							// page 3 of 3), counts as the last page, so no request is sent.
							Toast.makeText(ArchivesActivity.this, "已是最后一页", Toast.LENGTH_SHORT)
									.show();
							// No request will call onRefreshComplete in this case, so it is posted
							// to run after this listener returns, and the pull indicator is reset.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									mPullRefreshListView.onRefreshComplete();
								}
							});
						} else {

							// The flag is cleared before the request so the reply appends rather
							// than replaces.
							refresh = false;
							loadMedicalData(nextPageNo);
						}
					}
				});

		// 在listview头添加一个隐藏的headerview（用于下拉刷新的tips）
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		// The header view sits above all record rows in the underlying ListView.
		actualListView.addHeaderView(LayoutInflater.from(this).inflate(
				R.layout.down_refresh_headinfo, null));
		
		archives_image_face = (ImageView) findViewById(R.id.archives_image_face);
		archives_realName = (TextView) findViewById(R.id.archives_realName);
		archives_usertitle = (TextView) findViewById(R.id.archives_usertitle);
		
		Bundle extras =getIntent().getExtras();
		// The intent must carry extras holding these ids; recordsId selects the records, and
		// doctorId drives the title request.
		doctorId = SysUtils.subStr(extras.getString("doctorId"));//获取医生id
		recordsId = SysUtils.subStr(extras.getString("recordsId"));//获取病历id
		userId = SysUtils.subStr(extras.getString("userId"));//获取用户id
		doctorName = extras.getString("doctorName");
		url = extras.getString("url");
		// With no avatar URL the header image is picked from the doctor's name instead.
		if(url != null && !url.equals("")){

				BitmapHelper.setAsyncBitmap(
					ArchivesActivity.this,archives_image_face,url);
		}else{

			SysUtils.setImageByLastName(doctorName, archives_image_face);
		}
		archives_realName.setText(doctorName);
		
		registerForContextMenu(actualListView);
		mAdapter = new MyAdapter(this);
		actualListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		// Page 1 and the doctor's title are requested independently, and each reply updates its
		// own part of the screen.
		loadMedicalData(1);
		loadDoctorData();
		
	}
	//请求病历数据
	private void loadMedicalData(int page){
		GarlaliaApp mGarlaliaApp = getGarlaliaApplication();
		mGarlaliaApp.getCurrentUser();
		
		// pageNo is sent as an Integer, while the id is sent as a String.
		HashMap map = new HashMap();
		
		map.put("pageNo", page);
		map.put("recordsId", recordsId);
		// 执行网络请求
		NetAccess.post("getUserRecordsById.action", map, jkCallBack);
	}
	
	//请求针对某患者医生信息
	private void loadDoctorData(){
		 HashMap<String, String> map =new HashMap<String, String>();	
		 
		 
		 // The doctor's id is sent under the key "userId".
		 map.put("userId", doctorId);
		// 执行网络请求
			NetAccess.post("getDoctorInfoById.action", map, doctorCallBack);
	}
	private NetAccess.NetCallBack<Map> doctorCallBack = new NetAccess.NetCallBack<Map>() {

		// Shows the trimmed academicDegree as the header title; on failure the title stays as the
		// layout left it.
		@Override
		public void onSuccess(Map map) {
			// 处理获取的数据  
			archives_usertitle.setText(map.get("academicDegree").toString().trim());
		}

		@Override
		public void onFailure(HttpException error, String msg) {
		}
		
	};
	// 获取某人病历
	private NetAccess.NetCallBack<Map> jkCallBack = new NetAccess.NetCallBack<Map>() {

		@Override
		public void onSuccess(Map map) {
			// 处理获取的数据
			mPullRefreshListView.onRefreshComplete();
			// Paging fields arrive as values whose trimmed text is parsed as integers.
			nextPageNo = Integer.parseInt(map.get("nextPageNo").toString()
					.trim());
			pageCount = Integer.parseInt(map.get("pageCount").toString().trim());
			pageNo = Integer.parseInt(map.get("pageNo").toString().trim());
			ArrayList<HashMap> mlist = (ArrayList<HashMap>) map.get("List");
			// A pull-down reply clears the old rows first, so page 1 replaces the list; a pull-up
			// reply keeps them and appends.
			if (refresh) {
				listViews.clear();
			}

			// 遍历数据
			for (HashMap m : mlist) {
				// Only the five fields used by createSelfRecordView are copied from each record.
				Map mp = new HashMap();
				
					mp.put("createDate", m.get("createDate"));
					mp.put("report", m.get("report"));
					mp.put("diagnosis", m.get("diagnosis"));
					mp.put("suggestion", m.get("suggestion"));
					mp.put("photo", m.get("photo"));
			
					// Each record's row is built now rather than in getView, so the adapter just
					// hands back these views.
					listViews.add(createSelfRecordView(mp));
			}
			mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			mPullRefreshListView.onRefreshComplete();
		}
	};

	
	/**
	 * 我的病历
	 */
	public final class ViewHolder {
		public int position;
		public TextView time ;

		public MyGridView photo;
		public TextView report,diagnosis, suggestion;
		private TextView archives_list_text_report_text,
				         archives_list_text_diagnosis_text,
				         archives_list_text_suggestion_text;
		public String url;
		public String[] images = null;
		
	}

	/**
	 * 根据一条病历数据创建条目视图
	 * @param m
	 *            病历数据
	 * @return 绘制好的条目
	 */
	private View createSelfRecordView(Map m) {
		// Inflates one record row, fills the date and the three text sections, and, when photos
		// are present, binds them to a three-column grid whose taps open a full-screen viewer.
		View convertView = LayoutInflater.from(this).inflate(R.layout.archives_list, null);
		TextView time = (TextView)convertView.findViewById(R.id.archives_list_text_time);
		// Shows only the first 10 characters of createDate, its date part when the value is a
		// timestamp.
		time .setText(m.get("createDate").toString().substring(0,10));
		
		TextView report = (TextView) convertView.findViewById(R.id.archives_list_text_report);
		TextView archives_list_text_report_text = (TextView) convertView.findViewById(R.id.archives_list_text_report_text);
		// A section whose text is exactly "" is hidden together with its label; report, diagnosis
		// and suggestion each follow this rule.
		if(!m.get("report").equals("")){
			report.setText(m.get("report").toString());
		}else{
			archives_list_text_report_text.setVisibility(View.GONE);	
			report.setVisibility(View.GONE);	
		}
	
		
		TextView diagnosis = (TextView) convertView.findViewById(R.id.archives_list_text_diagnosis);
		TextView archives_list_text_diagnosis_text = (TextView) convertView.findViewById(R.id.archives_list_text_diagnosis_text);
		
		if(!m.get("diagnosis").equals("")){
			diagnosis.setText(m.get("diagnosis").toString());
		}else{
			archives_list_text_diagnosis_text.setVisibility(View.GONE);	
			diagnosis.setVisibility(View.GONE);	
		}

		
		
		TextView suggestion = (TextView) convertView.findViewById(R.id.archives_list_text_suggestion);

		TextView archives_list_text_suggestion_text = (TextView) convertView.findViewById(R.id.archives_list_text_suggestion_text);
		if(!m.get("suggestion").equals("")){
			suggestion.setText(m.get("suggestion").toString());
		}else{
			archives_list_text_suggestion_text.setVisibility(View.GONE);	
			suggestion.setVisibility(View.GONE);
		}
		
		
		MyGridView photo = (MyGridView)convertView.findViewById(R.id.archives_list_noScrollgridview);
		GridViewAdapter gridViewAdapter = new GridViewAdapter(this);
		// Photos are shown only when the value is an ArrayList of URLs; any other value leaves the
		// grid without an adapter.
		if(m.get("photo") instanceof ArrayList) {

			gridViewAdapter.photo = (ArrayList<String>)m.get("photo");
			
			photo.setNumColumns(3);
			photo.setGravity(Gravity.CENTER);
			photo.setHorizontalSpacing(1);
			photo.setAdapter(gridViewAdapter);
			
			photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {


					// Copies the photo URLs into an array for the viewer, which receives the
					// tapped position as INDEX.
					String [] urs=new String[gridViewAdapter.photo.size()];
					for (int i=0;i<gridViewAdapter.photo.size();i++){    
						urs[i]=gridViewAdapter.photo.get(i);   
					}
					Intent intent = new Intent(ArchivesActivity.this, ViewPagerImageActivity.class);
					intent.putExtra("INDEX", position);
					intent.putExtra("IMAGES_URLS", urs);
					startActivity(intent);

					}
					
				
			});
		}
		return convertView;
	}

	/**
	 * Adapter 医生的病历档案
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count equals the number of prebuilt row views, so the list changes only when
			// jkCallBack rebuilds or extends listViews.
			return listViews.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored; each position always gets its own prebuilt view.
			return listViews.get(position);
		}
	}
	
	/**
	 * 图片Adapter
	 */
	public class GridViewAdapter extends BaseAdapter {
	 	
		/**
		 * Replaced by createSelfRecordView with the record's photo list; it starts empty, so the
		 * count is 0 until then.
		 */
		public ArrayList<String> photo = new ArrayList<String>();
		private Context xContext;
	 	  
		public GridViewAdapter(Context c) {
	    	xContext = c;
	    }
	 	
		public int getCount() {
			return this.photo.size();
		}
	 
		public Object getItem(int position) {
			return null;
		}
	 
		public long getItemId(int position) {
			return 0;
		}
	 	
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageview;
			if (convertView == null) {
				imageview = new ImageView(xContext);
				// Each thumbnail is a fixed 200 by 200 pixel cell; recycled cells are reused
				// without resizing.
				imageview.setLayoutParams(new AbsListView.LayoutParams(200, 200));
				imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageview.setPadding(1, 1, 1, 1); 
			} else {
				imageview = (ImageView) convertView;
			}
			String url = photo.get(position);

			// A null or empty URL starts no image load for this cell.
			if(url != null && !url.equals("")){

				BitmapHelper.setAsyncBitmap(
						ArchivesActivity.this,
						imageview,url);
			}
			return imageview;
		} 
	} 

	/**
	 * 返回事件
	 * 
	 * @param view
	 */
	public void archives_go_myself(View view) {

		// Takes a View parameter, the signature a layout onClick attribute needs, and closes the
		// screen.
		this.finish();

	}

}
