/*
 * Robolectric tests drive MainActivity the way a user would and check what it lists, shares, saves
 * and starts. Before each test, four packages are registered with the shadow package manager, two
 * of them flagged as system apps. Each has a tiny real APK file in a temporary folder whose bytes
 * are its package name, so saved copies can be compared byte for byte. Every test begins with
 * start(), which launches the launcher activity and polls until the list adapter is set, because
 * the list is filled asynchronously. Helpers tap rows, click buttons or menu items and idle the
 * main looper before asserting, while waitFor and toastOf poll for results that arrive from other
 * threads.
 */
package com.oblevik.appsharer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Holds the APK files and the update server's site. JUnit removes it after each test, so apk()
	 * paths are only valid within one test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Context context;
	/**
	 * The default preferences that MainActivity reads; tests write flags such as showSystemApps
	 * here and then call start() again.
	 */
	private SharedPreferences prefs;

	/**
	 * Labels mix cases and are out of order so the sort checks can tell case-insensitive order
	 * from plain string order. sys.banana also carries FLAG_UPDATED_SYSTEM_APP, and the expected
	 * lists show it among the user apps. Dates, which has only FLAG_SYSTEM, appears only when
	 * showSystemApps is on.
	 */
	@Before
	public void installApps() throws Exception {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		install("cherry", "app.cherry", 0);
		install("Apple", "app.apple", 0);
		install("banana", "sys.banana", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		install("Dates", "sys.dates", ApplicationInfo.FLAG_SYSTEM);
	}

	/** Installs an app whose APK is a small real file holding its package name. */
	private void install(String label, String packageName, int flags) throws Exception {
		File apk = tmp.newFile(packageName + ".apk");
		// The file holds the package name as its bytes, which saved() results are compared
		// against.
		Files.write(apk.toPath(), packageName.getBytes());
		PackageInfo pi = new PackageInfo();
		pi.packageName = packageName;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = packageName;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.flags = flags;
		// Both source paths point at the temp file, so sharing yields apk(packageName) and saving
		// copies these bytes.
		pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk.getPath();
		shadowOf(context.getPackageManager()).installPackage(pi);
	}

	/**
	 * Polls up to 500 times, about five seconds, idling the main looper each round so that results
	 * posted from worker threads get delivered. If time runs out, the final assertTrue fails the
	 * test rather than returning quietly.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs the action and returns the text of the toast that it shows, now or from a thread. */
	private static String toastOf(Runnable action) throws InterruptedException {
		// Counting toasts instead of reading the latest text keeps a toast from an earlier step of
		// the same test from matching.
		int before = ShadowToast.shownToastCount();
		action.run();
		waitFor(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Returns the most recently created dialog, which may be the help dialog, a context menu, a
	 * confirmation or a progress dialog, so callers depend on the order of their steps.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog d, int button) {
		// Idling after the click lets the button's listener, and anything it posts to the main
		// thread, finish before the caller asserts.
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher's activity as Android does and waits for Updator to fill the list. */
	private MainActivity start() throws Exception {
		// Resolves the activity from the package's launch intent rather than naming it, so the
		// cast also checks that MainActivity is the launcher entry.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainActivity a = (MainActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// The adapter stays null until loading ends, so its presence signals that the list is
		// ready.
		waitFor(() -> list(a).getAdapter() != null);
		return a;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView1);
	}

	private static List<String> shown(Activity a) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list(a).getCount(); i++)
			names.add(((App) list(a).getItemAtPosition(i)).getName());
		// Drops the entry named like this app, because the running app's own package is also
		// installed, so the lists compare only the packages from installApps.
		names.remove(a.getString(R.string.app_name));
		return names;
	}

	/** Touches the middle of a row, as a finger does. */
	private static void tapRow(Activity a, int position) {
		// getChildAt indexes laid-out rows, which match adapter positions here only while the list
		// sits at the top.
		View row = list(a).getChildAt(position);
		float x = row.getWidth() / 2f, y = (row.getTop() + row.getBottom()) / 2f;
		// A DOWN then an UP at the same point goes through ListView's own touch handling, so the
		// row's click handler runs as it would for a real tap.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			list(a).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		// Advancing the clock one second lets work that ListView posts with a delay after
		// ACTION_UP run as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The button with this text; the title, which holds the same words, is passed over. */
	private static View button(Activity a, int text) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Keeping only Button views skips the title text; get(0) throws if no such button exists.
		found.removeIf(v -> !(v instanceof Button));
		return found.get(0);
	}

	/** Long-presses a row and picks an item of its context menu. */
	private static void contextMenu(Activity a, int position, int item) {
		list(a).showContextMenuForChild(list(a).getChildAt(position));
		// The row's menu is shown as an alert dialog, and menu items are counted from 1, hence
		// item - 1.
		shadowOf(dialog()).clickOnItem(item - 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent chosen(Activity a) {
		// Consumes the next started activity, so call this once per share. It checks that the
		// share is wrapped in a chooser with the APK MIME type and returns the wrapped intent.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/vnd.android.package-archive", target.getType());
		return target;
	}

	private Uri apk(String packageName) {
		// The same path install() wrote, so it equals the Uri the app builds when sharing that
		// package.
		return Uri.fromFile(new File(tmp.getRoot(), packageName + ".apk"));
	}

	private static byte[] saved(String packageName) throws Exception {
		// Reads the copy that the app writes into MyApps on external storage, and throws if the
		// copy was never written.
		return Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "MyApps/" + packageName + ".apk").toPath());
	}

	@Test
	public void startListsAppsSortedAsSet() throws Exception {
		MainActivity a = start();
		assertEquals(asList("Apple", "banana", "cherry"), shown(a));
		View row = list(a).getChildAt(0);
		assertEquals("Apple", ((TextView) row.findViewById(R.id.itemAppName)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.itemAppIcon)).getDrawable());
		// Rows start unchecked.
		assertFalse(((CheckBox) row.findViewById(R.id.itemCheckBox)).isChecked());

		prefs.edit().putBoolean("showSystemApps", true).putBoolean("sortListReverse", true).commit();
		// With system apps shown and reverse order on, Dates joins the list and the order runs
		// backwards, ignoring case.
		assertEquals(asList("Dates", "cherry", "banana", "Apple"), shown(start()));
	}

	@Test
	public void helpShowsAtStartUntilItsPositiveButton() throws Exception {
		start();
		assertTrue(dialog().isShowing());
		// The negative button only closes the dialog, so the next start shows it again. Only the
		// positive button stores displayHelpAtStart as false.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		start();
		assertTrue(dialog().isShowing());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(prefs.getBoolean("displayHelpAtStart", true));
		start();
		// Whether or not a new help dialog was made, the latest dialog must not be showing.
		assertFalse(dialog().isShowing());
	}

	@Test
	public void searchNarrowsByNameIgnoringCase() throws Exception {
		MainActivity a = start();
		EditText search = (EditText) a.findViewById(R.id.editText1);
		// Only banana contains "an" in any case, which shows that the filter ignores case. waitFor
		// is needed because filtering finishes asynchronously.
		search.setText("AN");
		waitFor(() -> shown(a).equals(asList("banana")));
		search.setText("");
		// Clearing the text restores the full sorted list.
		waitFor(() -> shown(a).equals(asList("Apple", "banana", "cherry")));
	}

	@Test
	public void tappingRowTogglesItsCheck() throws Exception {
		MainActivity a = start();
		// Row 1 is banana; both the App model and the row's CheckBox must change together.
		CheckBox box = (CheckBox) list(a).getChildAt(1).findViewById(R.id.itemCheckBox);
		App app = (App) list(a).getItemAtPosition(1);
		tapRow(a, 1);
		assertTrue(app.isChecked() && box.isChecked());
		tapRow(a, 1);
		assertFalse(app.isChecked() || box.isChecked());
	}

	@Test
	public void contextMenuSharesOneApk() throws Exception {
		MainActivity a = start();
		// Item 1 in row 1's menu shares banana, whose stream Uri is its source file.
		contextMenu(a, 1, 1);
		Intent share = chosen(a);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(apk("sys.banana"), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void contextMenuSavesOneApkOrSaysItFailed() throws Exception {
		MainActivity a = start();
		assertEquals("برنامه با موفقیت در حافظه خارجی شما در پوشه MyApps ذخیره شد",
				toastOf(() -> contextMenu(a, 0, 2)));
		assertArrayEquals("app.apple".getBytes(), saved("app.apple"));

		// Deleting cherry's APK makes its copy fail, so the failure toast must appear instead.
		new File(apk("app.cherry").getPath()).delete();
		assertEquals("خطایی در ذخیره رخ داد", toastOf(() -> contextMenu(a, 2, 2)));
	}

	@Test
	public void shareButtonSharesCheckedApks() throws Exception {
		MainActivity a = start();
		// With nothing checked, the share button only shows a toast and starts no activity.
		assertEquals("هیچ برنامه ای انتخاب نشده", toastOf(() -> button(a, R.string.share).performClick()));
		assertNull(shadowOf(a).getNextStartedActivity());

		tapRow(a, 0);
		tapRow(a, 2);
		button(a, R.string.share).performClick();
		// The confirmation message carries the number of checked apps, 2 here.
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("2"));
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent share = chosen(a);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		// Streams follow list order: Apple from row 0, then cherry from row 2.
		assertEquals(asList(apk("app.apple"), apk("app.cherry")), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void storeButtonSavesCheckedApks() throws Exception {
		MainActivity a = start();
		// Rows 0 and 1 are Apple and the updated system app banana; both must be copied with their
		// original bytes.
		tapRow(a, 0);
		tapRow(a, 1);
		button(a, R.string.store).performClick();
		assertEquals("برنامه ها با موفقیت در حافظه خارجی شما در پوشه MyApps ذخیره شدند",
				toastOf(() -> click(dialog(), AlertDialog.BUTTON_POSITIVE)));
		assertArrayEquals("app.apple".getBytes(), saved("app.apple"));
		assertArrayEquals("sys.banana".getBytes(), saved("sys.banana"));
	}

	@Test
	public void settingsChangeReloadsTheList() throws Exception {
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.action_settings_txt);
		// Settings is started for a result, and that result is what makes MainActivity reload.
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());

		PreferencesActivity pa = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
		ListView prefList = pa.getListView();
		// The first preference is the showSystemApps toggle; clicking it stores true.
		prefList.performItemClick(prefList.getChildAt(0), 0, 0);
		assertTrue(prefs.getBoolean("showSystemApps", false));

		// Even a canceled result reloads the list, which then ends with Dates.
		shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
		waitFor(() -> shown(a).equals(asList("Apple", "banana", "cherry", "Dates")));
	}

	@Test
	public void updateCheckReadsTheServersFile() throws Exception {
		// The folder the server publishes; the app requests appupdate/appsharer/appsharer.auf
		// under it.
		File site = tmp.newFolder("site");
		File auf = new File(site, "appupdate/appsharer/appsharer.auf");
		File store = new File(tmp.getRoot(), "appmaker.p12");
		String bin = System.getProperty("java.home") + "/bin/";
		// keytool makes an RSA key whose name and subject alternative name match the update host,
		// so hostname checks pass.
		assertEquals(0, new ProcessBuilder(bin + "keytool", "-genkeypair", "-keystore", store.getPath(), "-storepass", "secret",
				"-keyalg", "RSA", "-dname", "CN=appmaker.example", "-ext", "SAN=dns:appmaker.example").start().waitFor());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(store, "secret".toCharArray()));
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		// Making a factory that trusts only that certificate the default lets HttpsURLConnection
		// in this JVM accept the local server.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		// Port 0 makes UpdateServer.java pick a free proxy port, which it prints on its first
		// line.
		Process server = new ProcessBuilder(bin + "java", "stubs/UpdateServer.java",
				site.getPath(), "0", store.getPath(), "secret").start();
		try {
			// Removes everything up to the last space, leaving the port number.
			String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().replaceAll(".* ", "");
			// Routing HTTPS through that proxy sends the app's request for the update host to the
			// local server.
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", port);
			MainActivity a = start();
			Runnable check = () -> shadowOf(a).clickMenuItem(R.id.action_check_update);

			// With no file yet, the server answers 404 and the app shows its connection error.
			assertEquals("خطایی در اتصال رخ داد ، لطفا اتصال خود به اینترنت را بررسی نمایید", toastOf(check));
			auf.getParentFile().mkdirs();
			// Three fields, one fewer than the valid cases below, gives the input-length error.
			Files.write(auf.toPath(), "UpdateOK;1;http://dl.example/a.apk".getBytes());
			assertEquals("خطایی در طول اطلاعات ورودی رخ داد ، لطفا با پشتیبانی تماس بگیرید", toastOf(check));
			// A first field other than UpdateOK gives the verification error.
			Files.write(auf.toPath(), "Failed;2;http://dl.example/a.apk;New".getBytes());
			assertEquals("خطایی در تایید اطلاعات ورودی رخ داد ، لطفا با پشتیبانی تماس بگیرید", toastOf(check));
			// Version 1 is not newer, so the app reports that it is current.
			Files.write(auf.toPath(), "UpdateOK;1;http://dl.example/a.apk;New".getBytes());
			assertEquals("شما از آخرین نسخه برنامه استفاده می کنید", toastOf(check));

			Files.write(auf.toPath(), "UpdateOK;2;http://dl.example/a.apk;New things".getBytes());
			check.run();
			// A progress dialog shows while the check runs; the test waits until it is replaced by
			// the result dialog.
			waitFor(() -> !(dialog() instanceof ProgressDialog));
			// Version 2 is newer, so the dialog message ends with the fourth field.
			assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("New things"));
			// Accepting the update opens the download Uri from the third field in a VIEW intent.
			click(dialog(), AlertDialog.BUTTON_POSITIVE);
			Intent view = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse("http://dl.example/a.apk"), view.getData());
		} finally {
			// Stops the server and removes the proxy properties so that later tests in this JVM
			// connect directly.
			server.destroy();
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	@Test
	public void aboutShowsVersionAndMails() throws Exception {
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.action_about);
		AlertDialog about = dialog();
		// The about dialog's view is a TextView that includes the version name.
		assertTrue(((TextView) shadowOf(about).getView()).getText().toString().contains("نسخه برنامه: 1.0"));
		// The positive button starts a mailto VIEW intent.
		click(about, AlertDialog.BUTTON_POSITIVE);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
	}
}
