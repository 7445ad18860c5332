package com.beldaza.airConditioner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.beldaza.airConditioner.data.FileManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in the tests and the start: the launcher, the Wi-Fi with its thermostats, the
 * screens that the app starts, and what they show.
 */
class Phone {

	static final String THERMOSTAT_A = "{\"mac\":\"b4:43:0d:00:00:0a\",\"name\":\"Living room\",\"key\":\"a1\"}";
	static final String THERMOSTAT_B = "{\"mac\":\"b4:43:0d:00:00:0b\",\"name\":\"Bedroom\",\"key\":\"b2\"}";

	static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	/** Puts thermostats (a JSON array as the BLNetwork stand-in keeps it) on the Wi-Fi. */
	static void network(String json) throws Exception {
		// Written whole at once, as the app's threads may be reading it.
		Path written = Files.write(file("network.tmp").toPath(), json.getBytes(StandardCharsets.UTF_8));
		Files.move(written, file("network.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	static String network() throws Exception {
		return new String(Files.readAllBytes(file("network.json").toPath()), StandardCharsets.UTF_8);
	}

	/** Saves the device list as an earlier run of the app left it. */
	static void saved(String key, String json) {
		ArrayList<DeviceInfo> devices = new Gson().fromJson(json, new TypeToken<ArrayList<DeviceInfo>>() {
		}.getType());
		FileManager.writeObjectToFile(key, devices);
	}

	static <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the manifest's launcher activity and lets its timer open the next screen. */
	static LoadingActivity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LoadingActivity loading = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Thread.sleep(3400);
		settle();
		return loading;
	}

	static MainActivity main() throws Exception {
		MainActivity main = start(shadowOf(launch()).getNextStartedActivity());
		settle();
		return main;
	}

	/** The screen that was started for a result closes: the caller gets the result and shows again. */
	static void returnTo(Activity caller, Intent request, Activity closed) throws Exception {
		shadowOf(caller).receiveResult(request, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
		settle();
	}

	/** Runs the main looper while the app's worker threads finish their requests. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The rows of a list as they show: texts, and images by their resource names. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add(describe(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	static String describe(View view) {
		StringBuilder shown = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				shown.append(describe(((ViewGroup) view).getChildAt(i)));
			}
		} else if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			shown.append(((TextView) view).getText()).append(" | ");
		} else if (view.getVisibility() == View.VISIBLE && view instanceof ImageView) {
			shown.append(image(((ImageView) view).getDrawable())).append(" | ");
		}
		return shown.toString();
	}

	static String image(Drawable drawable) {
		int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
		return id <= 0 ? "-" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
	}
}
