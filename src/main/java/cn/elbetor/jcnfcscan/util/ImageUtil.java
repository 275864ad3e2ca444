/*
 * Draws a view into an ARGB bitmap and saves it as a PNG in the app cache, named with a
 * millisecond timestamp. It returns the path, or an empty string on any failure.
 */
package cn.elbetor.jcnfcscan.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtil {

	/**
	 * 把界面（如曲线图）画成PNG文件，返回文件路径，失败返回空串。未布局过的界面（所在页签还没打开）先按屏幕宽度布局。
	 */
	public static String captureImage(View view) {
		try {
			if (view.getWidth() == 0 || view.getHeight() == 0) {
				DisplayMetrics dm = view.getResources().getDisplayMetrics();
				// A view that was never laid out has zero size, and createBitmap would throw. It
				// is therefore first measured at full screen width and half screen height.
				view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(dm.heightPixels / 2, View.MeasureSpec.EXACTLY));
				view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			}
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			File file = new File(view.getContext().getCacheDir(), "chart_" + System.currentTimeMillis() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
