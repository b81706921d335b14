/*
 * Full-screen pager over the IMAGES_URLS extra, starting at INDEX and showing "n / total"; tapping
 * any image closes the screen. Each page is a single ImageView that serves as both the page view
 * and its key object, so isViewFromObject compares them directly.
 */
package com.garlalia.medical.patient.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.utils.BitmapHelper;

/**
 * 全屏看图：左右滑动浏览IMAGES_URLS，从INDEX那张开始，点图片关闭
 */
public class ViewPagerImageActivity extends BaseActivity {
	/** int：开始显示第几张 */
	public static final String INDEX = "INDEX";
	/** String[]：图片网址 */
	public static final String IMAGES_URLS = "IMAGES_URLS";

	private ViewPager view_pager_image_pager;
	private TextView view_pager_image_index;
	private String[] urls;

	@Override
	public int getLayoutId() {
		return R.layout.view_pager_image;
	}

	@Override
	public void initControl() {
		urls = getIntent().getStringArrayExtra(IMAGES_URLS);
		// With nothing to show, the screen closes at once, before any view is looked up.
		if (urls == null || urls.length == 0) {
			finish();
			return;
		}
		// INDEX is clamped into the array: with 5 URLs, -2 becomes 0 and 9 becomes 4.
		int index = Math.max(0, Math.min(getIntent().getIntExtra(INDEX, 0), urls.length - 1));
		view_pager_image_pager = (ViewPager) findViewById(R.id.view_pager_image_pager);
		view_pager_image_index = (TextView) findViewById(R.id.view_pager_image_index);
		view_pager_image_pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView photoView = (ImageView) LayoutInflater.from(ViewPagerImageActivity.this).inflate(
						R.layout.view_pager_image_item, container, false);
				// URLs are trimmed before loading, so spaces around them in the extra do not
				// matter.
				BitmapHelper.setAsyncBitmap(ViewPagerImageActivity.this, photoView, urls[position].trim());
				photoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				container.addView(photoView);
				return photoView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		view_pager_image_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		// showIndex is also called directly because onPageSelected does not fire when the start
		// page is already the current one, 0.
		view_pager_image_pager.setCurrentItem(index);
		showIndex(index);
	}

	private void showIndex(int position) {
		// Positions start at zero, so the label adds one: page 0 of 3 reads "1 / 3".
		view_pager_image_index.setText((position + 1) + " / " + urls.length);
	}
}
