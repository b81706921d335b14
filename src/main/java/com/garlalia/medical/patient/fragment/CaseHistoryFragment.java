/*
 * Shows a patient's self records and health archives as two tabs of a TabHost, each a
 * pull-to-refresh list filled page by page from the server. initControl finds the views, styles
 * the tabs, attaches the listeners and adapters, and resolves userId. It then requests page 1 of
 * both lists. Each network callback stores that list's paging numbers and fills its backing list,
 * then notifies the adapter: listViews holds ready-built self-record rows and hData holds archive
 * maps. The shared refresh flag decides whether a self-record reply replaces or extends the rows;
 * pull direction sets it, and so does a RESULT_OK return for request code 1001.
 */
package com.garlalia.medical.patient.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.activity.ArchivesActivity;
import com.garlalia.medical.patient.activity.HealthRecordsActivity;
import com.garlalia.medical.patient.activity.ViewPagerImageActivity;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.MyGridView;
import com.garlalia.medical.patient.utils.SysUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.tellabex.sweetalert.SweetAlertDialog;
import com.tellabex.utils.Tool;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields without an h prefix serve the self-record tab, and h-prefixed fields serve the
 * health-archive tab; the two lists page independently but share the refresh flag.
 */
public class CaseHistoryFragment extends BaseFragment{

	private LayoutInflater mLayoutInflater;
	private PullToRefreshListView mPullRefreshListView;
	private MyAdapter mAdapter;
	/**
	 * Paging state for the self-record list, overwritten by every successful reply; nextPageNo is
	 * the page a pull-up asks for, and pageNo equal to pageCount marks the last page.
	 */
	private int nextPageNo=2;
	private int pageCount=0;
	private int pageNo=0;
	private Context context;
	
	//自我记录
	private List<View> listViews=new ArrayList<View>();
	//健康记录
	private List<Map> hData=new ArrayList<Map>();
	
	private PullToRefreshListView hPullRefreshListView;
	private HealthAdapter hAdapter;
	private LayoutInflater hLayoutInflater;
	//声明健康档案的页数
	private int hnextPageNo=2;
	/**
	 * Archive paging state, filled by jkCallBack the same way; hpageNo equal to hpageCount stops
	 * further pull-ups.
	 */
	private int hpageCount=0;
	private int hpageNo=0;
	private ListView case_history_list_view;
	private ListView case_history_health_records_list_view;
	//自我记录下没有档案的边局的
	private LinearLayout case_history_health_records_no;
	//自我记录下添加档案的边局
	private LinearLayout case_history_health_records_add_no;
	private String userId;
	private TabHost mTabHost;
	private TabWidget tabWidget;
	private BadgeView tabs_record;
	
	private LinearLayout health_records_list;
	private int type=0;
	//下啦刷新的逻辑，下啦为true，上加载为false
	private boolean refresh=true;
	/**
	 * Clicking this link opens HealthRecordsActivity through mOnClickListener.
	 */
	private TextView case_history_archives;
	@Override
	public int getLayoutId() {
		return R.layout.index_tab_fgm_case_history;
	}

	@Override
	public void initControl() {
		
		// Views are looked up through the activity, so the fragment layout must already be
		// attached when initControl runs. Both empty-state layouts start hidden, and only the
		// failure callbacks show them.
		case_history_health_records_no = 
				(LinearLayout)getActivity().findViewById(R.id.case_history_health_records_no);
		case_history_health_records_add_no = 
				(LinearLayout)getActivity().findViewById(R.id.case_history_health_records_add_no);
		case_history_health_records_no.setVisibility(View.GONE);
		case_history_health_records_add_no.setVisibility(View.GONE);
		
		/* 对应TabHost的widget id */
		mTabHost = (TabHost) getActivity().findViewById(R.id.tabhost_case_history);
		/* 初始化TabHost */
		mTabHost.setup();
		/* 新建一个newTabSpec用以装载每个Tab */
		mTabHost.addTab(mTabHost.newTabSpec("tab_test1")
		/* 设定Tab的标签 */
		.setIndicator("自我记录")
		.setContent(R.id.tab1_conten));
		// The archive tab gets index 1, the index the badge and the archive styling below refer
		// to.
		mTabHost.addTab(mTabHost.newTabSpec("tab_test2")
				.setIndicator("健康档案")
				.setContent(R.id.tab2_conten));
		
		// updateTab must run after both tabs exist, because it walks the widget's children and
		// restyles each one.
		updateTab(mTabHost);
		
		mTabHost.setCurrentTab(0);
		
		// Tab 1 gets the unselected background and tab 0 the selected one; the grey set on tab 0's
		// title is replaced two statements later, so tab 0 ends up styled as selected.
		mTabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_1));
		((TextView)mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setTextColor(
				getResources().getColorStateList(android.R.color.darker_gray));
		mTabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_2));
		((TextView)mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setTextColor(
				getResources().getColorStateList(R.color.binglixuanzhongse));
		
		tabWidget=mTabHost.getTabWidget();
		// On every tab change, each tab is restyled: the current tab gets tab_2 and the highlight
		// color, and every other tab gets tab_1 and grey, the same rule updateTab applies.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				for(int i=0;i<tabWidget.getChildCount();i++){
					View tabView=tabWidget.getChildAt(i);
					TextView tv=(TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
        			if(mTabHost.getCurrentTab()==i){
        				tabView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_2));
        				tv.setTextColor(getResources().getColorStateList(R.color.binglixuanzhongse));
        			}else{
        				tabView.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_1));
        				tv.setTextColor(getResources().getColorStateList(android.R.color.darker_gray));
        			}
				}
			}
		});
		//添加健康档案
		case_history_archives = 
				(TextView)getActivity().findViewById(R.id.case_history_archives);
		case_history_archives.setOnClickListener(mOnClickListener);
		
		//自我记录
		mPullRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.case_history_list_view);
		// Set a listener to be invoked when the list should be refreshed.
		//刷新模式
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// A pull-down sets refresh and reloads page 1. Old rows stay visible until zwCallBack
		// clears listViews on success.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh=true;
				loadrecordingData(1);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Paging stops when fewer than PageSize (10) record views are held, which means
				// only one page exists, or when the page last loaded is the last one.
				if(listViews.size()<PageSize||pageCount==pageNo){
					//当显示的数量小于每页数量时，表示没分页
					Toast.makeText(getActivity(), "已是最后一页", Toast.LENGTH_SHORT).show();
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							mPullRefreshListView.onRefreshComplete();	
						}
					});
					return;
				}else{
					// Example: after pages 1 and 2 of 3, listViews holds 20 views and pageNo is 2,
					// so this requests the nextPageNo the server last reported and zwCallBack
					// appends the new rows.
					refresh=false;
					//获取下一页
					loadrecordingData(nextPageNo);
				}
			}
		});
		// The adapter goes on the inner ListView that the pull-to-refresh wrapper hosts, not on
		// the wrapper itself.
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		//内容Adapter
		mAdapter = new MyAdapter(getActivity());
		actualListView.setAdapter(mAdapter);
		////健康档案
		hPullRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.case_history_health_records_list_view);
		// Set a listener to be invoked when the list should be refreshed.
		//刷新模式
		hPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Unlike the self-record tab, a pull-down here empties hData and the list at once, because
		// jkCallBack always appends.
		hPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh=true;
				hData.clear();
				hAdapter.notifyDataSetChanged();
				loadMedicalData(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Same stop rule as the self-record tab: fewer than PageSize rows, or the last
				// page already loaded.
				if(hData.size()<PageSize || hpageCount==hpageNo){
					Toast.makeText(getActivity(), "已是最后一页", Toast.LENGTH_SHORT).show();
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							hPullRefreshListView.onRefreshComplete();	
						}
					});
					return;
				}else{
					refresh=false;
					loadMedicalData(hnextPageNo);
				}
			}

		});
		ListView hactualListView = hPullRefreshListView.getRefreshableView();
		registerForContextMenu(hactualListView);
		
		hAdapter = new HealthAdapter(getActivity());
		
		hactualListView.setAdapter(hAdapter);

		// Both lists are still empty here; rows appear once the callbacks fill them.
		mAdapter.notifyDataSetChanged();
		hAdapter.notifyDataSetChanged();
		
		//查看别人的健康记录的userId
		userId = getActivity().getIntent().getStringExtra("userId");
		if(userId==null){
			//获取全局变量
			GarlaliaApp mGarlaliaApp=(GarlaliaApp) getActivity().getApplication();
			User user=mGarlaliaApp.getCurrentUser();
			userId=user.getUserId();
		}
		// Both first pages are requested together; refresh is still true, so the self-record reply
		// replaces rather than appends.
		loadrecordingData(1);
		loadMedicalData(1);
		tabs=mTabHost.getTabWidget();
		// The badge sits on the archive tab (index 1) and is created after the requests are sent;
		// setRecordCount does nothing until it exists.
		tabs_record=new BadgeView(getActivity(), tabs, 1);
	}
	private TabWidget tabs;
	/**
	 * Sets each tab title's size, typeface and color by whether it is the current tab. It then
	 * re-centres the title: addRule with 0 clears ALIGN_PARENT_BOTTOM. The cast requires each
	 * title's layout params to be RelativeLayout.LayoutParams, or a ClassCastException is thrown.
	 */
	private void updateTab(final TabHost tabHost) {  
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++){
			View view = tabHost.getTabWidget().getChildAt(i);  
		   TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
		   tv.setTextSize(16);
		   tv.setTypeface(Typeface.SERIF,6);
		   if(tabHost.getCurrentTab()==i){
			   	   view.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_2));
			   	   tv.setTextColor(getResources().getColorStateList(R.color.binglixuanzhongse));
			   }else{
			   	   view.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_1));
			       tv.setTextColor(getResources().getColorStateList(android.R.color.darker_gray));
			   } 
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();    
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);    
		}
	}
	
	/**
	 * 显示提示框
	 * @param text 提示内容
	 */
	public void showTips(String text){
		// A new dialog is built on each call and can be dismissed by back or by touching outside
		// it.
		SweetAlertDialog sd=new SweetAlertDialog(getActivity());
		sd.setCancelable(true);
		sd.setCanceledOnTouchOutside(true);
		sd.setTitleText(text);
		sd.show();
	}
	
	/**
	 * The reply must hold nextPageNo, pageCount and pageNo whose string forms parse as ints, plus
	 * a "List" of maps. A missing key throws a NullPointerException and a non-number throws a
	 * NumberFormatException before any row changes.
	 */
	private NetAccess.NetCallBack<Map> zwCallBack=new NetAccess.NetCallBack<Map>(){
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Map map) {
			mPullRefreshListView.onRefreshComplete();
			nextPageNo=Integer.parseInt(map.get("nextPageNo").toString().trim());
			pageCount=Integer.parseInt(map.get("pageCount").toString().trim());
			pageNo=Integer.parseInt(map.get("pageNo").toString().trim());
			ArrayList<HashMap> mlist = (ArrayList<HashMap>) map.get("List");
		    // refresh true replaces the rows (pull-down, first load, or return from 1001); false
		    // appends a further page from a pull-up.
		    if(refresh){
		    	listViews.clear();
		    }
		    for(HashMap m:mlist){
		    	// Only createDate, content and photo are kept, and each row view is built once
		    	// here, not in getView.
		    	Map mp=new HashMap();
		    	mp.put("createDate", m.get("createDate"));
		    	mp.put("content", m.get("content"));
		    	mp.put("photo", m.get("photo"));
		    	listViews.add(createSelfRecordView(mp));
		    }
		    mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// When loading fails, the refresh ends and the add-record prompt is shown and made
			// clickable so it opens HealthRecordsActivity.
			mPullRefreshListView.onRefreshComplete();
			case_history_health_records_add_no.setVisibility(View.VISIBLE);
			case_history_health_records_add_no.setOnClickListener(mOnClickListener);
		}
	};
	
	/**
	 * Both the archive link and the add-record prompt open HealthRecordsActivity; clicks from any
	 * other view do nothing.
	 */
	private View.OnClickListener mOnClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.case_history_archives:
				goHealthRecordsActivity();
				break;
			case R.id.case_history_health_records_add_no:
				goHealthRecordsActivity();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Parses the same paging keys as zwCallBack and appends the six fields each archive row needs.
	 * HealthAdapter.getView calls toString on every one, so a null value throws when that row is
	 * drawn.
	 */
	private NetAccess.NetCallBack<Map> jkCallBack=new NetAccess.NetCallBack<Map>(){
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Map map) {
			hPullRefreshListView.onRefreshComplete();
			hnextPageNo=Integer.parseInt(map.get("nextPageNo").toString().trim());
			hpageCount=Integer.parseInt(map.get("pageCount").toString().trim());
			hpageNo=Integer.parseInt(map.get("pageNo").toString().trim());
		    ArrayList<HashMap> mlist = (ArrayList<HashMap>) map.get("List");
		    // Always appends; a pull-down clears hData first.
		    for(HashMap m:mlist){
		    	Map mp=new HashMap();
		    	mp.put("doctorHead", m.get("doctorHead"));
		    	mp.put("doctorName", m.get("doctorName"));
		    	mp.put("createDate", m.get("createDate"));
		    	mp.put("doctorId", m.get("doctorId"));
		    	mp.put("recordsId", m.get("recordsId"));
		    	mp.put("userId", m.get("userId"));
		    	hData.add(mp);
		    }
		    hAdapter.notifyDataSetChanged();
			hPullRefreshListView.onRefreshComplete();
		}
		@Override
		public void onFailure(HttpException error, String msg) {
			hPullRefreshListView.onRefreshComplete();
			// A failed archive load shows the no-records layout.
			case_history_health_records_no.setVisibility(View.VISIBLE);
		}
	};
	
	
	public final class ViewHolder{
		public TextView time;
		public TextView substance;
		public MyGridView photo;
		public String[] images=null;
		public int position;
	}
	
	/**
	 * getView returns the prebuilt view from listViews and ignores convertView, so every
	 * self-record row stays in memory while it is in the list. getItem returns null, and ids are
	 * positions.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			
		}

		@Override
		public int getCount() {
			return listViews.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return listViews.get(position);
		}
	}
	
	
	/**
	 * Holds one archive row's views plus the ids of the data last bound to it, which the row's
	 * click listener reads when clicked.
	 */
	public final class hViewHolder{
		public ImageView photo;
		public TextView name;
		public TextView time;
		public LinearLayout health_records_list;
		public int position;
		public String doctorName;
		public String doctorId;
		public String recordsId;
		public String userId;
		public String url;
	}
	
	/**
	 * Binds hData maps to recycled health_records_list rows; getItem returns null and every id is
	 * 0.
	 */
	public class HealthAdapter extends BaseAdapter {

		private LayoutInflater hInflater;
		
		public HealthAdapter(Context context) {
			this.hInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return hData.size();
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
			
			// A recycled view brings its holder back through the tag, and only a new view is
			// inflated and has its children looked up.
			final hViewHolder holder = convertView == null ? new hViewHolder() : (hViewHolder)convertView.getTag();
			if (convertView == null) {
				convertView = hInflater.inflate(R.layout.health_records_list, null);
				holder.photo=(ImageView)convertView.findViewById(R.id.health_records_list_imageview);
				holder.name=(TextView)convertView.findViewById(R.id.health_records_list_name);
				holder.time=(TextView)convertView.findViewById(R.id.health_records_list_time);
				holder.health_records_list=
						(LinearLayout)convertView.findViewById(R.id.health_records_list);
				convertView.setTag(holder);
			}
			Map m=hData.get(position);
			// Shows the first ten characters of createDate, such as the yyyy-MM-dd head of a
			// longer timestamp; a shorter value throws StringIndexOutOfBoundsException.
			holder.time.setText(m.get("createDate").toString().substring(0,10));
			holder.name.setText(m.get("doctorName").toString());
			holder.doctorName=m.get("doctorName").toString().trim();
			holder.doctorId=m.get("doctorId").toString().trim();
			holder.recordsId=m.get("recordsId").toString().trim();
			//向实例化的holder对象里面存入头像网址
			holder.url=m.get("doctorHead").toString().trim();
			holder.userId=m.get("userId").toString().trim();
			// After trim the url cannot be null, so only the empty check matters: an empty
			// doctorHead draws a placeholder chosen from the doctor's name instead of loading a
			// picture.
			final String url=m.get("doctorHead").toString().trim();
			if(url!=null && !url.equals("")){
				BitmapHelper.setAsyncBitmap(getActivity(),holder.photo, url);
			}else{
				SysUtils.setImageByLastName(m.get("doctorName").toString(), holder.photo);
			}
			// A new listener replaces the old one on each bind. ArchivesActivity uses request code
			// 1001, the same as goHealthRecordsActivity, so a RESULT_OK from either reloads the
			// self records.
			holder.health_records_list.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),ArchivesActivity.class);
					intent.putExtra("doctorId", holder.doctorId);
					intent.putExtra("recordsId", holder.recordsId);
					intent.putExtra("doctorName", holder.doctorName);
					intent.putExtra("url", holder.url);
					intent.putExtra("userId", holder.userId);
					startActivityForResult(intent, 1001);
				}
			});
			
			return convertView;
		}

	}
	
	/**
	 * 加载自我记录列表的数据
	 * @param page 
	 * 第几页
	 */
	private void loadrecordingData(int page){
		// The request is sent only when a network is available; any exception while building or
		// posting it is printed and swallowed. Without a network the refresh is ended on a posted
		// message, after the pull callback has returned.
		if(Tool.isNetworkAvailable(getActivity())){
			try {
				HashMap map=new HashMap();
				map.put("pageNo",page);
				map.put("userId",userId);
				NetAccess.post("findUserHealthRecords.action", map	,zwCallBack);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					mPullRefreshListView.onRefreshComplete();
				}
			});
		}
	}
	/**
	 * Both pull-up handlers treat a list shorter than this as having only one page.
	 */
	private final int PageSize=10;
	/**
	 * Shows one self record's photo urls in a grid; createSelfRecordView replaces the public photo
	 * list with the record's own list.
	 */
	public class GridViewAdapter extends BaseAdapter {
		private Context xContext;
		public  ArrayList<String> photo=new ArrayList<String>();
		public GridViewAdapter(Context context){
			this.xContext=context;
		}
		@Override
		public int getCount() {
			return photo.size();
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
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ImageView imageview;
			if (convertView == null) { 
				// New cells are 200×200-pixel image views with FIT_CENTER and 1-pixel padding;
				// recycled cells are reused unchanged.
				imageview= new ImageView(xContext);
				imageview.setLayoutParams(new AbsListView.LayoutParams(200, 200));// 设置ImageView对象布局
				imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);// 设置显示比例类型
				imageview.setPadding(1, 1, 1, 1);
			}else{
				imageview = (ImageView) convertView;  
			}
			String url=photo.get(position);
			// A null or empty url leaves the cell's image as it is.
			if(url==null || url.equals("")){
				
			}else{
				// Asks for a thumbnail when the url ends in ".jpg": for example "p/a.jpg" becomes
				// "p/a_mini.jpg". A url shorter than four characters throws
				// StringIndexOutOfBoundsException.
				String last=url.substring(url.length()-4);
				if(last.equals(".jpg")){
					url=url.replace(last,"");
					url=url+"_mini"+last;
				}
				BitmapHelper.setAsyncBitmap(getActivity(),imageview, url);
			}
			return imageview;
		}
	}

	/**
	 * Builds one self-record row: the date is cut to ten characters, empty content hides its text
	 * view, and the photo grid is filled only when photo is an ArrayList.
	 */
	private View createSelfRecordView(Map m){
		View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.case_history_list, null);
		GridViewAdapter gridViewAdapter;
		((TextView)convertView.findViewById(R.id.case_history_text_time))
		.setText(m.get("createDate").toString().substring(0, 10));
		if(m.get("content").toString().equals("")){
			((TextView)convertView.findViewById(R.id.case_history_text_substance)).setVisibility(View.GONE);
		}else{
			((TextView)convertView.findViewById(R.id.case_history_text_substance))
			.setText(m.get("content").toString());
		}
		MyGridView photo=(MyGridView)convertView.findViewById(R.id.case_history_noScrollgridview);
		gridViewAdapter = new GridViewAdapter(getActivity());
		
		// Any non-list photo value, including null, leaves the grid without an adapter, so it
		// shows nothing.
		if(!(m.get("photo") instanceof ArrayList)){
			//判断当前数据是否为list 如果已img集合方式传过来时则不进行下列数据
		}else{
			gridViewAdapter.photo=(ArrayList<String>) m.get("photo");
			photo.setNumColumns(3);
			photo.setGravity(Gravity.CENTER);// 位置居中
			photo.setHorizontalSpacing(1);// 水平间隔
			photo.setAdapter(gridViewAdapter);
			// A tap copies the full-size urls (not the _mini ones) into an array and opens
			// ViewPagerImageActivity at the tapped index.
			photo.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String[] images=new String[gridViewAdapter.photo.size()];
					for(int i=0;i<gridViewAdapter.photo.size();i++){
						images[i]=gridViewAdapter.photo.get(i);
					}	
					Intent intent = new Intent(getActivity(),ViewPagerImageActivity.class);
					intent.putExtra("INDEX", position);
					intent.putExtra("IMAGES_URLS", images);
					startActivity(intent);
				}
			});
		}
		return convertView;
	}
	
	/**
	 * 转到健康档案
	 */
	public void goHealthRecordsActivity(){
		// Passes the resolved userId, so records added there belong to the user this fragment
		// shows; request code 1001 brings the reload in onActivityResult.
		Intent intent = new Intent(getActivity(),HealthRecordsActivity.class);
		intent.putExtra("userId", userId);
		startActivityForResult(intent, 1001);
	}
	/**
	 * 封装的加载数据的方法
	 * @param page 当前页数
	 */
	private void loadMedicalData(int page){
		// Unlike loadrecordingData, this posts with no network check and no try block.
		HashMap mp=new HashMap();
		mp.put("pageNo",page);
		mp.put("userId",userId);
		NetAccess.post("findUserRecords.action", mp, jkCallBack);
	}
	
	/**
	 * Only RESULT_OK with request code 1001 acts. It clears the self-record rows at once and
	 * reloads page 1; the archive list is not reloaded here.
	 */
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
           switch (requestCode) {
           //添加自我记录成功后，进行的操作
           case 1001:
        	   refresh=true;
        	   listViews.clear();
        	   mAdapter.notifyDataSetChanged();
        	   loadrecordingData(1);
        	   break;
           default:
        	   break;
           }
        }
    }
	/**
	 * Android needs a public no-argument constructor to recreate a fragment.
	 */
	public CaseHistoryFragment() { }
	
	/**
	 * A positive count shows it on the archive tab's badge, and zero or less hides the badge;
	 * before initControl has made the badge, the call does nothing.
	 */
	public void setRecordCount(int count){
		if(tabs_record!=null){			
			if(count>0){
				tabs_record.setText(String.valueOf(count));
				tabs_record.show();
			}else{
				tabs_record.hide();
			}
		}
	}
}
