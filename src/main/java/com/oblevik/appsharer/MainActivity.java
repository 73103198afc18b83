/*
 * Lists the installed applications, lets the user tick rows or long-press one, and either shares
 * their APK files through a send chooser or copies them into a MyApps folder on external storage.
 * On creation, a background task reads the installed apps from the PackageManager and applies the
 * system-app preference. It stores the resulting adapter in the shared adapter field and attaches
 * it to the list when it finishes; the search box then filters that adapter. A second background
 * task fetches a semicolon-separated update descriptor over HTTP and compares its version with the
 * installed versionCode. File copies run on plain threads and report their outcome through a
 * Handler made on the UI thread.
 */
package com.oblevik.appsharer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends ActionBarActivity {

	/**
	 * Set by Updator on its background thread and attached to the list only in onPostExecute, so
	 * it stays null until the first load finishes.
	 */
	CustomList adapter;
	/**
	 * Loading dialog created in the Updator constructor, shown in onPreExecute and dismissed once
	 * the adapter is attached.
	 */
	ProgressDialog dlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
		super.onCreate(savedInstanceState);
		}catch(Exception e1)
		{}

		setContentView(R.layout.activity_main);

		// The list fills asynchronously, so every listener registered below must cope with an
		// empty list or a null adapter until the task ends.
		Updator updator = new Updator();
		updator.execute();

		ListView lv = (ListView) findViewById(R.id.listView1);
		// Both items use group 1 with ids 1 (share) and 2 (store); onContextItemSelected switches
		// on these ids, so the two places must change together.
		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("لطفا یک گزینه را انتخاب کنید");
				menu.add(1, 1, 1, "اشتراک گذاری");
				menu.add(1, 2, 2, "ذخیره");
			}
		});

		EditText inputSearch = (EditText) findViewById(R.id.editText1);
		inputSearch.addTextChangedListener(new TextWatcher() {

			// Filtering is delegated to the adapter's Filter; the null check covers typing before
			// the loader has built the adapter.
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				// When user changed the Text
				if (adapter != null)
					adapter.getFilter().filter(cs);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		// نمایش دستورالعمل برنامه در ابتدای اجرا، در صورت فعال بودن در تنظیمات
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The key defaults to true, so the help appears on first launch; only the positive button
		// stores false, and the negative button leaves the key as it is.
		boolean showHelp = sharedPrefs.getBoolean("displayHelpAtStart", true);
		if (showHelp) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("راهنما");

			String s = "به کمک این برنامه شما به راحتی می توانید برنامه های نصب شده خود را برای دیگران ارسال کنید و یا در حافظه ی گوشی ذخیره کنید.\n";
			s += "برای ارسال یا ذخیره یک برنامه کافیست آنرا در لیست پیدا کنید و با چند ثانیه کلیک بر روی نام برنامه از منوی باز شده عمل مورد نظر را انتخاب کنید.\n";
			s += "و یا می توانید چند گزینه را از لیست تیک زده و با فشردن دکمه های پایین ، به صورت هم زمان برنامه ها را ذخیره یا ارسال کنید. ";
			s += "برنامه های ذخیره شده در پوشه MyApp در حافظه داخلی (در صورت وجود) یا مموری کارت قرار می گیرند.";
			s += "\n";
			s += "\nقابلیت جستجو در لیست برنامه ها نیز وجود دارد که با تایپ کردن در مکان جستجو در بالای صفحه به طور اتوماتیک لیست را محدود می کند.\n";
			s += "برای نمایش برنامه های سیستمی و پاره ای تغییرات دیگر نیز می توانید بخش تنظیمات برنامه را تغییر دهید.";
			ad.setMessage(s);

			ad.setPositiveButton("عدم نمایش مجدد این پیام در شروع بعدی برنامه",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// commit writes synchronously, so the choice is persisted as soon as
							// the button is pressed.
							sharedPrefs.edit()
									.putBoolean("displayHelpAtStart", false)
									.commit();
						}
					});

			ad.setNegativeButton("نمایش مجدد این پیام در شروع بعدی برنامه",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			ad.show();
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position comes from the long-pressed row and is resolved through whatever adapter
		// the list currently holds.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		ListView lv = (ListView) findViewById(R.id.listView1);
		final CustomList cl = (CustomList) lv.getAdapter();
		switch (item.getItemId()) {
		case 1:
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			// The stream URI points at publicSourceDir, the path of the installed APK, and is sent
			// with the package-archive MIME type.
			share.setType("application/vnd.android.package-archive");
			share.putExtra(
					Intent.EXTRA_STREAM,
					Uri.fromFile(new File(((App) cl.getItem(info.position))
							.getAppInfo().publicSourceDir)));
			startActivity(Intent.createChooser(share, "ارسال از طریق"));
			break;
		case 2:
			// حالتی که بخواهیم تنها یک بار برنامه ای را در حافظه خارجی ذخیره
			// کنیم از این قسمت استفاده می کنیم
			// ========== ذخیره انتخاب شده ===========
			ProgressDialog dlgg = new ProgressDialog(this);
			dlgg.setMessage("لطفا صبر کنید تا ذخیره سازی برنامه ها به پایان برسد");
			dlgg.setTitle("ذخیره سازی");
			dlgg.setIndeterminate(false);
			dlgg.setCancelable(false);
			dlgg.show();

			// Created on the UI thread, because onContextItemSelected runs there, so runnables
			// posted from the worker below run on the UI thread where Toast can be shown.
			final Handler mHandler = new Handler();

			final Runnable okResult = new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this,
							"برنامه با موفقیت در حافظه خارجی شما در پوشه MyApps ذخیره شد",
							Toast.LENGTH_LONG).show();
				}
			};
			final Runnable errorResult = new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, "خطایی در ذخیره رخ داد",
							Toast.LENGTH_LONG).show();
				}
			};

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// The target folder is created on demand; mkdirs simply returns false if it
					// already exists.
					File sd = Environment.getExternalStorageDirectory();
					File dir = new File(sd.getAbsolutePath() + "/MyApps");
					dir.mkdirs();

					String to = sd.getAbsolutePath() + "/MyApps";
					String from = (((App) cl.getItem(info.position))
							.getAppInfo().publicSourceDir);
					FileChannel src = null, dst = null;
					try {
						// Splits the APK path at its last slash: for "/data/app/x-1.apk", str1 is
						// "/data/app" and str2 is "x-1.apk", so the copy lands at
						// "<external>/MyApps/x-1.apk".
						int end = from.lastIndexOf("/");
						String str1 = from.substring(0, end);
						String str2 = from.substring(end + 1,
								from.length());

						File source = new File(str1, str2);
						File destination = new File(to, str2);

						src = new FileInputStream(source)
								.getChannel();
						// FileOutputStream truncates an existing file, so saving the same app
						// twice overwrites the earlier copy.
						dst = new FileOutputStream(destination)
								.getChannel();
						// Copies src.size() bytes into the destination starting at position 0.
						dst.transferFrom(src, 0, src.size());
						src.close();
						dst.close();
						mHandler.post(okResult);
					} catch (Exception e) {
						// Failures while closing are swallowed so that the error toast is still
						// posted.
						try {
							src.close();
							dst.close();
						} catch (Exception e2) {
						}
						mHandler.post(errorResult);
					}
					// Reached after either outcome, so the non-cancelable dialog always goes away.
					dlgg.dismiss();
				}
			});
			t.start();
			break;
		}

		return true;
	}

	// --------------شروع------- قسمت مربوط به اشتراک گذاری برنامه ها
	// -------------
	public void btnShareClick(View v) {
		// Collects the ApplicationInfo of each entry whose App is checked, walking the adapter's
		// mApps list rather than the visible rows.
		final ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
		try {
			ListView lv = (ListView) findViewById(R.id.listView1);
			CustomList cl = (CustomList) lv.getAdapter();
			for (int i = 0; i < cl.mApps.size(); i++)
				if (cl.mApps.get(i).isChecked())
					apps.add(cl.mApps.get(i).getAppInfo());

			// With nothing ticked, a short toast is shown and no dialog appears.
			if (apps.size() == 0) {
				Toast.makeText(getApplicationContext(), "هیچ برنامه ای انتخاب نشده", Toast.LENGTH_SHORT).show();
				return;
			}

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("ارسال");
			ad.setMessage("آیا از اشتراک گذاری " + apps.size()
					+ " برنامه اطمینان دارید؟");
			ad.setPositiveButton("بله",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent share = new Intent();
							// One file URI per checked app goes into a single EXTRA_STREAM list;
							// for example, three ticked apps produce a three-element list.
							share.setAction(Intent.ACTION_SEND_MULTIPLE);
							share.setType("application/vnd.android.package-archive");

							ArrayList<Uri> files = new ArrayList<Uri>();

							for (int i = 0; i < apps.size(); i++)
								files.add(Uri.fromFile(new File(apps.get(i).publicSourceDir)));
							share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
							startActivity(Intent.createChooser(share, "ارسال از طریق"));
						}
					});
			ad.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			ad.show();
		} catch (Exception e1) {
			// Any exception while gathering the selection or building the dialog ends in this
			// toast instead of a crash.
			Toast.makeText(getApplicationContext(),
					"خطایی در ارسال برنامه ها رخ داد", Toast.LENGTH_SHORT).show();
			return;
		}

	}

	// --------------پایان------ قسمت مربوط به
	// اشتراک گذاری برنامه ها -------------

	// --------------شروع------- قسمت مربوط به ذخیره سازی برنامه ها در حافظه
	// خارجی -------------
	public void btnStoreClick(View v) {
		// Keeps the App objects themselves; the worker thread calls getAppInfo on each one only
		// after the user confirms.
		final ArrayList<App> apps = new ArrayList<App>();
		try {
			ListView lv = (ListView) findViewById(R.id.listView1);
			CustomList cl = (CustomList) lv.getAdapter();
			for (int i = 0; i < cl.mApps.size(); i++)
				if (cl.mApps.get(i).isChecked())
					apps.add(cl.mApps.get(i));

			if (apps.size() == 0) {
				Toast.makeText(getApplicationContext(), "هیچ برنامه ای انتخاب نشده", Toast.LENGTH_SHORT).show();
				return;
			}

			// ========= ذخیره کردن چند برنامه در حافظه خارجی ===============

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("ارسال");
			ad.setMessage("آیا از ذخیره " + apps.size() + "  برنامه اطمینان دارید؟");
			ad.setPositiveButton("بله", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ذخیره سازی برنامه های انتخاب شده
					ProgressDialog dlgg = new ProgressDialog(MainActivity.this);
					dlgg.setMessage("لطفا صبر کنید تا ذخیره سازی برنامه ها به پایان برسد");
					dlgg.setTitle("ذخیره سازی");
					dlgg.setIndeterminate(false);
					dlgg.setCancelable(false);
					dlgg.show();
					// onClick runs on the UI thread, so this Handler delivers the result toasts
					// there.
					final Handler mHandler = new Handler();
					final Runnable okResult = new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.this,
									"برنامه ها با موفقیت در حافظه خارجی شما در پوشه MyApps ذخیره شدند",
									Toast.LENGTH_LONG).show();
						}
					};
					final Runnable errorResult = new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.this, "خطایی در ذخیره رخ داد",
									Toast.LENGTH_LONG).show();
						}
					};
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							File sd = Environment.getExternalStorageDirectory();
							File dir = new File(sd.getAbsolutePath() + "/MyApps");
							dir.mkdirs();

							String to = sd.getAbsolutePath() + "/MyApps";

							FileChannel src = null, dst = null;
							try {
								// Apps are copied one after another. The first exception stops the
								// loop, leaves earlier copies in place and shows only the error
								// toast; for example, if the second of three fails, the first is
								// saved and the third is never tried.
								for (int i = 0; i < apps.size(); i++) {
									String from = apps.get(i).getAppInfo().publicSourceDir;
									int end = from.lastIndexOf("/");
									String str1 = from.substring(0, end);
									String str2 = from.substring(end + 1,from.length());
									File source = new File(str1, str2);
									File destination = new File(to, str2);

									src = new FileInputStream(source).getChannel();
									dst = new FileOutputStream(destination).getChannel();
									dst.transferFrom(src, 0, src.size());
									// Each channel pair is closed before src and dst are
									// reassigned on the next pass.
									src.close();
									dst.close();
								}
								mHandler.post(okResult);
							} catch (Exception e) {
								try {
									src.close();
									dst.close();
								} catch (Exception e2) {
								}
								mHandler.post(errorResult);
							}
							dlgg.dismiss();
						}
					});
					t.start();
				}
			});
			ad.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			ad.show();

		} catch (Exception e1) {
			String s = "خطایی در ارسال برنامه ها رخ داد";
			Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
			return;
		}
	}

	// --------------پایان-------- قسمت مربوط به ذخیره سازی برنامه ها در حافظه
	// خارجی -------------

	// --------------شروع------- قسمت مربوط به به روز رسانی برنامه
	// -------------

	private InputStream OpenHttpConnection(String urlString) throws IOException {
		// Returns the body stream only for HTTP 200; any other response code yields null. Every
		// failure during connect is rethrown as an IOException.
		InputStream in = null;
		int response = -1;

		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();

		// Non-HTTP schemes are rejected before any request is made.
		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			// Redirects are followed, so a 200 reached through a redirect still counts as success.
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK)
				in = httpConn.getInputStream();
		} catch (Exception ex) {
			throw new IOException("Error connecting");
		}
		return in;
	}

	/**
	 * Returns the whole response body as a string, or "" when connecting or reading fails, so
	 * callers treat "" as a failure.
	 */
	private String DownloadText(String URL) {
		int BUFFER_SIZE = 3000;
		InputStream in = null;
		try {
			in = OpenHttpConnection(URL);
		} catch (IOException e) {
			return "";
		}

		String str = "";
		InputStreamReader isr = new InputStreamReader(in);
		int charRead;
		char[] inputBuffer = new char[BUFFER_SIZE];
		try {
			// read returns -1 at end of stream, and also stops the loop on 0. Each pass appends at
			// most 3000 chars, so a 7000-char body takes at least three reads.
			while ((charRead = isr.read(inputBuffer)) > 0) {
				// ---convert the chars to a String---
				String readString = String.copyValueOf(inputBuffer, 0, charRead);
				str += readString;
				inputBuffer = new char[BUFFER_SIZE];
			}
			in.close();
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException e2) {
			}
			return "";
		}
		return str;
	}

	/**
	 * Its doInBackground call DownloadText(...) is a method invocation, so it resolves to the
	 * outer method of the same name and not to this class.
	 */
	private class DownloadText extends AsyncTask<String, Void, String> {

		ProgressDialog dlgg;

		@Override
		protected void onPreExecute() {
			// The dialog can be cancelled. Cancelling calls cancel(true), which makes AsyncTask
			// skip onPostExecute, so no result toast or update dialog follows.
			dlgg = ProgressDialog.show(MainActivity.this, "به روز رسانی",
					"در حال بررسی برای نسخه جدید", true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							DownloadText.this.cancel(true);
							Toast.makeText(MainActivity.this.getBaseContext(),
									"بررسی لغو شد", Toast.LENGTH_SHORT).show();
						}
					});
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// The descriptor URL is fixed; any exception becomes "", and finally closes the
				// dialog whether or not the download worked.
				return DownloadText("https://appmaker.example/appupdate/appsharer/appsharer.auf");
			} catch (Exception e) {
				return "";
			} finally {
				dlgg.dismiss();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result means the connection or the read failed.
			if(result == ""){
				String s = "خطایی در اتصال رخ داد ، لطفا اتصال خود به اینترنت را بررسی نمایید";
				Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
			}
			else{
				// Expects exactly four ';'-separated fields: the marker UpdateOK, an integer
				// version code, a download URI and a message. split drops trailing empty strings,
				// so an empty fourth field yields only three parts and triggers the length error.
				final String[] s = result.split(";");
				if (s.length != 4) {
					String ss = "خطایی در طول اطلاعات ورودی رخ داد ، لطفا با پشتیبانی تماس بگیرید";
					Toast.makeText(getApplicationContext(), ss, Toast.LENGTH_SHORT).show();
				} else if (!s[0].equals("UpdateOK")) {
					String ss = "خطایی در تایید اطلاعات ورودی رخ داد ، لطفا با پشتیبانی تماس بگیرید";
					Toast.makeText(getApplicationContext(), ss, Toast.LENGTH_SHORT).show();
				} else {

					// بررسی نسخه برنامه با نسخه جدید برای به روز رسانی
					int versionNumber = 0;
					int updateVersion = 0;
					// Both values start at 0. If the package lookup fails, parsing is skipped,
					// both stay 0 and the version-error toast below is shown.
					try {
						PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						versionNumber = pinfo.versionCode;
						updateVersion = Integer.parseInt(s[1]);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if (versionNumber == 0 && updateVersion == 0) {
						String ss = "خطایی در دریافت ورژن برنامه رخ داد ، لطفا با پشتیبانی تماس بگیرید";
						Toast.makeText(getApplicationContext(), ss, Toast.LENGTH_SHORT).show();
					} else {
						// Only a strictly newer code offers the download. For example, installed
						// 10 against descriptor 12 shows the dialog with s[3] as text and s[2] as
						// the link; 12 against 12 shows the latest-version toast.
						if (versionNumber < updateVersion) {
							AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
							ad.setTitle("به روز رسانی");
							ad.setMessage("ورژن جدیدی از برنامه وجود دارد\n" + s[3]);

							ad.setPositiveButton("دانلود", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s[2]));
									startActivity(intent);
								}
							});
							ad.setNegativeButton("مهم نیست",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									});
							ad.show();
						} else {
							String ss = "شما از آخرین نسخه برنامه استفاده می کنید";
							Toast.makeText(getApplicationContext(), ss,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	// --------------پایان-------- قسمت مربوط به به روز رسانی برنامه
	// -------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Two menu ids open settings; request code 0 is what onActivityResult checks to reload.
		if (id == R.id.action_settings_ico || id == R.id.action_settings_txt) {
			Intent i = new Intent(this, PreferencesActivity.class);
			startActivityForResult(i, 0);
			return true;
		} else if (id == R.id.action_check_update) {
			// An AsyncTask can run only once, so each check creates a new instance.
			DownloadText downtxt = new DownloadText();
			downtxt.execute();
			return true;
		} else if (id == R.id.action_about) {
			final TextView txtabout = new TextView(this);
			// ============اضافه کردن ورژن نرم افزار
			String ver = "";
			try {
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				ver = "نسخه برنامه: " + pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			txtabout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			SpannableString strmsg = new SpannableString(
					"ارسال و ذخیره برنامه ها \n" + ver
							+ "\n\n"
							+ "این برنامه توسط سامان رحیمی نوشته و به طور رایگان عرضه شده است."
							+ "\n" + "http://www.appmaker.example\n\n"
							+ "لطفا ایرادات برنامه و پیشنهادات خود را برای ما ارسال کنید تا در اسرع وقت بررسی شود."
							+ "\n" + "info@appmaker.example\n\n"
							+ "نسخه غیر رایگان این برنامه نیز ارائه شده که از نظر امکانات تفاوتی با نسخه رایگان ندارد. در صورت رضایت از برنامه برای حمایت از نویسنده ، لطفا نسخه غیر رایگان را خریداری بفرمایید.");
			txtabout.setText(strmsg);
			Linkify.addLinks(txtabout, Linkify.WEB_URLS);
			// The transform filter returns "", so each matched address becomes just the mailto URI
			// passed as the scheme, subject included.
			Pattern pattern1 = Pattern.compile("[a-zA-Z]+@appmaker.example");
			Linkify.addLinks(txtabout, pattern1,
					"mailto:info@appmaker.example?subject=در مورد برنامه ارسال و ذخیره برنامه ها",
					null, new Linkify.TransformFilter() {
						public String transformUrl(final Matcher match,
								String url) {
							return "";
						}
					});
			txtabout.setMovementMethod(LinkMovementMethod.getInstance());

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("درباره برنامه")
					.setView(txtabout)
					.setPositiveButton("ارسال پیام",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent browserIntent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("mailto:info@appmaker.example?subject=در مورد برنامه ارسال و ذخیره برنامه ها"));
									startActivity(browserIntent);
								}
							})
					.setNegativeButton("بستن",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			return false;
		}

		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 marks a return from settings; rerunning onCreate starts a new Updator, so
		// the list is rebuilt with the current showSystemApps value.
		if (requestCode == 0)
			onCreate(null);
	}

	/**
	 * The constructor runs where the task is created, which is onCreate on the UI thread, so the
	 * dialog is built there and shown in onPreExecute.
	 */
	private class Updator extends AsyncTask<Void, Void, Void> {

		public Updator() {
			dlg = new ProgressDialog(MainActivity.this);
			dlg.setMessage("در حال بارگذاری لیست برنامه ها\nلطفا کمی صبر کنید");
			dlg.setTitle("درحال بارگذاری");
			dlg.setIndeterminate(false);
			dlg.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			dlg.show();
		}

		protected Void doInBackground(Void... unused) {
			PackageManager pm = getPackageManager();
			List<ApplicationInfo> apps = pm.getInstalledApplications(0);
			ArrayList<ApplicationInfo> installedApp = new ArrayList<ApplicationInfo>();

			// خواندن تنظیمات
			// در صورتی که کاربر صلاح ندانند برنامه نمایش داده شود از لیست حذف می شود
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(MainActivity.this);
			boolean boolShowSystem = sharedPrefs.getBoolean("showSystemApps",
					false);

			// Updated system apps are always listed, other FLAG_SYSTEM apps only when
			// showSystemApps is true (default false), and all other apps always. For example, an
			// app with both SYSTEM and UPDATED_SYSTEM_APP set hits the first branch and is listed
			// even with the preference off.
			for (ApplicationInfo app : apps) { 
				if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) 
					installedApp.add(app);
				else if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
					if (boolShowSystem)
						installedApp.add(app);
				} else
					installedApp.add(app);
			}

			// Only the adapter is built here; attaching it to the ListView waits for onPostExecute
			// on the UI thread.
			adapter = new CustomList(MainActivity.this, installedApp);

			return null;
		}

		protected void onPostExecute(Void unused) { 
			ListView lv = (ListView) MainActivity.this.findViewById(R.id.listView1); 
			lv.setAdapter(adapter);

			// A tap flips the App's checked flag and copies it into the row's CheckBox; the share
			// and store buttons read the flag from App, not from the view.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { 

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Clicking Item toggle that item's selection.
					App ai = (App) parent.getItemAtPosition(position);
					if (ai.isChecked()) {
						ai.setChecked(false);
						CheckBox cb = (CheckBox) view.findViewById(R.id.itemCheckBox);
						cb.setChecked(ai.isChecked());
					} else {
						ai.setChecked(true);
						CheckBox cb = (CheckBox) view.findViewById(R.id.itemCheckBox);
						cb.setChecked(ai.isChecked());
					}
				}
			});

			// Dismissed only after the adapter and click listener are in place.
			dlg.dismiss();
		}
	}
}
