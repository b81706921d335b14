/*
 * Hosts a single CaseHistoryFragment, which it places in the deposit_fragment_activity_content
 * container when the controls are initialized.
 */
package com.garlalia.medical.patient.activity;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garlalia.medical.doctor.R;
import com.garlalia.medical.patient.fragment.CaseHistoryFragment;

public class DepositFragmentActivity extends BaseActivity {
	 
	@Override
	public int getLayoutId() {
		return R.layout.deposite_fragment_layout;
	}
 
	@Override
	public void initControl() {
		FragmentManager  fragmentManager=getSupportFragmentManager();
		FragmentTransaction transaction=fragmentManager.beginTransaction();
		CaseHistoryFragment caseHistoryFragment=new CaseHistoryFragment();
		// The fragment is created without arguments and committed right away in one transaction.
		transaction.add(R.id.deposit_fragment_activity_content, caseHistoryFragment);
		transaction.commit();
	}

}
