package com.garlalia.medical.patient;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garlalia.medical.patient.activity.StartupActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): starts the stand-in backend, launches the app given by -Dapp (doctor or
 * patient) from StartupActivity as Android does, prints the texts of the screen it reaches and writes
 * target/screen-APP.png. Run only through the "start" profile.
 */
@RunWith(Start.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	public static class Runner extends PatientAppRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected boolean patient() {
			return "patient".equals(System.getProperty("app"));
		}
	}

	@Test
	public void start() throws Exception {
		Harness.server();
		Activity screen = Harness.launch(StartupActivity.class, null);
		for (Activity next = Harness.next(screen); next != null; next = Harness.next(screen)) {
			screen = next;
		}
		View root = screen.getWindow().getDecorView();
		System.out.println("== " + screen.getPackageName() + ": " + screen.getClass().getSimpleName() + " ==");
		System.out.print(Harness.texts(root));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen-" + System.getProperty("app", "doctor") + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png.getAbsolutePath());
	}
}
