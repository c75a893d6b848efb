/*
 * A static helper whose save method blocks on Picasso's synchronous get, so it must run off the
 * main thread. It then writes the bitmap into the file and closes the stream even when writing
 * throws.
 */
package com.vellelor.healthroad.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fetches an image through Picasso and writes it to a file as PNG, for the image downloaders.
 */
final class ImageSaver {

    private ImageSaver() {
    }

    static void save(Context context, String url, File file) throws IOException {
        Bitmap bmp = Picasso.with(context).
                load(url).get();
        //save to file
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value 100 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } finally {
            fos.close();
        }
    }
}
