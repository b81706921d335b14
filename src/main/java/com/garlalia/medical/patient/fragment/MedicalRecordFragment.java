/*
 * Shows a pull-to-refresh list of user records, one page at a time. Rows cached by UserRecordsDao
 * are shown first, and page 1 is then requested from findUserRecords.action for the current user's
 * id. Pull down reloads page 1; pull up asks for nextPageNo. The single callback mRequestCallBack
 * updates the paging counters, replaces or appends rows according to the refresh flag, and
 * rewrites the cache. The package name decides whether the header offers the patient filter or the
 * health records screen. A userId returned from either screen opens that patient's records, after
 * a reload if needed.
 */
package com.garlalia.medical.patient.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.activity.BrowseMedicalRecordsOverwriteActivity;
import com.garlalia.medical.patient.activity.HealthRecordsActivity;
import com.garlalia.medical.patient.activity.PatientAssortActivity;
import com.garlalia.medical.patient.adapter.MedicalListAdapter;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.bean.UserRecords;
import com.garlalia.medical.patient.dao.UserRecordsDao;
import com.garlalia.medical.patient.net.NetAccess;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.tellabex.utils.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页病历
 *
 */
public class MedicalRecordFragment extends BaseFragment {

	private LinearLayout index_tab_fgm2_add_no;

	private MedicalListAdapter mAdapter;
	private List<UserRecords> mListItems;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Paging values copied from the last successful reply. nextPageNo starts at 2, so a pull-up
	 * before any reply asks for page 2.
	 */
	private int nextPageNo = 2;
	private int pageCount = 0;
	private int count = 0;
	private int pageNo = 0;
	/**
	 * When true, the next non-empty reply replaces the list; when false, it is appended.
	 */
	private boolean refresh = true;

	@Override
	public int getLayoutId() {
		return R.layout.index_tab_fgm2;
	}

	private TextView fgm_menu_add;
	private TextView index_tab_fgm2_health_records;
	private TextView index_tab_fgm2_dis;

	@Override
	public void initControl() {
		index_tab_fgm2_add_no = (LinearLayout) getActivity().findViewById(R.id.index_tab_fgm2_add_no);
		index_tab_fgm2_add_no.setVisibility(View.GONE);

		GarlaliaApp mApp = (GarlaliaApp) getActivity().getApplication();
		mApp.getCurrentUser();

		fgm_menu_add = (TextView) getActivity().findViewById(R.id.fgm_menu_add);
		index_tab_fgm2_health_records = (TextView) getActivity().findViewById(R.id.index_tab_fgm2_health_records);
		index_tab_fgm2_dis = (TextView) getActivity().findViewById(R.id.index_tab_fgm2_dis);

		// The doctor package gets the "病 历" title and the add button. Any other package gets
		// "健康日志" and the health records button.
		if (getActivity().getPackageName().equals("com.garlalia.medical.doctor")) {
			index_tab_fgm2_dis.setText("病 历");
			fgm_menu_add.setVisibility(View.VISIBLE);
			index_tab_fgm2_health_records.setVisibility(View.GONE);
			fgm_menu_add.setOnClickListener(mOnClickListener);
		} else {
			index_tab_fgm2_dis.setText("健康日志");
			fgm_menu_add.setVisibility(View.GONE);
			index_tab_fgm2_health_records.setVisibility(View.VISIBLE);
			index_tab_fgm2_health_records.setOnClickListener(mOnClickListener);
		}

		final UserRecordsDao userRecordsDao = new UserRecordsDao(getActivity());
		mListItems = new ArrayList<UserRecords>();

		try {
			// Cached rows fill the list before the network reply arrives. On a DbException the
			// list simply starts empty.
			List<UserRecords> list = userRecordsDao.getUserRecords();
			if (list != null) {
				mListItems.addAll(userRecordsDao.getUserRecords());
			}
		} catch (DbException e1) {
		}

		loadData(1);

		mPullRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.xListView);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh = true;
				loadData(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Paging stops when fewer than 10 rows are loaded, or when the page last loaded
				// is the last one.
				if (mListItems.size() < 10 || pageCount == pageNo) {
					Toast.makeText(getActivity(), "没有数据了！", Toast.LENGTH_SHORT).show();
					// onRefreshComplete is posted, so it runs after this pull callback has
					// returned.
					Handler handler = new Handler();
					handler.post(new Runnable() {

						@Override
						public void run() {
							mPullRefreshListView.onRefreshComplete();
						}
					});
				} else {
					// Append mode. For example, after a reply with pageNo 1, pageCount 3 and
					// nextPageNo 2, this asks for page 2 and adds its rows after the current ones.
					refresh = false;
					loadData(nextPageNo);
					mPullRefreshListView.onRefreshComplete();
				}

			}
		});

		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Same stop test as the pull-up, but here it only shows a toast.
				if (mListItems.size() < 10 || pageCount == pageNo) {
					Toast.makeText(getActivity(), "已是最后一页", Toast.LENGTH_SHORT).show();
				}

			}

		});

		ListView actualListView = mPullRefreshListView.getRefreshableView();

		// The context menu is registered on the inner ListView, not on the pull-to-refresh
		// wrapper.
		registerForContextMenu(actualListView);

		// Need to use the Actual ListView when registering for Context Menu

		mAdapter = new MedicalListAdapter(getActivity(), mListItems);

		actualListView.setAdapter(mAdapter);
	}

	private NetAccess.NetCallBack<Map> mRequestCallBack = new NetAccess.NetCallBack<Map>() {
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Map result) {
			mPullRefreshListView.onRefreshComplete();
			Gson gson = new Gson();
			List<UserRecords> list = new ArrayList<UserRecords>();
			try {
				nextPageNo = Integer.parseInt(result.get("nextPageNo").toString());
				pageCount = Integer.parseInt(result.get("pageCount").toString());
				pageNo = Integer.parseInt(result.get("pageNo").toString());

				ArrayList<HashMap> mlist = (ArrayList<HashMap>) result.get("List");
				for (HashMap m : mlist) {
					// Each row map is written back to JSON and parsed into a UserRecords, so field
					// names must match that class.
					UserRecords ur = gson.fromJson(gson.toJson(m).toString(), UserRecords.class);
					list.add(ur);
				}
				// A reply with no rows leaves both the list and the cache as they were.
				if (list != null && list.size() > 0) {
					if (mListItems == null) {
						mListItems = new ArrayList<UserRecords>();
					} else if (refresh)
						mListItems.clear();
					mListItems.addAll(list);
					// 缓存
					UserRecordsDao urDao = new UserRecordsDao(getActivity());
					// The cache is cleared and refilled with only this reply's rows, so after
					// appending page 2 it holds just page 2.
					urDao.delUserRecords();
					urDao.saveUserRecords(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs even when parsing threw above, so the view always matches mListItems.
			mAdapter.notifyDataSetChanged();

			mPullRefreshListView.onRefreshComplete();
			// chosenUserId is cleared before the screen opens, so a later reply does not open it
			// again. If the patient is still missing, findUserRecords returns null and that null
			// is what openRecords receives.
			if (chosenUserId != null) {
				UserRecords ur = findUserRecords(chosenUserId);
				chosenUserId = null;
				openRecords(ur);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// On failure with no rows held, the list is hidden and the empty panel is shown. That
			// panel then opens the patient filter. Rows already held stay.
			mPullRefreshListView.onRefreshComplete();
			if (mListItems.isEmpty()) {
				mPullRefreshListView.setVisibility(View.GONE);
				index_tab_fgm2_add_no.setVisibility(View.VISIBLE);
				index_tab_fgm2_add_no.setOnClickListener(mOnClickListener);
			}
		}
	};

	/**
	 * The parameter pageNo hides the field of the same name; the field changes only from replies.
	 */
	private void loadData(int pageNo) {
		// Without a network nothing is sent, and the list keeps what it has; the refresh is ended
		// on a posted message, after the pull callback (or initControl) has returned.
		if (Tool.isNetworkAvailable(getActivity())) {
			GarlaliaApp mApp = (GarlaliaApp) getActivity().getApplication();
			User user = mApp.getCurrentUser();

			Map mp = new HashMap();
			// The request sends the current user's id as doctorId, together with the page number.
			mp.put("doctorId", user.getUserId());
			mp.put("pageNo", pageNo);
			NetAccess.post("findUserRecords.action", mp, mRequestCallBack);
		} else {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					mPullRefreshListView.onRefreshComplete();
				}
			});
		}
	}

	/**
	 * The add button and the empty panel both open the patient filter.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fgm_menu_add:
				goListViewFilterActivity();
				break;
			case R.id.index_tab_fgm2_health_records:
				goHealthRecordsActivity();
				break;
			case R.id.index_tab_fgm2_add_no:
				goListViewFilterActivity();
				break;
			default:
				break;
			}
		}
	};

	// 病历筛选器
	public void goListViewFilterActivity() {
		Intent intent = new Intent(getActivity(), PatientAssortActivity.class);
		// Code 1001 is what onActivityResult checks before reading the returned userId.
		startActivityForResult(intent, 1001);
	}

	public void goHealthRecordsActivity() {
		Intent intent = new Intent(getActivity(), HealthRecordsActivity.class);
		// The health records screen also uses 1001, so a RESULT_OK from it goes through the same
		// userId lookup.
		startActivityForResult(intent, 1001);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Expects a "userId" extra. The matching record is looked up in the loaded list before the
		// browse screen opens; when it is not there yet, the reply of a reload opens it.
		if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
			// data must be non-null here, otherwise getStringExtra throws.
			String userId = data.getStringExtra("userId");
			UserRecords ur = findUserRecords(userId);
			if (ur == null) {
				refresh = true;
				chosenUserId = userId;
				loadData(1);
				return;
			}
			openRecords(ur);
		}
	}

	/** The patient chosen while the list did not hold them yet; the next reply opens their records. */
	private String chosenUserId;

	private void openRecords(UserRecords ur) {
		Intent intent = new Intent(getActivity(), BrowseMedicalRecordsOverwriteActivity.class);
		// Sent as the "USER_RECORD" extra, so UserRecords must be storable in an Intent.
		intent.putExtra("USER_RECORD", ur);
		startActivity(intent);
	}

	private UserRecords findUserRecords(String userId) {
		for (UserRecords user : mListItems) {
			// The first record whose user id equals the argument wins. A record with a null user
			// id throws here.
			if (user.getUserId().equals(userId)) {
				return user;
			}
		}
		return null;
	}

}
