/*
 * Shows the signed-in user's appointment queue as a list. Constructing MyAdapter posts one
 * findBespokeQueue request, keyed by doctorId or userId depending on the current user's type. Its
 * callback copies five fields of each returned row into mData and refreshes the list; on failure
 * it swaps the list container for the no-data image. getView formats each row's date, colouring it
 * by whether it falls after today. It labels the row with the doctor's or the patient's name and
 * loads the row's avatar, falling back to an image chosen from that name.
 */
package com.garlalia.medical.patient.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.GarlaliaApp;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.BitmapHelper;
import com.garlalia.medical.patient.utils.CircularImage;
import com.garlalia.medical.patient.utils.SysUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppointmentReminderActivity extends BaseActivity {
	/**
	 * Rows shown by MyAdapter, one map per appointment with keys effectDate, head, doctorName,
	 * note and userName; only the request callback adds to it.
	 */
	private final List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	@ViewInject(R.id.appointment_reminder_go)
	private ImageView appointment_reminder_go;
	/**
	 * Container of the list; onFailure hides it and shows appointment_reminder_no in its place.
	 */
	private RelativeLayout appointment_reminder_all;
	private ImageView appointment_reminder_no;
	private ListView listView;
	private MyAdapter mAdapter;
	/**
	 * Name used for the current row, kept so the avatar fallback below can pick an image from it;
	 * it is overwritten by every getView call.
	 */
	String nameLast;

	@Override
	public int getLayoutId() {
		return R.layout.appointment_reminder;
	}

	@Override
	public void initControl() {
		appointment_reminder_go.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppointmentReminderActivity.this.finish();
			}
		});
		listView = (ListView) findViewById(R.id.appointment_reminder);
		// 工作在主线程 UI area
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		// Violations of disk or network access on this thread are only logged (penaltyLog), so
		// they do not stop the activity.
		StrictMode.setThreadPolicy(policy);
		// The adapter's constructor already sends the network request, so data arrives through its
		// callback rather than from this method.
		mAdapter = new MyAdapter(this);
		listView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		appointment_reminder_all = (RelativeLayout) findViewById(R.id.appointment_reminder_all);
		appointment_reminder_no = (ImageView) findViewById(R.id.appointment_reminder_no);
		// The no-data image starts hidden and is shown only by the request's onFailure.
		appointment_reminder_no.setVisibility(View.GONE);
	}

	/**
	 * Closes the screen in the same way as the back button's click handler.
	 */
	public void goMsgFragment() {
		AppointmentReminderActivity.this.finish();
	}

	/**
	 * listview设配器
	 * 
	 */
	public class MyAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			init();
		}

		/**
		 * Builds the query parameters from the current user and posts them; any exception here,
		 * such as a missing user, is printed and leaves the list empty.
		 */
		private void init() {
			try {

				Map<String, String> map = new HashMap<String, String>();
				GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
				User user = mGarlaliaApp.getCurrentUser();
				// Only appointments with status "1" are requested.
				map.put("status", "1");
				// 医生按doctorId查询，其他用户按userId查询
				if (user.getUserType().equals("1")) {
					map.put("doctorId", user.getUserId());
				} else {
					map.put("userId", user.getUserId());
				}

				// The reply is handled asynchronously by mRequestCallBack, which fills mData.
				NetAccess.post("findBespokeQueue.action", map,
						mRequestCallBack);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * 回调函数
		 */
		private final NetAccess.NetCallBack<Map> mRequestCallBack = new NetAccess.NetCallBack<Map>() {
			@Override
			public void onSuccess(final Map map) {

				// 处理获取的数据
				if (map.size() != 0) {
					// An empty reply map adds nothing; otherwise the rows are read from the "List"
					// entry.
					ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) map
							.get("List");

					// Each reply row is copied key by key, so fields other than these five are
					// dropped, and rows append to whatever mData already holds.
					for (HashMap<String, String> m : list) {
						Map<String, Object> mp = new HashMap<String, Object>();
						mp.put("effectDate", m.get("effectDate"));
						mp.put("head", m.get("head"));
						mp.put("doctorName", m.get("doctorName"));
						mp.put("note", m.get("note"));
						mp.put("userName", m.get("userName"));
						mData.add(mp);
					}
					// 通知界面，会自动更新
					mAdapter.notifyDataSetChanged();

				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// 隐藏列表，显示无数据提示
				appointment_reminder_all.setVisibility(View.GONE);
				// The list and the no-data image are toggled together so only one of them shows.
				appointment_reminder_no.setVisibility(View.VISIBLE);
			}
		};

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row view is inflated only when the list has none to recycle; recycled views
			// carry their holder in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.appointment_reminder_list, null);
				holder.time = (TextView) convertView
						.findViewById(R.id.appointment_reminder_list_time);
				holder.headPhoto = (CircularImage) convertView
						.findViewById(R.id.appointment_reminder_list_photo);

				// 设置网络图片
				GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
				User user = mGarlaliaApp.getCurrentUser();
				// A fresh row first gets the signed-in user's own avatar, if one is set; the
				// per-row avatar logic further down then replaces it.
				String headHttpUrl = user.getHead();
				
				// 如果有网络地址
				if (SysUtils.isNotEmpty(headHttpUrl)) {
					BitmapHelper.setAsyncBitmap(AppointmentReminderActivity.this,
							holder.headPhoto, headHttpUrl);
				}

				holder.name = (TextView) convertView
						.findViewById(R.id.appointment_reminder_list_name);
				holder.beizhu = (TextView) convertView
						.findViewById(R.id.appointment_reminder_list_beizhu);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The stored date is trimmed to its first 10 characters before parsing, so a timestamp
			// such as "yyyy-MM-dd hh:mm:ss" is read as its date part.
			Map m = mData.get(position);
			System.out.println(m.get("effectDate") + "      " + holder.time);
			Calendar mycalendar = Calendar.getInstance(Locale.CHINA);// 获取现在时间
			int year = mycalendar.get(Calendar.YEAR);// 获取年份
			int month = mycalendar.get(Calendar.MONTH) + 1;// 获取月份
			int day = mycalendar.get(Calendar.DATE);// 获取日
			// Month and day are not zero-padded here (month 3, day 5 gives "…-3-5"), which the
			// yyyy-MM-dd parser below still accepts as numbers.
			String nowtime = String.valueOf(year) + "-" + month + "-" + day;

			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat df1;
			try {

				Date d1 = df.parse(m.get("effectDate").toString().substring(0, 10)); // 获取预约时间
				// Both dates parse to midnight, so an appointment dated today is not greater than
				// now and is coloured gray; only later days get the highlight colour.
				Date d2 = df.parse(nowtime); // 获取当前时间
				df1 = new SimpleDateFormat("MM月dd日");
				String times = df1.format(d1);
				holder.time.setText(times);
				
				if (d1.getTime() > d2.getTime()) { // 如果是未来的时间，用高亮色标记

					holder.time.setTextColor(getResources().getColor(
							R.color.binglixuanzhongse));

				} else { // 过去时间，用灰色标记

					holder.time.setTextColor(getResources().getColor(
							com.tellabex.R.color.darkgray));
				}


			} catch (Exception e) {
				// A missing or short effectDate throws here and is only printed, leaving the time
				// text and colour as they were.
				e.printStackTrace();
			}

			GarlaliaApp mGarlaliaApp = (GarlaliaApp) getApplication();
			User user = mGarlaliaApp.getCurrentUser();
			// userType "0" selects the doctor's name; any other type shows the patient's name,
			// matching the doctorId query that init uses for type "1".
			if (user.getUserType().equals("0")) { // 如果是患者就用医生的名字

				holder.name.setText(m.get("doctorName").toString() + ":");
				nameLast = m.get("doctorName").toString().trim();
			} else { // 如果是医生就用病人的
				holder.name.setText(m.get("userName").toString() + ":");
				nameLast = m.get("userName").toString().trim();
			}

			holder.beizhu.setText(m.get("note") == null ? null : m.get("note").toString());

			// 设置网络图片
			String headHttpUrl = m.get("head") == null ? null : m.get("head").toString().trim();
			// 如果没有网络地址
			if (headHttpUrl == null || headHttpUrl.equals("")) {
				// With a null or blank head URL the avatar is drawn from nameLast; otherwise the
				// image is fetched asynchronously from the URL.
				SysUtils.setImageByLastName(nameLast, holder.headPhoto);

			} else {
				BitmapHelper.setAsyncBitmap(AppointmentReminderActivity.this,
						holder.headPhoto, headHttpUrl);
			}

			return convertView;
		}
	}

	/**
	 * 用来显示每个item的日期内容
	 * 
	 */
	public final class ViewHolder {
		public int position;
		public TextView time;
		public ImageView headPhoto;
		public TextView name;
		public TextView beizhu;
	}

}
