package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;

import com.garlalia.medical.patient.bean.User;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Seed;

/** The patient app's side of the account jobs: a patient registers and logs in, a doctor stays out. */
@RunWith(PatientAppRunner.class)
public class PatientAccountTest {

	@Test
	public void patientRegistersWithPrintedCodeAndLogsIn() {
		AccountTest.register("15300030011", "secret11", "李患者");
		User u = GarlaliaApp.getInstance().getCurrentUser();
		assertEquals("15300030011", u.getMobile());
		assertEquals("0", u.getUserType());
	}

	@Test
	public void doctorAccountStaysOutOfPatientApp() {
		Seed.user(Harness.server(), "15300030012", "secret12", "孙医生", "1");
		AccountTest.loginRefused("15300030012", "secret12", "该用户是医生帐号，请到医生端登录！");
	}
}
