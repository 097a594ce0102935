/*
 * Holds app-wide settings in one lazily created instance. These are the push host and port read
 * from Remark, a sorted list of phone country regions, and the photo and video storage
 * directories. The constructor reads the push settings and builds the region list on the calling
 * thread. It then starts a background task that creates the directories, so getPhotoDir() and
 * getVideoDir() return null until that task has run. init() and getInstance() create the instance
 * only when none exists.
 */
package com.ralnevia.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.ralnevia.android.meta.PhoneCountryRegion;
import com.ralnevia.android.util.Logger;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AppConfig {
	private static final String logTag = AppConfig.class.getSimpleName();
	private List<PhoneCountryRegion> countryRegions;
	private File photoDir;
	private File videoDir;
	private File storageDir;

	public File getVideoDir() {
		return videoDir;
	}

	private static AppConfig instance = null;

	public static final PhotoUploadManager.ServiceType photoServiceType = PhotoUploadManager.ServiceType.PHOTO_SERVICE_TYPE_QINIU;

	private String pushHost;
	private int pushPort;
	private InputStream pushCertificateStream;

	public List<PhoneCountryRegion> getCountryRegions() {
		return countryRegions;
	}

	public String getPushHost() {
		return pushHost;
	}

	public int getPushPort() {
		return pushPort;
	}

	/**
	 * The push settings and the region list are ready when the constructor returns. Storage setup
	 * is started without a callback, so nothing here waits for the directories.
	 */
	private AppConfig(Context context) {
		readPushConfig();
		loadCountryRegions(context);
		initStorageAsync(context, null);
	}

	private void readPushConfig() {
		pushHost = Remark.getInstance().getPushHost();
		pushPort = Remark.getInstance().getPushPort();

		// getBytes() with no charset encodes the certificate text in the platform default charset.
		pushCertificateStream = new ByteArrayInputStream(Remark.getInstance().getPushCertificate().getBytes());
	}

	public interface StorageCallback {
		public void onStorageReady();
	}

	/**
	 * initDirectories runs on a worker thread. The listener, if one is given, is called on the
	 * main thread once that work is done. The constructor passes null, so nothing is notified.
	 */
	private void initStorageAsync(final Context context, final StorageCallback listener) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				initDirectories(context);

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if(listener != null) {
					listener.onStorageReady();
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * A null argument does nothing, and an existing directory is left alone. A plain file at the
	 * path is deleted first, and mkdirs is tried only if that delete succeeds. A missing path is
	 * created with any parent directories. Only a successful creation is logged; failures are
	 * silent.
	 */
	private void createDirectory(File directory) {
		boolean willCreate = false;
		if (directory != null) {
			if (directory.exists()) {
				if (directory.isDirectory()) {
					willCreate = false;
				} else {
					if (directory.delete()) {
						willCreate = true;
					}
				}
			} else {
				willCreate = true;
			}

			if (willCreate) {
				if (directory.mkdirs()) {
					Logger.debug(logTag, "create directory " + directory.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * With external storage mounted, the photo directory becomes <external root>/remark/photo, for
	 * example /sdcard/remark/photo. Otherwise the photo and video directories go under the app's
	 * private files directory.
	 */
	private void initDirectories(Context context) {
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED)) {
			storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "remark");
			createDirectory(storageDir);
		} else {
			storageDir = context.getFilesDir();
		}

		if(storageDir != null) {
			photoDir = new File(storageDir.getAbsolutePath() + File.separator + "photo");
			createDirectory(photoDir);

			videoDir = new File(storageDir.getAbsolutePath() + File.separator + "video");
			createDirectory(videoDir);
		} else {
			photoDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "photo");
			videoDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "video");

			createDirectory(photoDir);
			createDirectory(videoDir);
		}
	}

	/**
	 * With a null context the list stays null. Otherwise each region that libphonenumber supports
	 * is paired with its calling code, for example "FR" gives 33.
	 */
	private void loadCountryRegions(Context context) {
		if (context == null) {
			return;
		}
		countryRegions = new ArrayList<PhoneCountryRegion>();

		final Set regionCodeSet = PhoneNumberUtil.getInstance().getSupportedRegions();

		for (Object aRegionCodeSet : regionCodeSet) {
			String regionCode = (String) aRegionCodeSet;
			for (Locale locale : Locale.getAvailableLocales()) {
				// The first locale whose country matches supplies the display name, and the break
				// keeps one entry per region. Regions with no matching locale are left out of the
				// list.
				if (locale.getCountry().equals(regionCode)) {
					PhoneCountryRegion region = new PhoneCountryRegion(locale.getDisplayCountry(),
							PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode), regionCode);
					countryRegions.add(region);
					break;
				}
			}
		}

		// The ordering is whatever PhoneCountryRegion.toString() returns, compared as strings.
		Collections.sort(countryRegions, new Comparator<PhoneCountryRegion>() {
			@Override
			public int compare(PhoneCountryRegion lhs, PhoneCountryRegion rhs) {
				return lhs.toString().compareTo(rhs.toString());
			}
		});
	}

	public File getPhotoDir() {
		return photoDir;
	}

	/**
	 * Only the first call creates the instance; later calls are ignored, whatever context they
	 * pass.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new AppConfig(context);
		}
	}

	/**
	 * The context matters only when no instance exists yet.
	 */
	public static AppConfig getInstance(Context context) {
		if (instance == null) {
			init(context);
		}
		return instance;
	}
}
