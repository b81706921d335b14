/*
 * Lets the user pick a future day on a month calendar and enter a reminder note, either typed or
 * dictated through the iFlytek speech recognizer. It then confirms and posts a booking for the
 * person whose "id" came in the launching Intent. Day clicks and speech results both feed the
 * shared fields date, bookDate and content. addBook shows the confirmation dialog and, on confirm,
 * sends the request; its callback returns the date and note to the caller through setResult and
 * then finishes. The recognizer created in initControl is released in onDestroy.
 */
package com.garlalia.medical.patient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.bean.User;
import com.garlalia.medical.patient.net.NetAccess;
import com.garlalia.medical.patient.utils.AnnotationParser;
import com.garlalia.medical.patient.utils.Hint;
import com.garlalia.medical.patient.utils.SysUtils;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.iflytek.speech.util.JsonParser;
import com.iflytek.sunflower.FlowerCollector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tellabex.calendar.KCalendar;
import com.tellabex.sweetalert.SweetAlertDialog;
import com.tellabex.utils.Tool;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CalendarActivity extends BaseActivity {
	
	private User user;
	private SweetAlertDialog pDialog = null;
	private KCalendar calendar ;
	private TextView popupwindow_calendar_month;
	/**
	 * Read from the launching Intent's extras, so initControl requires extras that carry the key
	 * "id". The value goes through SysUtils.subStr before it is sent as userId.
	 */
	private String id;
	int year;
	int month;
	int day;
	/**
	 * The clicked day as "yyyy-MM-dd". It stays null until a future day is clicked, and while it
	 * is null addBespokeQueue refuses to book.
	 */
	String date=null;
	/**
	 * bookDate and content hold the date and note of the pending booking, which mRequestCallBack
	 * reads after the server answers.
	 */
	String bookDate;
	String content;
	@ViewInject(R.id.update_info_page_go)
	private ImageView update_info_page_go;
	@ViewInject(R.id.calendar_addbtn)
	private Button calendar_addbtn;
	@ViewInject(R.id.tip_edit)
	private EditText tip_edit;
	@ViewInject(R.id.tip_btn)
	private Button tip_btn;
	private SpeechRecognizer mIat;
	private RecognizerDialog iatDialog; 
	private Toast mToast;
	private SharedPreferences mSharedPreferences;
	@Override
	public int getLayoutId() {
		return R.layout.calendar_activity;
	}

	@Override
	public void initControl() {
		user = getGarlaliaApplication().getCurrentUser();
		Bundle bundle = this.getIntent().getExtras();
		id = bundle.getString("id");
		mIat = SpeechRecognizer.createRecognizer(this, mInitListener);
		iatDialog = new RecognizerDialog(this, mInitListener);
		update_info_page_go.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				finish();
			}
			
		});	
		popupwindow_calendar_month = (TextView)findViewById(com.tellabex.R.id.popupwindow_calendar_month);
		calendar = (KCalendar) findViewById(com.tellabex.R.id.popupwindow_calendar);
		popupwindow_calendar_month.setText(calendar.getCalendarYear() + "年" + calendar.getCalendarMonth() + "月");
		// date is still null at this point, so this first call changes nothing; setCalendar only
		// moves and highlights the calendar when it is given a date.
		setCalendar(date);
		
		//测试添加标记，表示day前几日是有日记的
		List<String> list = new ArrayList<String>();
		list.add("2014-04-01");
		list.add("2014-04-02");
		calendar.addMarks(list,0);

		//监听所选中的日期
		calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {

			public void onCalendarClick(int row, int col, String dateFormat) {
				// Takes the text between the first and last dash of "yyyy-MM-dd". This lets a
				// click on a neighbouring month's cell be told apart from a day of the month on
				// show.
				int month = Integer.parseInt(dateFormat.substring(dateFormat.indexOf("-")+1, dateFormat.lastIndexOf("-")));
				// Handles one month back with year wrap: if January (1) is shown and a December
				// (12) cell is clicked, 1 - 12 = -11, so the calendar pages back. The else-if
				// mirrors this: with 12 shown and a 1 clicked, 1 - 12 = -11, so it pages forward.
				if(calendar.getCalendarMonth()-month==1 || calendar.getCalendarMonth()-month==-11){
					//point to left month
					calendar.lastMonth();
				}else if(month-calendar.getCalendarMonth()==1 || month-calendar.getCalendarMonth()==-11){
					//point to right month
					calendar.nextMonth();
				}else{
					calendar.removeAllBgColor();
					
					Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
					
					int yearnow = mycalendar.get(Calendar.YEAR);
					int monthnow = mycalendar.get(Calendar.MONTH) + 1;
					int daynow = mycalendar.get(Calendar.DATE);
					// Built without zero padding, so month 3 day 5 ends in "-3-5".
					// SimpleDateFormat still reads that against "yyyy-MM-dd" because the fields
					// are separated by dashes, and both dates compare at midnight.
					String nowtime = yearnow + "-" + monthnow + "-" + daynow;
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					try {
						Date d1 = df.parse(dateFormat);
						Date d2 = df.parse(nowtime);
						// The test is strictly greater, so today counts as past and only tomorrow
						// onward is highlighted and stored in date. An earlier day only shows a
						// toast asking for another day.
						if(d1.getTime() > d2.getTime()){
							calendar.setCalendarDayBgColor(dateFormat,com.tellabex.R.drawable.calendar_date_focused);
							date=dateFormat;
							}else{
								Toast.makeText(CalendarActivity.this, "您选择的是：" + dateFormat + "已过期，请重新选择！", Toast.LENGTH_SHORT).show();
							}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			});

		//监听当前月份
		calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {
			// Keeps the header label in step whenever the calendar pages, whether through the
			// arrow buttons or through a click on a neighbouring-month cell.
			public void onCalendarDateChanged(int year, int month) {
				popupwindow_calendar_month.setText(year+"年"+month+"月");
			}
		});

		//上月监听按钮
		RelativeLayout popupwindow_calendar_last_month = (RelativeLayout) findViewById(com.tellabex.R.id.popupwindow_calendar_last_month);
		popupwindow_calendar_last_month.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				calendar.lastMonth();

			}

		});

		//下月监听按钮
		RelativeLayout popupwindow_calendar_next_month = (RelativeLayout) findViewById(com.tellabex.R.id.popupwindow_calendar_next_month);
		popupwindow_calendar_next_month.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				calendar.nextMonth();

			}
		});
		tip_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Clears old text first, because the dialog listener either appends recognized
				// text or replaces the field with the parsed result.
				tip_edit.setText(null);
				// Applies the recognizer settings from setParam each time, before the dialog
				// opens.
				setParam();
				iatDialog.setListener(recognizerDialogListener);
				iatDialog.show();
				}
			
		});
		
		DeviceLayer.getInstance().hideKeyboard(tip_edit);
	}
	/**
	 * Shows the month of a "yyyy-MM-dd" date and highlights that one day. A null date leaves the
	 * calendar as it is.
	 */
	private void setCalendar(String date){
		if(date!=null){
			int years = Integer.parseInt(date.substring(0, date.indexOf("-")));
			int month = Integer.parseInt(date.substring(date.indexOf("-")+1, date.lastIndexOf("-")));
			popupwindow_calendar_month.setText(years+"年"+month+"月");
			calendar.showCalendar(years,month);
			calendar.removeAllBgColor();
			calendar.setCalendarDayBgColor(date,com.tellabex.R.drawable.calendar_date_focused);
		}
	}
	/**
	 * Only the confirm button sends the request, and only when a network is available. It then
	 * shows a non-cancelable progress dialog that mRequestCallBack dismisses. The parameters are
	 * final because the listener reads them later.
	 */
	private void addBook(final String bookDate,final String content){	
		pDialog = new SweetAlertDialog(this,SweetAlertDialog.WARNING_TYPE)
				.setTitleText("确认创建预约提醒吗？")
				.setContentText(bookDate+"\n"+content)
				.setCancelText("取消")
				.setConfirmText("确认")
				.showCancelButton(true)
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						if(Tool.isNetworkAvailable(CalendarActivity.this)){
							pDialog = new SweetAlertDialog(CalendarActivity.this,SweetAlertDialog.PROGRESS_TYPE);
							pDialog.setTitleText("创建中... ...");
							pDialog.show();
							pDialog.setCancelable(false);
							Map<String, String> map = new HashMap<String, String>();
							map.put("userId", SysUtils.subStr(id));
							map.put("doctorId", user.getUserId());
							map.put("effectDate", bookDate);
							// The note is sent trimmed, while the text echoed back in the activity
							// result uses the untrimmed content.
							map.put("note", content.trim());
							NetAccess.post("bespokeQueue.action", map, mRequestCallBack);
							
						}else{
							pDialog.dismiss();
							showTips("网络不给力");
						}
					}

				});
		pDialog.show();

	}
	/**
	 * Entry point for a booking. It needs a clicked date and a non-blank note, and each missing
	 * piece gets its own error dialog.
	 */
	public void addBespokeQueue(View v){

		if(SysUtils.isEmpty(date)){
			showErrorAlertDialog("请选择具体日期");
		} else if(!SysUtils.IsNotBlank(tip_edit.getText())){
			showErrorAlertDialog("请输入提醒事项");
		}else{
			addBook(date,tip_edit.getText().toString());
			// These are set after addBook returns, which is still before the user confirms because
			// the dialog does not block. The success callback reads these values.
			bookDate = date;
			content = tip_edit.getText().toString();
		}

	}
	private final NetAccess.NetCallBack<Map> mRequestCallBack = new NetAccess.NetCallBack<Map>() {
		@Override
		public void onSuccess(Map arg0) {
			pDialog.dismiss();
			Toast.makeText(CalendarActivity.this, "创建成功！", Toast.LENGTH_LONG).show();
			final Intent intent =new Intent();
			// Date and note are joined with no separator: date "yyyy-MM-dd" with note "X" gives
			// "yyyy-MM-ddX".
			intent.putExtra("DateContent", bookDate+content);
			setResult(RESULT_OK, intent);
			finish();
		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			pDialog.dismiss();
			// arg1 is shown as the error dialog's message.
			showErrorAlertDialog(arg1);
		}
	};
	
	private final InitListener mInitListener = new InitListener(){

		@Override
		public void onInit(int arg0) {
		}
		
	};
	public void setParam(){
		
		mIat.setParameter("params", null);
		mIat.setParameter("language", "zh_cn");
		mIat.setParameter("accent", "zh_cn");
		mIat.setParameter("vad_bos", "4000");
		mIat.setParameter("vad_eos", "1000");
		mIat.setParameter("asr_ptt", "1");
		mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory()+"/iflytek/wavaudio.pcm");
	}
	private final RecognizerListener recognizerListener = new RecognizerListener(){
		

		@Override
		public void onBeginOfSpeech() {
		}

		@Override
		public void onEndOfSpeech() {
			
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			
			String text = JsonParser.parseIatResult(results.getResultString());
			tip_edit.append(text);
			tip_edit.setSelection(tip_edit.length());
		}

		@Override
		public void onVolumeChanged(int volume) {
			
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			
		}

		@Override
		public void onError(SpeechError error) {
			
		}
	
	};
	
	private final RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener(){
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
		
			// Turns the recognizer's JSON into plain text, then lets AnnotationParser look for a
			// time in it.
			String text = JsonParser.parseIatResult(results.getResultString());
			Hint hint = AnnotationParser.parse(text);
			// When a time is found, the calendar jumps to that day and the confirm dialog opens at
			// once with the parsed day and note. Otherwise the text is only appended for the user
			// to edit.
			if (hint.getTime()!=null){
				 Date time = hint.getTime();
				 SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
				 // Formats the time into the same "yyyy-MM-dd" form that setCalendar and the
				 // booking request use.
				 bookDate = formatDate.format(time);
				 content = hint.getContent();
				 tip_edit.setText(hint.getRawData());
			
				setCalendar(bookDate);
				addBook(bookDate,content);
			}else{
			tip_edit.append(text);
			tip_edit.setSelection(tip_edit.length());}
			
		}
	
		@Override
		public void onError(SpeechError error) {
			// Replaces any text in the note field with the recognizer's error message.
			tip_edit.setText(error.getMessage());
		}
	
	};
	/**
	 * 退出时释放连接
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running recognition before destroying the recognizer, so it is released when
		// the screen closes.
		mIat.cancel();
		mIat.destroy();
	}

	@Override
	protected void onResume() {
		// The page start/end and resume/pause calls for the speech library's usage statistics are
		// paired between onResume and onPause.
		FlowerCollector.onResume(this);
		FlowerCollector.onPageStart("IatDemo");
		super.onResume();
	}

	@Override
	protected void onPause() {
		FlowerCollector.onPageEnd("IatDemo");
		FlowerCollector.onPause(this);
		super.onPause();
	}
}
