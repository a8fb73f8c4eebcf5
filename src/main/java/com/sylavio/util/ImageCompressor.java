/*
 * Produces a smaller copy of an image in a directory on external storage. compressImage chooses by
 * file name and size: a GIF up to 1 MB is returned as it is, files over 100 KB are decoded at
 * reduced size and re-encoded, and smaller files go through copyFile. For files of API 14 and
 * above that are WebP, copyFile converts them to JPEG and falls back to a byte copy if that fails.
 */
package com.sylavio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class ImageCompressor {
	private static void copyFile(String fromFilePath, String toFilePath) {
		if (Build.VERSION.SDK_INT >= 14) {
			try {
				if (ImageTypeUtil.getImageType(fromFilePath) == ImageTypeUtil.ImageType.WEBP) {
					saveAsJpeg(fromFilePath, toFilePath);
					// An empty target after saveAsJpeg means decoding or encoding failed, so the
					// raw bytes are copied instead unless source and target are the same path.
					if (new File(toFilePath).length() == 0 && (StringUtil.isEmpty(fromFilePath) || !fromFilePath.equals(toFilePath))) {
						FileUtil.copyFile(new File(fromFilePath), new File(toFilePath));
					}
				} else {
					if (StringUtil.isEmpty(fromFilePath) || !fromFilePath.equals(toFilePath)) {
						FileUtil.copyFile(new File(fromFilePath), new File(toFilePath));
					}
				}
			} catch (Exception e) {
				if (StringUtil.isEmpty(fromFilePath) || !fromFilePath.equals(toFilePath)) {
					FileUtil.copyFile(new File(fromFilePath), new File(toFilePath));
				}
			}
		} else {
			if (StringUtil.isEmpty(fromFilePath) || !fromFilePath.equals(toFilePath)) {
				FileUtil.copyFile(new File(fromFilePath), new File(toFilePath));
			}
		}
	}

	public static File compressImage(Context context, String filePath, String newDir, String targetName) {
		File fileNew = null;
		// An empty filePath or newDir, or a source file that does not exist, makes the method
		// return null.
		if (!StringUtil.isEmpty(filePath) && !StringUtil.isEmpty(newDir)) {
			File fileOld = new File(filePath);
			if (fileOld.exists()) {
				File dir = new File(Environment.getExternalStorageDirectory(), newDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				fileNew = new File(dir, targetName);
				long sizeByte = fileOld.length();
				long sizeKb = sizeByte / 1024;
				String targetNameOld = filePath.substring(filePath.lastIndexOf("/") + 1);
				if (targetNameOld.toLowerCase().contains(".gif")) {
					// The size is in whole KB from integer division, so 1,048,575 bytes counts as
					// 1023 KB and is kept. GIFs are detected by a ".gif" name, not by content.
					if (sizeKb <= 1024) {
						fileNew = fileOld;
						return fileNew;
					} else {
						if (context != null) {
							ToastUtil.showSingleToast(context.getApplicationContext(), "GIF图大于1MB，将被压缩成静态图片");
						}
					}
				}
				if (sizeKb > 100) {
					// Quality drops as size grows: 101 KB gives 79, and 200 KB gives 40, which is
					// raised to the floor of 50.
					int quality = (int) (8000.0 / sizeKb);
					int finalQ = quality < 50 ? 50 : quality;
					Bitmap mBitmap = decodeScaledBitmap(filePath);
					try (FileOutputStream out = new FileOutputStream(fileNew)) {
						if (targetNameOld.toLowerCase().contains(".gif")) {
							mBitmap.compress(Bitmap.CompressFormat.PNG, finalQ, out);
						} else {
							if (targetNameOld.toLowerCase().contains(".png")) {
								// RGB_565 has no alpha, so painting white first turns transparent
								// areas white in the JPEG.
								Bitmap newBmp = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.RGB_565);   
								Canvas canvas = new Canvas(newBmp);  
								canvas.drawColor(Color.WHITE);
								canvas.drawBitmap(mBitmap, 0, 0, null);  
								mBitmap.recycle();
								mBitmap = newBmp;
							}
							mBitmap.compress(Bitmap.CompressFormat.JPEG, finalQ, out);
						}
						out.flush();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Frees the decoded bitmap, or for PNGs the flattened copy, whether or not
						// compression succeeded.
						if (mBitmap != null && !mBitmap.isRecycled()) {
							mBitmap.recycle();
						}
					}
				} else {
					copyFile(fileOld.getAbsolutePath(), fileNew.getAbsolutePath());
				}
			}
		}
		return fileNew;
	}

	public static Bitmap decodeScaledBitmap(String pathName) {
		//图片变小，节约内存
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass reads only the dimensions, so bmp is null and the catch below returns null.
		options.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(pathName, options);
		int w = 1200;
		if (options.outWidth > w) {
			// A width of 3000 gives a scale of 2.5, rounded up to an inSampleSize of 3. Height is
			// never checked.
			float scale = options.outWidth / (float) w;
			options.inSampleSize = (int) Math.ceil(scale); //宽>1200压缩
		}
		// RGB_565 uses 2 bytes per pixel where ARGB_8888 uses 4, and it drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(pathName, options);
		} catch (Exception e) {
			bitmap = bmp;
		}
		return bitmap;
	}

	public static void saveAsJpeg(String fromFilePath, String toFilePath) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeFile(fromFilePath, opts);
			File tagetFile = new File(toFilePath);
			// getParentFile() is null for a bare file name, which throws and is caught below.
			if (!tagetFile.getParentFile().exists()) {
				tagetFile.getParentFile().mkdirs();
			}
			try (FileOutputStream fileStream = new FileOutputStream(tagetFile)) {
				// If the image cannot be decoded, bitmap is null and this call throws after the
				// stream has already created an empty target file. That empty file is what the
				// length check in copyFile detects.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileStream);
				fileStream.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
}
