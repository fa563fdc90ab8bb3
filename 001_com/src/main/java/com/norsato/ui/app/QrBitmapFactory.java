package com.norsato.ui.app;

import android.graphics.Bitmap;

import com.a.a.c_2;

public final class QrBitmapFactory {

	private static int defaultWidth = 200;
	private static int defaultHeight = 200;

	public static Bitmap encodeBitmap(String contents, int size) {
		return renderBitmap(contents, com.a.a.a_2.kv, size);
	}

	private static Bitmap renderBitmap(String contents, com.a.a.a_2 type, int imageSize) {
		c_2 writer = new c_2();

		com.a.a.a.b_2 matrix = null;
		try {
			matrix = writer.a(contents, type, imageSize, 500, null);

		} catch (com.a.a.f e) {
			e.printStackTrace();
		}
		int width = matrix.width;
		int height = matrix.height;
		// One int per pixel, stored row by row, so offset y*width starts row y.
		int[] pixels = new int[width * height];
		Bitmap bitmap = null;
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				// Set cells become opaque black, 0xff000000. Others become -1, which is
				// 0xffffffff, opaque white.
				pixels[offset + x] = matrix.l(x, y) ? 0xff000000 : -1;
			}
		}
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
