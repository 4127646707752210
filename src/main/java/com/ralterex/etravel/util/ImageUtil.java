/*
 * Loads images into ImageViews through four shared loaders that differ in three ways: whether they
 * keep a copy on external storage, whether they crop to a circle, and which placeholder they show.
 * get looks first in the loader's memory map, then in the storage file named by cacheFile. Failing
 * both, it starts a thread that downloads, stores and shapes the image and posts it back to the
 * main thread. Each loader's memory map keeps every image it has shown, since entries are only
 * ever added.
 */
package com.ralterex.etravel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ralterex.etravel.R;

import org.nutz.lang.Files;
import org.nutz.lang.Lang;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片加载：内存缓存、SD卡缓存（Etravel/下，文件名为 md5(url).后缀），可切成圆形
 */
public class ImageUtil {
	/** 大图，缓存到SD卡 */
	public static final ImageUtil IMAGE_SD_CACHE = new ImageUtil(true, false, R.drawable.icon_5_2);
	/** 列表小图，缓存到SD卡 */
	public static final ImageUtil IMAGE_SD_CACHE_LIST = new ImageUtil(true, false, R.drawable.icon_7_5);
	/** 圆形头像，缓存到SD卡 */
	public static final ImageUtil IMAGE_SD_CACHE_ROUND = new ImageUtil(true, true, R.drawable.icon_7_5);
	/** 圆形头像，只在内存中缓存，换头像后重新下载 */
	public static final ImageUtil ICON_CACHE_ROUND = new ImageUtil(false, true, R.drawable.wodezhanghao_03);

	/**
	 * Downloads finish on worker threads; this handler moves the map update and setImageBitmap
	 * onto the main thread.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * Keyed by the full address and holding shaped bitmaps; it is written only in get and in
	 * runnables run by MAIN.
	 */
	private final Map<String, Bitmap> memory = new HashMap<String, Bitmap>();
	private final boolean sdCache;
	private final boolean round;
	private final int placeholder;

	private ImageUtil(boolean sdCache, boolean round, int placeholder) {
		this.sdCache = sdCache;
		this.round = round;
		this.placeholder = placeholder;
	}

	/**
	 * 列表图片
	 */
	public static void getImage(String url, ImageView view) {
		IMAGE_SD_CACHE_LIST.get(url, view);
	}

	/**
	 * Shows the image of url in view. Returns true when it was cached and is shown now; otherwise
	 * shows the placeholder, downloads the image in the background and returns false. The
	 * download is shown only if the view's tag still names this url (rows are recycled).
	 */
	public boolean get(final String url, final ImageView view) {
		// Blank addresses and addresses containing nophoto show the placeholder and never start a
		// download.
		if (url == null || url.trim().equals("") || url.contains("nophoto")) {
			view.setImageResource(placeholder);
			return false;
		}
		Bitmap bitmap = memory.get(url);
		final File file = cacheFile(url);
		// The file is read only when memory missed and this loader caches to storage. The result
		// goes through shape, so round loaders hold circles.
		if (bitmap == null && sdCache && file.exists())
			bitmap = shape(BitmapFactory.decodeFile(file.getAbsolutePath()));
		if (bitmap != null) {
			// Putting a storage hit into memory lets the next call for this address skip the file
			// read.
			memory.put(url, bitmap);
			view.setImageBitmap(bitmap);
			return true;
		}
		// The view shows the placeholder until the posted bitmap arrives.
		view.setImageResource(placeholder);
		new Thread() {
			public void run() {
				final Bitmap loaded = download(url, file);
				MAIN.post(new Runnable() {
					public void run() {
						// A failed download leaves the placeholder and caches nothing, so the next
						// get for this address tries again.
						if (loaded == null)
							return;
						memory.put(url, loaded);
						// An untagged view always takes the bitmap. A tagged view takes it only if
						// the tag still names this url, so a row reused for another item is not
						// overwritten.
						if (view.getTag() == null || url.equals(view.getTag()))
							view.setImageBitmap(loaded);
					}
				});
			}
		}.start();
		return false;
	}

	private Bitmap download(String url, File file) {
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies the whole response into memory first, so the same bytes can be both written
			// to the file and decoded.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			byte[] data = out.toByteArray();
			// The raw bytes are stored rather than the shaped bitmap, so a later storage hit is
			// shaped again in get.
			if (sdCache) {
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(data);
				fos.close();
			}
			return shape(BitmapFactory.decodeByteArray(data, 0, data.length));
		} catch (Exception e) {
			return null;
		}
	}

	private Bitmap shape(Bitmap bitmap) {
		// Passes null through untouched, so a failed decode never reaches toRoundBitmap.
		return bitmap != null && round ? toRoundBitmap(bitmap) : bitmap;
	}

	/**
	 * SD卡缓存文件：Etravel/md5(url).后缀
	 */
	private static File cacheFile(String url) {
		// The same address always maps to the same file: an address ending in .jpg becomes the md5
		// of the address plus .jpg, under Etravel.
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Etravel",
				String.format("%s.%s", Lang.md5(url), Files.getSuffixName(url)));
	}

	/**
	 * 切成圆形：以短边为直径，居中
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The circle is drawn first; SRC_IN then keeps the bitmap only where the circle was
		// painted.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centres the square crop: a 200×100 image gives size 100, left 50 and top 0.
		int left = (bitmap.getWidth() - size) / 2, top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}
}
