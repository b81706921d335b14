/*
 * Lets the user pick a place one list screen at a time: provinces (TYPE 1), then cities (2), then
 * areas (3), each level a new instance of this activity started for a result. Each instance reads
 * TYPE, PROVINCE and CITY from its intent and lists the matching names from Place. A pick with no
 * next level finishes with ADDRESS and EXIT, and each parent that gets EXIT true finishes with the
 * same values, so the address climbs back to the caller of openPlaceDlg.
 */
package com.tellabex.picker.placepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.tellabex.R;

public class PlaceDlgPicker extends Activity {
	
	private RelativeLayout place_back_btn;
	private Place place;
	private ListView mAddressList;
	public static final int REQUEST_CODE = 1003;
	
	private String province = "";
	private String address = "";
	private String city = "";
	private String item = "";
	private int type = 0;
	private String[] items = {};
	private boolean exit = false;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_main);
		Intent it = getIntent();
		if (it != null) {
			Bundle bundle = it.getExtras();
			if (bundle != null) {
				// A missing TYPE reads as 0, which matches no level below and leaves the list
				// empty.
				type = bundle.getInt("TYPE");
				province = bundle.getString("PROVINCE");
				city = bundle.getString("CITY");
			}
		}
		place = Place.loadPlace();
		
		if(1 == type) {
			items = place.getProvince();
		} else if (2==type) {
			items = place.getCity(province);
		} else if (3==type) {
			items = place.getArea(province, city);
		}

		place_back_btn = (RelativeLayout) findViewById(R.id.place_back_btn);
		place_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult returns RESULT_CANCELED, so the parent level ignores
				// it and stays open for another pick.
				finish();
			}
		});
		
		
		mAddressList = (ListView) findViewById(R.id.address_list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(PlaceDlgPicker.this, R.layout.spinner_item);
		adapter.addAll(items);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		mAddressList.setAdapter(adapter);
		mAddressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				// The adapter was filled from items in order, so position indexes items directly.
				item = items[position];
				String[] sub = {};
				if(1 == type) {
					province = item;
					sub = place.getCity(item);
				} else if (2==type) {
					city = item;
					sub = place.getArea(province, item);
				}
				
				// At level 3 this gives "P C A"; null parts, and the item at a level that stored it
				// as province or city above, are written as empty text.
				address = String.format("%s %s %s", province==null?"":province, city==null?"":city, item ==null || type != 3?"":item);
				
				// At level 3 sub is never set and stays empty, so an area pick always closes; a
				// province with no cities also closes at level 1.
				if(sub.length == 0) {
					exit = true;
					close();
				}
				else {
					// open the next level (city, then area) for the chosen item
					Intent it = new Intent(PlaceDlgPicker.this, PlaceDlgPicker.class);
					it.putExtra("TYPE", type+1);
					it.putExtra("PROVINCE", province);
					it.putExtra("CITY", city);
					PlaceDlgPicker.this.startActivityForResult(it, REQUEST_CODE);
				}
			}
		});
	}
	
	public void close() {
		Intent it = new Intent();
		it.putExtra("ADDRESS", address);
		it.putExtra("EXIT", exit);

		setResult(RESULT_OK, it);
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(REQUEST_CODE==requestCode && RESULT_OK==resultCode) {
			// Only a child that closed with a final pick returns RESULT_OK; its address replaces
			// this level's partial one before being passed up.
			exit = data.getExtras().getBoolean("EXIT");
			address = data.getExtras().getString("ADDRESS");
			if (exit) {
				close();
			}
		}
	}
	
	/**
	 * The result comes back to ctx under REQUEST_CODE, with ADDRESS holding the space-separated
	 * place.
	 */
	public static void openPlaceDlg(Activity ctx){
		Intent it = new Intent(ctx, PlaceDlgPicker.class);
		it.putExtra("TYPE", 1);
		ctx.startActivityForResult(it, REQUEST_CODE);
	}
}
