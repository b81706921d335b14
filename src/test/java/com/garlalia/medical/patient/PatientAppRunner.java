/*
 * A Robolectric runner that changes the build-system properties a test starts from: while
 * patient() returns true, getBuildSystemApiProperties loads them from a classpath resource instead
 * of using the default lookup.
 */
package com.garlalia.medical.patient;

import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs a test as the patient app: its manifest (package com.garlalia.medical.patient) and resources. */
public class PatientAppRunner extends RobolectricTestRunner {

	public PatientAppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	protected boolean patient() {
		return true;
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		if (!patient()) {
			return super.getBuildSystemApiProperties();
		}
		Properties properties = new Properties();
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("patient/test_config.properties")) {
			properties.load(in);
		} catch (Exception e) {
			// A missing or unreadable resource stops the runner here rather than letting tests run
			// with empty properties.
			throw new IllegalStateException(e);
		}
		return properties;
	}
}
