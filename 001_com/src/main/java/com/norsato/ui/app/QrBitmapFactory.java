package com.norsato.ui.app;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class QrBitmapFactory {

	private static int defaultWidth = 200;
	private static int defaultHeight = 200;

	public static Bitmap encodeBitmap(String contents, int size) {
		return renderBitmap(contents, BarcodeFormat.QR_CODE, size);
	}

	private static Bitmap renderBitmap(String contents, BarcodeFormat type, int imageSize) {
		QRCodeWriter writer = new QRCodeWriter();

		BitMatrix matrix = null;
		try {
			matrix = writer.encode(contents, type, imageSize, imageSize, null);

		} catch (WriterException | IllegalArgumentException e) {
			// Also empty contents, which the writer refuses: a ticket without an id gets no code,
			// and TicketActivity hides its QR view.
			e.printStackTrace();
			return null;
		}
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// One int per pixel, stored row by row, so offset y*width starts row y.
		int[] pixels = new int[width * height];
		Bitmap bitmap = null;
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				// Set cells become opaque black, the others opaque white.
				pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
