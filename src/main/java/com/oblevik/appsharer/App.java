/*
 * Holds one installed application's display data: the label and icon are looked up through the
 * package manager when the ApplicationInfo is set, next to a checked flag that starts false.
 */
package com.oblevik.appsharer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

public class App {
	private Drawable icon;
	private String name;
	private String packageName;
	private boolean checked;
	private ApplicationInfo appinfo = new ApplicationInfo();

	public App(ApplicationInfo ai, Context cont) {
		setAppInfo(ai, cont);
		setChecked(false);
	}

	boolean isChecked() {
		return this.checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	ApplicationInfo getAppInfo() {
		return this.appinfo;
	}

	void setAppInfo(ApplicationInfo ai, Context cont) {
		this.appinfo = ai;
		// The label and icon are loaded here, so the getters never query the package manager, and
		// a new call replaces all three fields.
		this.name = this.appinfo.loadLabel(cont.getPackageManager()).toString();
		this.icon = this.appinfo.loadIcon(cont.getPackageManager());
		this.packageName = this.appinfo.packageName;
	}
	public String getName() {
		return this.name;
	}
	
	public String getPackageName() {
		return this.packageName;
	}

	public Drawable getIcon() {
		return this.icon;
	}
}
