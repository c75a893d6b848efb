/*
 * Builds a shareable picture in three AsyncTask stages. onPreExecute runs on the UI thread, reads
 * the text color and loads the background bitmap, preferring the first type-0 banner file and
 * falling back to the bundled mainbg drawable. doInBackground draws five centered lines of text
 * over that background into a new bitmap and writes it as a PNG. onPostExecute then reports the
 * result. The background field carries the bitmap from the first stage to the second.
 */
package com.vellelor.healthroad.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;

import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.MyApplication;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.datamodel.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Draws the share image over a banner background and writes it to StoragePaths.getShareImageFile.
 * The callback fires on the UI thread when the task ends, and only if the image was written.
 */
public class ShareImageTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Set in the constructor or in onPreExecute and read by the later stages; background must be
     * non-null by the time doInBackground runs.
     */
    private Context context;
    private Bitmap background;
	private Float totalDistance;
	private int textColor;
	private Callback callback;
	

	public ShareImageTask(Context context, Float totalDistance, Callback callback) {
		this.context = context;
		this.totalDistance = totalDistance;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		textColor = ContextCompat.getColor(context, R.color.white);
		String bannerName = "";
        // load original bitmap of banner from file
		DatabaseHelper db = new DatabaseHelper(context);
		db.initDatabase();
        ArrayList<FileInfo> fileInfos = db.loadBanners();
        int i;
        // Stops at the first FileInfo whose type is 0. If the loop runs to the end, i equals the
        // list size and the fixed fallback name is used; an empty list takes that path too, since
        // the loop never runs.
        for (i = 0; i < fileInfos.size(); ++i) {
            FileInfo info = fileInfos.get(i);
            if (info.getType() == 0) {
                bannerName = info.getLocalPath();
                break;
            }
        }
        if (i == fileInfos.size()) {
            bannerName = "nistksjdf";
        }
		// Closed once the banner name is known, before any image decoding.
		db.close();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		String path = StoragePaths.getBannersDir(context) + File.separator + bannerName;
        // When no file exists at that path in the banners directory, the bundled mainbg drawable
        // is decoded instead.
        if (new File(path).exists()) {
			background = BitmapFactory.decodeFile(path, options);
		} else {
			background = BitmapFactory.decodeResource(context.getResources(), R.drawable.mainbg);
		}
		super.onPreExecute();
	}

	@Override
    protected Boolean doInBackground(Void... params) {
		// generate image for sharing

		int bgHeight = background.getHeight();
        int bgWidth = background.getWidth();

		// All sizes follow the background height. E.g. a 1300-pixel-tall background gives main
		// text 100, small text 72 and y 325, so the five baselines fall at 325, 497, 975, 1083 and
		// 1191.
		int mainTextSize = bgHeight / 13;
		int smallTextSize = bgHeight / 18;

        // Every paint centers its text, so x is the horizontal center of each line, one third of
        // the width from the left.
        int x = bgWidth / 3;
		int y = bgHeight / 4;

        // Create a resource for the modified output bitmap
        Bitmap outputBitmap = Bitmap.createBitmap(bgWidth,
                bgHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new android.graphics.Canvas(outputBitmap);

		Paint appNamePaint = new Paint();
		appNamePaint.setColor(textColor);
		appNamePaint.setTypeface(MyApplication.getBoldTypeface(context));
		appNamePaint.setTextSize(mainTextSize);
		appNamePaint.setShadowLayer(2, 1, 1, Color.BLACK);
		appNamePaint.setStyle(Paint.Style.FILL);
		appNamePaint.setDither(false);
		appNamePaint.setAntiAlias(true);
		appNamePaint.setTextAlign(Paint.Align.CENTER);
		appNamePaint.setSubpixelText(false);
		Paint sloganPaint = new Paint();
		sloganPaint.setColor(textColor);
		sloganPaint.setTypeface(MyApplication.getTypeface(context));
		sloganPaint.setTextSize(smallTextSize);
		sloganPaint.setShadowLayer(2, 1, 1, Color.BLACK);
		sloganPaint.setStyle(Paint.Style.FILL);
		sloganPaint.setDither(false);
		sloganPaint.setAntiAlias(true);
		sloganPaint.setTextAlign(Paint.Align.CENTER);
		sloganPaint.setSubpixelText(false);
		Paint websitePaint = new Paint();
		websitePaint.setColor(textColor);
		websitePaint.setTypeface(MyApplication.getTypeface(context));
		websitePaint.setTextSize(smallTextSize);
		websitePaint.setShadowLayer(2, 1, 1, Color.BLACK);
		websitePaint.setStyle(Paint.Style.FILL);
		websitePaint.setDither(false);
		websitePaint.setAntiAlias(true);
		websitePaint.setTextAlign(Paint.Align.CENTER);
		websitePaint.setSubpixelText(false);
		TextPaint titlePaint = new TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		// The background is drawn first so the text lands on top of it. titlePaint has only its
		// anti-alias flag at this point and is set up for text afterwards.
		canvas.drawBitmap(background, 0, 0, titlePaint);

		titlePaint.setColor(textColor);
		titlePaint.setTypeface(MyApplication.getTypeface(context));
		titlePaint.setTextSize(mainTextSize);
		titlePaint.setShadowLayer(2, 1, 1, Color.BLACK);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setStyle(Paint.Style.FILL);
		titlePaint.setDither(false);
		titlePaint.setAntiAlias(true);
		titlePaint.setSubpixelText(false);

		Paint subtitlePaint = new Paint();
		subtitlePaint.setColor(textColor);
		subtitlePaint.setTypeface(MyApplication.getTypeface(context));
		subtitlePaint.setTextSize(mainTextSize);
		subtitlePaint.setShadowLayer(2, 1, 1, Color.BLACK);
		subtitlePaint.setTextAlign(Paint.Align.CENTER);
		subtitlePaint.setStyle(Paint.Style.FILL);
		subtitlePaint.setDither(false);
		subtitlePaint.setAntiAlias(true);
		subtitlePaint.setSubpixelText(false);

		canvas.drawText(context.getString(R.string.man_to_jadeh_tandorosti_am),
				x,
				y,
				titlePaint);

		canvas.drawText(context.getString(R.string.bia_baham_rah_berim),
				x,
				y + mainTextSize + smallTextSize,
				subtitlePaint);

		canvas.drawText(context.getString(R.string.app_name),
				x,
				y * 3,
				appNamePaint);

		canvas.drawText(context.getString(R.string.ham_tandorosti_dare),
				x,
				(int) (y * 3 + smallTextSize * 1.5),
				sloganPaint);

		canvas.drawText(context.getString(R.string.text_of_address_website),
				x,
				y * 3 + smallTextSize * 3,
				websitePaint);



        // A failed write is logged and returns false, so onPostExecute does not call onFinished.
		return writeShareImage(outputBitmap);
    }

    /**
     * Compresses the bitmap to PNG in memory, then writes the bytes to the share file, replacing
     * any earlier one. createNewFile throws if the images directory does not exist, and any
     * IOException yields false.
     */
    private boolean writeShareImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        try {
            StoragePaths.getShareImageFile(context).createNewFile();
            FileOutputStream fos = new FileOutputStream(StoragePaths.getShareImageFile(context).getAbsoluteFile());
            try {
                fos.write(imageBytes);
                fos.flush();
            } finally {
                // Closing in finally releases the stream even when write or flush throws.
                fos.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

	@Override
	protected void onPostExecute(Boolean written) {
		if (written)
			callback.onFinished();
		super.onPostExecute(written);
	}

	public interface Callback {
		public void onFinished();
	}
}
