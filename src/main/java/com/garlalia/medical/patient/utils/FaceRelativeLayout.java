/*
 * Builds the emoji panel in code. The constructor creates a seven-column GridView whose adapter
 * shows one cell per emoji from FaceConversionUtil, plus a delete cell at index count. The click
 * listener sends each tap to insertFace or deleteBeforeCursor. Both edit the EditText given
 * through setEt_sendmessage and do nothing until it is set.
 */
package com.garlalia.medical.patient.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 表情面板：表情网格，最后一格为删除。点表情把 "[名称]" 插入输入框的光标处，点删除删掉光标前的
 * 一个表情或一个字。
 */
public class FaceRelativeLayout extends RelativeLayout {

	private EditText et_sendmessage;

	private final FaceConversionUtil faces = FaceConversionUtil.getInstance();

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The emoji count is read once here, so the grid's size is fixed for the life of the view.
		final int count = faces.getNames(context).length;
		GridView grid = new GridView(context);
		grid.setNumColumns(7);
		grid.setGravity(Gravity.CENTER);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return count + 1;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each cell is 40 dp converted to pixels, for example 80 px at density 2.0.
				int size = (int) (40 * getResources().getDisplayMetrics().density);
				// The extra position past the last emoji is the delete cell.
				if (position == count) {
					TextView del = new TextView(getContext());
					del.setText("删除");
					del.setTextColor(Color.DKGRAY);
					del.setGravity(Gravity.CENTER);
					del.setLayoutParams(new GridView.LayoutParams(size, size));
					return del;
				}
				ImageView iv = new ImageView(getContext());
				iv.setImageResource(faces.getDrawable(getContext(), position));
				iv.setLayoutParams(new GridView.LayoutParams(size, size));
				iv.setContentDescription(faces.getNames(getContext())[position]);
				return iv;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == count) {
					deleteBeforeCursor();
				} else {
					insertFace(position);
				}
			}
		});
		addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setEt_sendmessage(EditText et_sendmessage) {
		this.et_sendmessage = et_sendmessage;
	}

	private void insertFace(int i) {
		if (et_sendmessage == null) {
			return;
		}
		// getSelectionStart is -1 when there is no cursor; clamping it to 0 inserts at the start.
		int at = Math.max(et_sendmessage.getSelectionStart(), 0);
		et_sendmessage.getText().insert(at, faces.getFace(getContext(), i));
	}

	private void deleteBeforeCursor() {
		if (et_sendmessage == null) {
			return;
		}
		Editable text = et_sendmessage.getText();
		int end = et_sendmessage.getSelectionStart();
		// With the cursor at the start or absent, there is nothing before it to delete.
		if (end <= 0) {
			return;
		}
		int start = end - 1;
		// A ']' before the cursor removes the whole tag back to the nearest '[', but only when
		// that text is a known emoji name. For "ab[x]" with "[x]" known, three characters go;
		// otherwise only the ']' goes.
		if (text.charAt(start) == ']') {
			int open = text.toString().lastIndexOf('[', start);
			if (open >= 0 && faces.indexOf(getContext(), text.subSequence(open, end).toString()) >= 0) {
				start = open;
			}
		}
		text.delete(start, end);
	}
}
