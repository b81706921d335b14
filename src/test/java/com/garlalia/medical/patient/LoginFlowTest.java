package com.garlalia.medical.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.garlalia.medical.patient.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Seed;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
	@Test
	public void loginOpensMain() {
		Seed.user(Harness.server(), "13800000001", "secret1", "王医生", "1");
		MainActivity main = Harness.login("13800000001", "secret1");
		assertNotNull(main);
		assertEquals("13800000001", GarlaliaApp.getInstance().getUser_2().getMobile());
		System.out.println(Harness.texts(main.getWindow().getDecorView()));
	}
}
