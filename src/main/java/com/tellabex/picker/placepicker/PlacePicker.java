/*
 * Shows a province, city and area chooser as three linked wheels in a dialog and reports the pick
 * as one space-separated string. Callers get an instance from builder, call initPlacePicker to
 * fill the wheels and wire the buttons, then call show; showing before initPlacePicker leaves the
 * buttons without handlers. The province, city and area fields are shared state: set at init,
 * overwritten by the wheel change listeners, and read by getPlace when OK is pressed. A province
 * change reloads cities and areas, and a city change reloads areas, each resetting to the first
 * entry.
 */
package com.tellabex.picker.placepicker;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tellabex.R;
import com.tellabex.picker.ArrayWheelAdapter;
import com.tellabex.picker.OnWheelChangedListener;
import com.tellabex.picker.ScreenInfo;
import com.tellabex.picker.WheelView;

public class PlacePicker {
	private WheelView timepicker_province;
	private WheelView timepicker_city;
	private WheelView timepicker_area;
	private Button timepicker_ok;
	private Button timepicker_cancle;
	private LinearLayout mPicker;
	private Place place;
	private String[] provinces;
	private String[] citys;
	private String[] areas;
	private String province;
	private String city;
	private String area;
	public int screenheight;
	private OnBtnClickListener mOnBtnClickListener;
	private Dialog mDialog;
	private ScreenInfo mScreenInfo;
	private View view;

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	private PlacePicker(Activity context, OnBtnClickListener onBtnClickListener) {
		this(context, onBtnClickListener, false);
	}
	
	/**
	 * Builds the dialog around the inflated layout; the wheels stay unbound until initPlacePicker.
	 * Touching outside the dialog does not cancel it.
	 */
	private PlacePicker(Activity context, OnBtnClickListener onBtnClickListener, boolean hasSelectTime) {
		LayoutInflater inflater=LayoutInflater.from(context);
		View placepicker =inflater.inflate(R.layout.placepicker, null);
		this.mOnBtnClickListener = onBtnClickListener;
		
		setView(placepicker);
		mScreenInfo = new ScreenInfo(context);
		
		mDialog = new Dialog(context, R.style.alert_dialog);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setContentView(placepicker);
	}

	public static PlacePicker builder(Activity context,
			OnBtnClickListener onBtnClickListener) {
		return new PlacePicker(context, onBtnClickListener);
	}
	
	public void show() {
		if(mDialog != null) {
			mDialog.show();
		}
	}


	public PlacePicker initPlacePicker(String defaultProvince, String defaultCity, String defaultArea) {
		place = Place.loadPlace();
		provinces = place.getProvince();
		
		mPicker = (LinearLayout) view.findViewById(R.id.timePicker1);
		// The picker row spans the full screen width from ScreenInfo.
		mPicker.getLayoutParams().width = mScreenInfo.getWidth();
		
		 int provinceIndex = 0;
		 int cityIndex = 0;
		 int areaIndex = 0;
		 // A default with no match leaves index 0. City and area defaults are matched against the
		 // cities and areas of the province and city shown, and the three shown are the place until a
		 // wheel moves.
		 for (int i=0; i<provinces.length; i++) {
			 if(provinces[i].equals(defaultProvince)) {
				 provinceIndex = i;
				 break;
			 }
		 }
		 province = provinces[provinceIndex];
		 citys = place.getCity(province);
		 for (int i=0; i<citys.length; i++) {
			 if(citys[i].equals(defaultCity)) {
				 cityIndex = i;
				 break;
			 }
		 }
		 // A province may have no cities; then city keeps its prior value and the area list is
		 // empty.
		 if(citys.length > 0) {
			 city = citys[cityIndex];
			 areas = place.getArea(province, city);
		 } else {
			 areas = new String[0];
		 }
		 for (int i=0; i<areas.length; i++) {
			 if(areas[i].equals(defaultArea)) {
				 areaIndex = i;
				 break;
			 }
		 }
		 if(areas.length > 0) {
			 area = areas[areaIndex];
		 }
		 
		timepicker_province = (WheelView) view.findViewById(R.id.timepicker_province);
		timepicker_province.setCyclic(true);
		timepicker_province.setCurrentItem(provinceIndex);
		timepicker_province.setAdapter(new ArrayWheelAdapter<String>(provinces));
		
		timepicker_city = (WheelView) view.findViewById(R.id.timepicker_city);
		timepicker_city.setCyclic(true);
		timepicker_city.setCurrentItem(cityIndex);
		timepicker_city.setAdapter(new ArrayWheelAdapter<String>(citys));
		
		timepicker_area = (WheelView) view.findViewById(R.id.timepicker_area);
		timepicker_area.setCyclic(true);
		timepicker_area.setCurrentItem(areaIndex);
		timepicker_area.setAdapter(new ArrayWheelAdapter<String>(areas));


		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// newValue indexes provinces; the city and area lists are replaced and their first
				// entries become the current city and area, or null when a list is empty.
				province = provinces[newValue];
				
				citys = place.getCity(province);
				timepicker_city.setAdapter(new ArrayWheelAdapter<String>(citys));
				if(citys.length > 0) {
					city = citys[0];
					areas = place.getArea(province, city);
					if(areas.length>0) {
						area = areas[0];
					} else {
						area = null;
					}
				} else {
					city = null;
					area = null;
					areas = new String[0];
				}
				timepicker_area.setAdapter(new ArrayWheelAdapter<String>(areas));
			}
		};
		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// citys is the list the province listener last loaded, so newValue indexes the
				// city wheel's current adapter.
				city = citys[newValue];
				
				areas = place.getArea(province, city);
				if(areas.length > 0) {
					area = areas[0];
				} else {
					area = null;
				}
				timepicker_area.setAdapter(new ArrayWheelAdapter<String>(areas));
			}
		};

		timepicker_province.addChangingListener(wheelListener_year);
		timepicker_city.addChangingListener(wheelListener_month);

		
		timepicker_area.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// areas is the list last loaded by init or by the province or city listener.
				area = areas[newValue];
			}
		});
		
		// derive the wheel text size from the screen height and the picker height
		int height = mPicker.getLayoutParams().height;
		// Worked numbers: a layout height of 300 gives 300/2-40 = 110, and a 1920 screen height
		// gives (1920/110)*4 = 17*4 = 68 with integer division. Heights of 80 or 81 give 0, which
		// would divide by zero, so 110 is used instead.
		height = height/2 - 40;
		if(height==0)
			height=110;
		int size = (mScreenInfo.getHeight() / height) * 4;
		
		// All three wheels share one text size.
		timepicker_province.TEXT_SIZE = size;
		timepicker_city.TEXT_SIZE = size;
		timepicker_area.TEXT_SIZE = size;

		timepicker_ok = (Button) view.findViewById(R.id.timepicker_ok);
		timepicker_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The place is read before dismissing, and the dialog closes even without a
				// listener.
				if(mOnBtnClickListener != null)
					mOnBtnClickListener.btnOk(getPlace());
				if(mDialog != null)
					mDialog.dismiss();
			}
		});

		timepicker_cancle = (Button) view.findViewById(R.id.timepicker_cancle);
		timepicker_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnBtnClickListener != null)
					mOnBtnClickListener.btnCancle();
				if(mDialog != null)
					mDialog.dismiss();
			}
		});

		return this;
	}

	
	/**
	 * The fields hold what the wheels show, set at init and by the wheel change callbacks; a wheel
	 * with nothing to show adds empty text, e.g. "P C " for a city without areas.
	 */
	public String getPlace() {
		// Nulls are replaced in the fields themselves, so later reads of them see empty text
		// instead of null.
		province = province==null?"":province;
		city = city==null?"":city;
		area = area==null?"":area;
		return new StringBuilder().append(province)
				.append(" ").append(city).append(" ").append(area).toString();
	}


	/**
	 * btnOk receives the getPlace string when OK is pressed and btnCancle runs on cancel; the
	 * dialog closes after either call.
	 */
	public interface OnBtnClickListener {
		void btnOk(String place);
		void btnCancle();
	} 
}
