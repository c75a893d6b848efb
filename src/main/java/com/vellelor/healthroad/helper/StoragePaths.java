/*
 * Builds File paths under the app's internal files directory for banners, sponsor files, the share
 * image and the profile picture. It only composes paths and creates no directories.
 */
package com.vellelor.healthroad.helper;

import android.content.Context;

import java.io.File;

public class StoragePaths {

	public static File getAppFilesDir(Context context) {
		return context.getFilesDir();
	}

	public static File getBannersDir(Context context) {
		String bannerFileName = "Banners";
		return new File(getAppFilesDir(context) + File.separator + bannerFileName);
	}

	public static File getSponsorDir(Context context) {
		String sponsorFileName = "Sponsor";
		return new File(getAppFilesDir(context) + File.separator + sponsorFileName);
	}

	/**
	 * Resolves to the same images directory as getImagesDir, so the share image and MyProfile sit
	 * side by side.
	 */
	public static File getShareImageFile(Context context) {
		String shareImageName = "shareImage.png";
		String shareImageDirName = "images";
		return new File(new File(getAppFilesDir(context), shareImageDirName), shareImageName);
	}

	public static File getMyProfileFile(Context context) {
		return new File(getImagesDir(context), "MyProfile");
	}

	public static File getImagesDir(Context context) {
		return new File(getAppFilesDir(context) + File.separator + "images");
	}
}
