/*
 * Shows one patient's record page for a doctor. It reads a UserRecords from the USER_RECORD extra
 * and fills a header with the name, avatar, sex icon, age and the doctor's academic degree. It
 * then sets up two tabs, each holding a pull-to-refresh list. Three requests go out at the end of
 * setup. The case-record and health-record callbacks read paging fields from the response map and
 * build one inflated row view per record into a list. The adapters hand those views back as they
 * are, and the shared refresh flag decides whether a response replaces or extends a tab's rows.
 * Photo grids open ViewPagerImageActivity, and returning from NewRecordsActivity reloads the case
 * records.
 */
package com.garlalia.medical.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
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
import com.tellabex.utils.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Rows are never recycled: each tab's list holds one view per record, built once in its callback
 * and kept until it is cleared or the screen closes.
 */
public class BrowseMedicalRecordsOverwriteActivity extends BaseActivity {
	private MyAdapter mAdapter;
	private LayoutInflater mLayoutInflater;
	private EditText tmpTabHead;
	private PullToRefreshListView mPullRefreshListView;
	private ImageView browse_recordso_face;
	private TextView browseo_real_name;
	private TextView  browseo_title;

	private LinearLayout archives_linearLayout2;
	private ImageView   browse_records_overwrite_go;
	private TextView    browse_records_overwrite_archives;
	private ImageView   browrecordso_seximg;
	private TextView    browrecordso_age;

	private LinearLayout browse_recordso_line;
	private LinearLayout browse_records_overwrite_add_no;
	private LinearLayout browse_records_overwrite_add_no_permission;

	private LinearLayout browse_medical_records_bj_and_jk;
	private TabHost mTabHost;
	private TabWidget tabWidget;
	private RelativeLayout tab1_conten_browse_records_overwrite;
	private RelativeLayout tab2_conten_browse_records_overwrite;
	private ListView archives_list_view;

	private PullToRefreshListView mPullRefreshListViewO;
	private MyAdapterOverwrite  mAdapterO;

	private ScrollView browse_records_scrollview;

	/**
	 * Request ids taken from USER_RECORD in initControl; userId and doctorId pass through
	 * SysUtils.subStr first, while recordsId is sent unchanged.
	 */
	String doctorId;
	String recordsId;
	String userId;

	/**
	 * True makes the next successful list response clear that tab's rows before adding; false
	 * appends. It starts true, so the first loads replace.
	 */
	private  boolean refresh = true;
	/**
	 * Prebuilt case-record row views in response order; MyAdapter returns these directly, so any
	 * change needs notifyDataSetChanged afterwards.
	 */
	private List<View> listViews = new ArrayList<View>();
	/**
	 * Prebuilt health-record row views, served the same way by MyAdapterOverwrite.
	 */
	private List<View> listViewO = new ArrayList<View>();

	/**
	 * The refresh flag is shared by both tabs, and each pull handler sets it before it loads. Each
	 * tab keeps its own paging state from its own responses: the case tab in nextPageNo, pageCount
	 * and pageNo, the health-record tab in the fields ending in O.
	 */
	private int nextPageNo =2;
	private int pageCount = 0;
	private int pageNo = 0;
	private int nextPageNoO = 2;
	private int pageCountO = 0;
	private int pageNoO = 0;
	/**
	 * Set from the intent extra; if it stays null the activity finishes. It is also handed on to
	 * NewRecordsActivity.
	 */
	private UserRecords userRecord = null;
	private UserFriend userFriend  = null;

	/**
	 * Handles getUserRecordsById.action responses. The map must hold nextPageNo, pageCount and
	 * pageNo whose toString parses as an int, plus an ArrayList of HashMap rows under "List". A
	 * missing key throws NullPointerException and a non-numeric value throws
	 * NumberFormatException.
	 */
	private NetAccess.NetCallBack<Map> blCallBack = new NetAccess.NetCallBack<Map>() {
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Map map) {
			// Ends the pull indicator before any parsing, so it stops even if a later line throws;
			// the second call after the rows are added is then harmless.
			mPullRefreshListView.onRefreshComplete();
			nextPageNo = Integer.parseInt(map.get("nextPageNo")
					.toString().trim());
			pageCount = Integer.parseInt(map.get("pageCount")
					.toString().trim());
			pageNo = Integer.parseInt(map.get("pageNo")
					.toString().trim());
			ArrayList<HashMap> mlist = (ArrayList<HashMap>) map.get("List");

			// Example: a pull-down loads page 1 with refresh true, so the old rows are dropped. A
			// pull-up then loads page 2 with refresh false, so 10 rows grow to 20.
			if (refresh)
				listViews.clear();

            HashMap m;
            for (Iterator it = mlist.iterator();it.hasNext();){
                m = (HashMap)it.next();
                // Only these five fields reach createSelfRecordView, which needs createDate to
                // have at least 10 characters and report, diagnosis and suggestion to be non-null.
                Map mp = new HashMap();
                mp.put("createDate", m.get("createDate"));
                mp.put("report", m.get("report"));
                mp.put("diagnosis", m.get("diagnosis"));
                mp.put("suggestion", m.get("suggestion"));
                mp.put("photo", m.get("photo"));
                listViews.add(createSelfRecordView(mp));
            }
			// The ListView re-reads getCount and getView only after this notification, since
			// listViews was changed behind the adapter.
			mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
		@Override
		public void onFailure(HttpException error, String msg) {
			// A failed case-record request ends the refresh, and swaps a case list with no rows
			// yet for the empty-state view.
			mPullRefreshListView.onRefreshComplete();
			if (listViews.isEmpty()) {
				mPullRefreshListView.setVisibility(View.GONE);
				browse_records_overwrite_add_no.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Fills the header title from the doctor-info response; a null academicDegree throws
	 * NullPointerException. A failed doctor request hides the health-record list and shows the
	 * no-permission panel instead.
	 */
	private NetAccess.NetCallBack<Map> doctorCallBack = new NetAccess.NetCallBack<Map>() {
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Map map) {
			browseo_title.setText(map.get("academicDegree").toString().trim());
		}
		@Override
		public void onFailure(HttpException error, String msg) {
			mPullRefreshListViewO.setVisibility(View.GONE);
			browse_records_overwrite_add_no_permission.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * Same paging contract as blCallBack, for the health-record tab. A failure only ends the
	 * refresh.
	 */
	private NetAccess.NetCallBack<Map> jkCallBack = new NetAccess.NetCallBack<Map>() {
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Map map) {
			mPullRefreshListViewO.onRefreshComplete();
			nextPageNoO = Integer.parseInt(map.get("nextPageNo")
					.toString().trim());
			pageCountO = Integer.parseInt(map.get("pageCount")
					.toString().trim());
			pageNoO = Integer.parseInt(map.get("pageNo")
					.toString().trim());
			ArrayList<HashMap> mlist = (ArrayList<HashMap>) map.get("List");
			if (refresh)
				listViewO.clear();
			HashMap m;
			for (Iterator it = mlist.iterator();it.hasNext();){
				m = (HashMap)it.next();
				Map mp = new HashMap();
				mp.put("createDate", m.get("createDate"));
				mp.put("content", m.get("content"));
				mp.put("photo", m.get("photo"));
				// Only createDate, content and photo are passed on, and
				// createSelfRecordViewOverwrite needs createDate to have at least 10 characters
				// and content to be non-null.
				listViewO.add(createSelfRecordViewOverwrite(mp));
			}
			mAdapterO.notifyDataSetChanged();
			mPullRefreshListViewO.onRefreshComplete();
		}
		@Override
		public void onFailure(HttpException error, String msg) {
			mPullRefreshListViewO.onRefreshComplete();
		}
	};


	@Override
	public int getLayoutId() {
		return R.layout.browse_records_overwrite;
	}

	@Override
	public void initControl() {

        browse_recordso_line    =(LinearLayout)findViewById(R.id.browse_recordso_line);
        archives_linearLayout2  =(LinearLayout)findViewById(R.id.archives_linearLayout2);
        browse_records_overwrite_go      =(ImageView)findViewById(R.id.browse_records_overwrite_go);
        browse_records_overwrite_archives=(TextView)findViewById(R.id.browse_records_overwrite_archives);
        browrecordso_seximg     =(ImageView)findViewById(R.id.browrecordso_seximg);
        browrecordso_age        =(TextView) findViewById(R.id.browrecordso_age);
        browse_records_overwrite_add_no            =(LinearLayout)findViewById(R.id.browse_records_overwrite_add_no);
        browse_records_overwrite_add_no_permission =(LinearLayout)findViewById(R.id.browse_records_overwrite_add_no_permission);
        // Both empty-state panels start hidden; only the failure callbacks reveal them.
        browse_records_overwrite_add_no.setVisibility(View.GONE);
        browse_records_overwrite_add_no_permission.setVisibility(View.GONE);
        browse_medical_records_bj_and_jk =(LinearLayout)findViewById(R.id.browse_medical_records_bj_and_jk);

		browse_records_overwrite_archives.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens the record editor with the same UserRecords. The 1001 request code is not
                // checked on return: onActivityResult reloads for any code.
                Intent intent = new Intent(BrowseMedicalRecordsOverwriteActivity.this, NewRecordsActivity.class);
                intent.putExtra("USER_RECORD", userRecord);
                startActivityForResult(intent, 1001);
            }
        });

		browse_records_overwrite_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

		// The intent or its extras may be missing, and then userRecord stays null.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bound = intent.getExtras();
			if (bound != null) {
				userRecord = (UserRecords) bound.getSerializable("USER_RECORD");
			}
		}
		// finish() does not end this method, so the else branch is what keeps the rest of setup
		// from running with a null record.
		if(userRecord ==null){
			Toast.makeText(this, "用户信息获取失败", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			tab1_conten_browse_records_overwrite   = (RelativeLayout) findViewById(R.id.tab1_conten_browse_records_overwrite);
			tab2_conten_browse_records_overwrite   = (RelativeLayout) findViewById(R.id.tab2_conten_browse_records_overwrite);

			recordsId	= userRecord.getRecordsId();
			userId		= userRecord.getUserId();
			userId      =SysUtils.subStr(userId);
			doctorId	= userRecord.getDoctorId();
			doctorId    =SysUtils.subStr(doctorId);

			mTabHost = (TabHost) findViewById(R.id.tabhost_browse_records_overwrite);
			
			// A TabHost found by id must be set up before addTab, or adding tabs fails.
			mTabHost.setup();
			// Tab 0 shows the case-record list container and tab 1 the health-record container.
			// Both tab ids are used only here.
			mTabHost.addTab(mTabHost.newTabSpec("tab_test1").setIndicator("病历").setContent(R.id.tab1_conten_browse_records_overwrite));
			mTabHost.addTab(mTabHost.newTabSpec("tab_test2").setIndicator("健康档案").setContent(R.id.tab2_conten_browse_records_overwrite));

			// Applies size, typeface, colour and centring to every indicator, and must run after
			// both tabs exist.
			updateTab(mTabHost);

			// Tab 0 is made current and painted with the selected background and colour, and tab 1
			// with the unselected ones, matching what the change listener does later.
			mTabHost.setCurrentTab(0);
			mTabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_1));
			TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
			tv.setTextColor(this.getResources().getColorStateList(android.R.color.darker_gray));
			mTabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_2));
			tv.setTextColor(this.getResources().getColorStateList(R.color.binglixuanzhongse));
			tabWidget = mTabHost.getTabWidget();
			// Repaints every indicator on each switch: the current one gets tab_2 and the selected
			// colour, all others get tab_1 and darker_gray.
			mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {

					for(int i = 0; i < tabWidget.getChildCount();i++){
						View tabView = tabWidget.getChildAt(i);
						TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
						if(mTabHost.getCurrentTab() == i){
							tabView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_2));
							tv.setTextColor(getResources().getColorStateList(R.color.binglixuanzhongse));
						}
						else{
							tabView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_1));
							tv.setTextColor(getResources().getColorStateList(android.R.color.darker_gray));
						}
					}
				}
			});
			
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.browse_records_overwrite_list_view);
			
			// BOTH enables pull-down to reload page 1 and pull-up to fetch the next page.
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			
			mPullRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView arg0, int arg1) {
				}
				
				public void onScroll(AbsListView view, int first, int vCount, int tCount) {
				}
			});
			
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Pull-down always restarts at page 1 and replaces the rows.
					refresh = true;
					loadMedicalData(1);
				}
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// More rows load only when at least 10 rows are held and the page last loaded
					// is not the last one (pageNo differs from pageCount).
					if (listViews.size() >= 10
							&& pageCount != pageNo) {
						// Example: page 1 of 3 returned 10 rows with pageNo 1 and pageCount 3, so
						// a pull-up requests nextPageNo (2, from the response) and appends.
						refresh = false;
						loadMedicalData(nextPageNo);
					} else {
						// Reached with fewer than 10 rows (say 7 on the only page) or once pageNo
						// equals pageCount.
						Toast.makeText(BrowseMedicalRecordsOverwriteActivity.this,
								"已是最后一页", Toast.LENGTH_SHORT).show();

						// Posting to the current thread's looper runs onRefreshComplete after this
						// pull callback has returned.
						new Handler().post(new Runnable() {
							public void run() {
								mPullRefreshListView.onRefreshComplete();
							}
						});

					}
				}
			});

			// The inner ListView is what takes the adapter and context-menu registration; the
			// PullToRefreshListView wraps it.
			ListView actualListView = mPullRefreshListView.getRefreshableView();
			browse_recordso_face =(ImageView)findViewById(R.id.browse_recordso_face);
			browseo_real_name =(TextView)findViewById(R.id.browseo_real_name);
			browseo_title  =(TextView)findViewById(R.id.browseo_title);


			// "1" and "2" pick the two sex icons; any other value leaves the icon unset, and a
			// null sex throws NullPointerException.
			if (userRecord.getSex().equals("1")) {
				browrecordso_seximg.setBackgroundResource(R.drawable.sex_men);
			} else if (userRecord.getSex().equals("2")) {
				browrecordso_seximg.setBackgroundResource(R.drawable.sex_women);
			}
			// The age label is set only for a non-empty age; a null age throws
			// NullPointerException.
			if(!userRecord.getAge().isEmpty())
				browrecordso_age.setText(String.format("%s 岁", userRecord.getAge()));

			// A non-empty head URL is loaded asynchronously; otherwise SysUtils.setImageByLastName
			// builds the avatar from the user name.
			if(userRecord.getHead()!=null&& !userRecord.getHead().equals("")){
				BitmapHelper.setAsyncBitmap(this, browse_recordso_face, userRecord.getHead());
			}else{
				SysUtils.setImageByLastName(userRecord.getUserName().toString().trim() , browse_recordso_face);
			}

			browseo_real_name.setText(userRecord.getUserName().toString().trim());

			registerForContextMenu(actualListView);
			
			// Both adapters are created before any request is sent, because the callbacks call
			// notifyDataSetChanged on them.
			mAdapter = new MyAdapter(this);
			actualListView.setAdapter(mAdapter);
			
		    //健康档案
			mPullRefreshListViewO = (PullToRefreshListView) findViewById(R.id.browse_records_overwrite_jk_list_view);

			mPullRefreshListViewO.setMode(PullToRefreshBase.Mode.BOTH);
			

			mPullRefreshListViewO.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					refresh = true;
					loadrecordingData(1);
				}
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Same paging rule as the case-record tab, on this tab's own rows and paging.
					if (listViewO.size() >= 10
							&& pageCountO != pageNoO) {
						refresh = false;
						loadrecordingData(nextPageNoO);
					} else {
						Toast.makeText(BrowseMedicalRecordsOverwriteActivity.this,
								"已是最后一页", Toast.LENGTH_SHORT).show();

						new Handler().post(new Runnable() {
							public void run() {
								mPullRefreshListViewO.onRefreshComplete();
							}
						});

					}
				}
			});

			ListView actualListViewOverwrite = mPullRefreshListViewO.getRefreshableView();

			registerForContextMenu(actualListViewOverwrite);
			mAdapterO = new MyAdapterOverwrite(this);
			actualListViewOverwrite.setAdapter(mAdapterO);
			mAdapter.notifyDataSetChanged();
			mAdapterO.notifyDataSetChanged();
			// The three requests run independently and may return in any order; both list loads
			// start with refresh true, so each replaces its own tab's rows.
			loadDoctorData();
			loadMedicalData(1);
			loadrecordingData(1);
		}
	}
	
	/**
	 * Styles every indicator title with size 16, the SERIF typeface and the selected or unselected
	 * colours. The title's layout params are cast to RelativeLayout.LayoutParams, so the indicator
	 * layout must place the title in a RelativeLayout.
	 */
	private void updateTab(final TabHost tabHost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View view = tabHost.getTabWidget().getChildAt(i);
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			tv.setTextSize(16); 
			tv.setTypeface(Typeface.SERIF, 6); 
			if(tabHost.getCurrentTab() == i){
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_2));
				tv.setTextColor(getResources().getColorStateList(R.color.binglixuanzhongse));    
			}
			else{
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_1));
				tv.setTextColor(getResources().getColorStateList(android.R.color.darker_gray));
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
			// A rule value of 0 removes the bottom alignment so the title is only centred in its
			// parent.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		}
	}
	
	/**
	 * Posts the page number and recordsId to getUserRecordsById.action; the reply goes to
	 * blCallBack, which reads refresh to replace or append.
	 */
	private void loadMedicalData(int page) {

		GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
		mGarlaliaApp.getCurrentUser();

		HashMap map = new HashMap();
		map.put("pageNo", page);
		map.put("recordsId",recordsId);
		NetAccess.post("getUserRecordsById.action", map,
				blCallBack);
	}

	/**
	 * Builds one case-record row from the archives_list layout. The date shows the first 10
	 * characters of createDate, and a shorter value throws StringIndexOutOfBoundsException.
	 */
	private View createSelfRecordView(Map m) {
		View convertView = LayoutInflater.from(this).inflate(R.layout.archives_list, null);
		((TextView) convertView
				.findViewById(R.id.archives_list_text_time)).setText(m
				.get("createDate").toString().substring(0, 10));

		TextView report = ((TextView) convertView
				.findViewById(R.id.archives_list_text_report));

		TextView	diagnosis= ((TextView) convertView.findViewById(R.id.archives_list_text_diagnosis));
		TextView	suggestion= ((TextView) convertView.findViewById(R.id.archives_list_text_suggestion));

		TextView archives_list_text_report_text = ((TextView) convertView
				.findViewById(R.id.archives_list_text_report_text));

		// An empty report hides both its label and its value. A null report throws
		// NullPointerException, and a non-string value is shown through toString.
		if (!m.get("report").equals("")){
			report.setText(m.get("report").toString());

		}else{
			archives_list_text_report_text.setVisibility(View.GONE);
			report.setVisibility(View.GONE);
		}
		diagnosis= ((TextView) convertView
				.findViewById(R.id.archives_list_text_diagnosis));
		TextView archives_list_text_diagnosis_text = ((TextView) convertView
				.findViewById(R.id.archives_list_text_diagnosis_text));

		// The same empty-or-shown rule applies to diagnosis.
		if (!m.get("diagnosis").equals("")){
			diagnosis.setText(m.get("diagnosis").toString());

		}else{
			archives_list_text_diagnosis_text.setVisibility(View.GONE);
			diagnosis.setVisibility(View.GONE);
		}


		suggestion= ((TextView) convertView
				.findViewById(R.id.archives_list_text_suggestion));

		TextView archives_list_text_suggestion_text = ((TextView) convertView
				.findViewById(R.id.archives_list_text_suggestion_text));

		// The same empty-or-shown rule applies to suggestion.
		if (!m.get("suggestion").equals("")){
			suggestion.setText(m.get("suggestion").toString());

		}else{
			archives_list_text_suggestion_text.setVisibility(View.GONE);
			suggestion.setVisibility(View.GONE);
		}



		// Each row gets its own grid adapter, so its click handler sees only that row's photos.
		final GridViewAdapter gridViewAdapter = new GridViewAdapter(this);

		MyGridView photo;
		photo = (MyGridView) convertView
				.findViewById(R.id.archives_list_noScrollgridview);

		// Only an ArrayList under "photo" fills the grid; any other value leaves the grid with no
		// adapter, so it shows nothing.
		if (m.get("photo") instanceof ArrayList) {
			gridViewAdapter.photo = (ArrayList<String>) m.get("photo");

			photo.setNumColumns(3);
			photo.setGravity(Gravity.CENTER);
			photo.setHorizontalSpacing(1);
			photo.setAdapter(gridViewAdapter);
			photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
										int position, long arg3) {

					// The URLs are copied into a String[] for the IMAGES_URLS extra. Example: with
					// 3 photos, tapping the second sends INDEX 1 and all 3 URLs.
					String[] images = new String[gridViewAdapter.photo
							.size()];
					for (int i = 0; i < gridViewAdapter.photo.size(); i++) {
						images[i] = gridViewAdapter.photo.get(i);
					}
					Intent intent = new Intent(BrowseMedicalRecordsOverwriteActivity.this,
							ViewPagerImageActivity.class);
					intent.putExtra("INDEX", position);
					intent.putExtra("IMAGES_URLS", images);
					startActivity(intent);

				}
			});
		}

		return convertView;
	}




	/**
	 * Sends doctorId under the userId parameter to getDoctorInfoById.action; doctorCallBack
	 * handles the reply.
	 */
	private void loadDoctorData() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userId", doctorId);
		NetAccess.post("getDoctorInfoById.action", map, doctorCallBack);
	}
	private void loadrecordingData(int page) {
		// Without network no request is sent and jkCallBack never runs, so the refresh is ended
		// here, after the pull callback has returned.
		if (Tool.isNetworkAvailable(this)){
			// Any exception thrown while building or posting the request is printed and swallowed,
			// so the activity keeps running, though the pull indicator is not stopped here.
			try{
				HashMap map = new HashMap();
				map.put("pageNo", page);
				map.put("userId", userId);
				NetAccess.post("findUserHealthRecords.action", map,jkCallBack);
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			new Handler().post(new Runnable() {
				public void run() {
					mPullRefreshListViewO.onRefreshComplete();
				}
			});
		}
	}

	/**
	 * Builds one health-record row from the case_history_list layout. It uses the same
	 * 10-character date rule as createSelfRecordView, hides the text when content is empty, and
	 * fills a photo grid the same way.
	 */
	private View createSelfRecordViewOverwrite(Map m) {
		View convertView = LayoutInflater.from(this).inflate(R.layout.case_history_list, null);
		((TextView) convertView
				.findViewById(R.id.case_history_text_time)).setText(m
				.get("createDate").toString().substring(0, 10));
		if(m.get("content").toString().equals("")){
			((TextView) convertView
					.findViewById(R.id.case_history_text_substance)).setVisibility(View.GONE);
		}else{
			((TextView) convertView
					.findViewById(R.id.case_history_text_substance)).setText(m.get("content").toString());
		}

		final GridViewAdapterO gridViewAdapter = new GridViewAdapterO(this);

		MyGridView photo;
		photo = (MyGridView) convertView
				.findViewById(R.id.case_history_noScrollgridview);

		if (m.get("photo") instanceof ArrayList) {
			gridViewAdapter.photo = (ArrayList<String>) m.get("photo");

			photo.setNumColumns(3);
			photo.setGravity(Gravity.CENTER);
			photo.setHorizontalSpacing(1);
			photo.setAdapter(gridViewAdapter);
			photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
										int position, long arg3) {

					String[] images = new String[gridViewAdapter.photo
							.size()];
					for (int i = 0; i < gridViewAdapter.photo.size(); i++) {
						images[i] = gridViewAdapter.photo.get(i);
					}
					Intent intent = new Intent(BrowseMedicalRecordsOverwriteActivity.this,
							ViewPagerImageActivity.class);
					intent.putExtra("INDEX", position);
					intent.putExtra("IMAGES_URLS", images);
					startActivity(intent);

				}
			});
		}

		return convertView;
	}



	/**
	 * Ignores convertView and returns the stored view for each position. getItem always returns
	 * null and getItemId always returns 0.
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
	 * Same as MyAdapter over listViewO, except that getItemId returns the position.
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
	
	public final class ViewHolder {
		public TextView time;
		public TextView report;
		public TextView diagnosis;
		public TextView suggestion;


		private TextView archives_list_text_report_text;
		private TextView archives_list_text_diagnosis_text;
		private TextView archives_list_text_suggestion_text;
		public MyGridView photo;
		public String[] images = null;
		public String url;
		public int position;
	}


	/**
	 * Serves one row's photo URLs as square 200-pixel cells, three per line as set by the caller.
	 * photo must be assigned before the grid gets this adapter.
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

		public View getView(final int position, View convertView,
							ViewGroup parent) {
			ImageView imageview;
			// A recycled cell is reused as is, and only a new cell gets its size, scaling and
			// padding.
			if (convertView == null) {
				imageview = new ImageView(xContext);
				imageview.setLayoutParams(new AbsListView.LayoutParams(200,
						200));
				imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageview.setPadding(1, 1, 1, 1);
			} else {
				imageview = (ImageView) convertView;
			}
			String url = photo.get(position);
			// A null or empty URL skips loading, so nothing new is drawn into the cell.
			if (url != null && !url.equals("")) {
				BitmapHelper.setAsyncBitmap(BrowseMedicalRecordsOverwriteActivity.this, imageview, url);
			}

			return imageview;
		}
	}

	/**
	 * Same as GridViewAdapter, but each loaded cell first gets a placeholder drawable.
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
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			ImageView imageview;
			if (convertView == null) {
				imageview = new ImageView(xContext);
				imageview.setLayoutParams(new AbsListView.LayoutParams(200,
						200));
				imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageview.setPadding(1, 1, 1, 1);
			} else {
				imageview = (ImageView) convertView;
			}
			String url = photo.get(position);
			if (url != null && !url.equals("")) {
				// The placeholder replaces whatever a recycled cell last showed until the async
				// load draws the new image.
				imageview.setImageDrawable(getResources().getDrawable(R.drawable.the_ash_bottom));
				BitmapHelper.setAsyncBitmap(BrowseMedicalRecordsOverwriteActivity.this, imageview,url);
			}
			return imageview;
		}
	}
	/**
	 * Reloads case records from page 1, replacing the rows, for any request and result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the case-record tab is reloaded, with refresh true so the page-1 response replaces
		// its rows; the health-record tab keeps its rows.
		refresh = true;
		loadMedicalData(1);
	}
}
