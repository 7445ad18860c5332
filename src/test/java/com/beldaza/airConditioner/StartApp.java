package com.beldaza.airConditioner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does what Android does on a phone. It opens the launcher activity, lets its timer
 * start the next screen and prints what each screen shows. Run by name: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity loading = Phone.launch();
		print(loading);
		MainActivity main = Phone.start(shadowOf(loading).getNextStartedActivity());
		Phone.settle();
		print(main);
		System.out.println("Device list: " + Phone.rows((ListView) main.findViewById(R.id.device_list_view)));
	}

	private static void print(Activity screen) {
		System.out.println("Screen " + screen.getClass().getSimpleName() + ": "
				+ Phone.describe(screen.getWindow().getDecorView()));
	}
}
