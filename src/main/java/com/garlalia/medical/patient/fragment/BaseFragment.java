package com.garlalia.medical.patient.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Subclasses supply a layout id and initControl. The layout is inflated in onCreateView, and
 * initControl runs in onActivityCreated, when the view is already in the activity's hierarchy, so
 * both getView().findViewById and getActivity().findViewById find its views.
 */
public abstract class BaseFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initControl();
	}

	/**
	 * 获得当前视图的编号
	 */
	public abstract int getLayoutId();

	/**
	 * 界面在加载后所调用
	 */
	public abstract void initControl();
}
