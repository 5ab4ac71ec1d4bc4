/*
 * Decodes, downsamples and re-encodes image files, limiting images by total pixel count rather
 * than by width or height. Import runs in two stages: scaleImageToMegapixelLimit reads only the
 * bounds, picks a power-of-two sample factor and decodes within MAX_IMPORT_SIZE.
 * scaleBitmapToMegapixelLimit then resizes exactly to the import-size preference, and the result
 * overwrites the source file as PNG. Both stages get their factor from getScaleForMegapixelLimit,
 * and the pixel limits are read from shared preferences as strings.
 */
package com.ixtaro.mapover.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.widget.Toast;

import com.ixtaro.mapover.model.AppFileException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils
{
	// / <summary>
	// / Utility functions to support image operations
	// / </summary>
	private static final String LOG_TAG = ImageUtils.class.getSimpleName();
	public static final int MAX_PREVIEW_SIZE = 2000000; // max pixels to allow to save for preview bitmap

	private static final int DEFAULT_IMPORT_SIZE = 4000000; // default import image size in pixels
	private static final int MAX_IMPORT_SIZE = 24000000; // max image size allowed for import
	/**
	 * Pixel count that getImageOverlaySize returns when no preference is stored.
	 */
	private static final int DEFAULT_OVERLAY_SIZE = 4000000;

	// ================================================================
	// Image Helpers
	// ================================================================

	private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight)
	{
		// Returns 1 when the image already fits. Otherwise it doubles until both divided sides
		// fall below the request. Example: 4000x3000 with a request of 2000x1500 goes 1, 2, 4,
		// because 3000/2 still equals 1500, so the decode is 1000x750.
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			while ((height / inSampleSize) >= reqHeight
				|| (width / inSampleSize) >= reqWidth)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Decodes in two passes over the same Options. The first pass, with inJustDecodeBounds set,
	 * only fills outWidth and outHeight, so the sample size is chosen without allocating pixels.
	 * The returned ScaledBitmap carries the sample factor used.
	 */
	private static ScaledBitmap decodeSampledBitmapFromFile(String fileName, int reqWidth, int reqHeight) throws AppFileException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth,
			reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
		// A null result means the file could not be decoded. It becomes an AppFileException, so
		// callers never get a null bitmap.
		if (bitmap == null)
			throw new AppFileException("Problem decoding image file.");

		return new ScaledBitmap(bitmap, options.inSampleSize);
	}

	public static double pointDistance(PointF p1, PointF p2)
	{
		return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
	}

	public static Point getImageDimensions(String fileName)
	{
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, bmOptions);
		return new Point(bmOptions.outWidth, bmOptions.outHeight);
	}

	/**
	 * Errors are shown to the user and not rethrown, so callers must check the file themselves.
	 */
	public static void saveBitmapToPngFile(Context context, Bitmap bitmap, String pngFileName)
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(pngFileName);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		catch (Exception e)
		{
			UI.displayErrorMessage(context, "Error saving image (PNG) file.", e);
			e.printStackTrace();
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ioe)
				{
					UI.displayErrorMessage(context, "Error closing saved image (PNG) file.", ioe);}
			}
		}
	}

	/**
	 Reduces size of downloaded image to a reasonable size (MAX_IMPORT_SIZE, then the
	 import size setting) and converts it to PNG file format. The downloaded image
	 isn't reused, so its bitmaps are recycled.
	 **/

	public static void scaleAndConvertImportImage(Context context, File imageFile)
		throws AppFileException
	{
		// decode image limited to the max import size
		ScaledBitmap input = ImageUtils.scaleImageToMegapixelLimit(imageFile.getAbsolutePath(), MAX_IMPORT_SIZE);
		// A scale above 1 means the power-of-two decode had to drop pixels to stay within
		// MAX_IMPORT_SIZE.
		if (input.getScale() > 1)
		{
			UI.displayToast(
				String.format("Reduce size of image < %d MP for better results", MAX_IMPORT_SIZE
					/ 1000000), Toast.LENGTH_LONG);
			Log.i(LOG_TAG, String.format("Import scale: %d", input.getScale()));
		}

		// scale to max imported image size allowed by settings
		int importSize = ImageUtils.getImageImportSize(context);
		Bitmap scaledBitmap = ImageUtils.scaleBitmapToMegapixelLimit(input.getBitmap(), importSize);

		// overwrite the image file so all other processing uses png file
		imageFile.delete();
		// The PNG is written to the source path, so later steps read it under the original name.
		ImageUtils.saveBitmapToPngFile(context, scaledBitmap, imageFile.getAbsolutePath());
		// saveBitmapToPngFile swallows its errors, so a missing file is the only failure signal
		// here.
		if (!imageFile.exists())
			throw new AppFileException("Error saving image (PNG) file.");
		input.getBitmap().recycle();
		scaledBitmap.recycle();
	}

	/**
	 * Returns a side-length factor, hence the square root. Example: 6000x4000 is 24,000,000
	 * pixels; with a 4,000,000 limit the scale is sqrt(1/6), about 0.408, which gives roughly
	 * 2449x1632. Images at or under the limit get 1.0.
	 */
	private static double getScaleForMegapixelLimit(Point dimensions, double megapixelLimit)
	{
		double numPixels = dimensions.x * dimensions.y;
		double scale;
		if (numPixels > megapixelLimit)
			scale = Math.sqrt(megapixelLimit / numPixels);
		else
			scale = 1.0;
		return scale;
	}

	public static ScaledBitmap scaleImageToMegapixelLimit(String graphicFileName,
		double megapixelLimit) throws AppFileException
	{
		Point dimensions = getImageDimensions(graphicFileName);
		double scale = getScaleForMegapixelLimit(dimensions, megapixelLimit);
		// Targets are truncated to int. Power-of-two sampling can then decode smaller than these
		// targets.
		ScaledBitmap scaledBitmap = decodeSampledBitmapFromFile(graphicFileName,
			(int) (dimensions.x * scale), (int) (dimensions.y * scale));
		Log.i(LOG_TAG,
			String.format("megapixel file scaling: orig %d, %d, scaled %d, %d, scale: %d",
				dimensions.x, dimensions.y, scaledBitmap.getBitmap().getWidth(), scaledBitmap
					.getBitmap().getHeight(), scaledBitmap.getScale()));
		return scaledBitmap;
	}

	public static Bitmap scaleBitmapToMegapixelLimit(Bitmap bitmap, double megapixelLimit)
		throws AppFileException
	{
		Point dimensions = new Point(bitmap.getWidth(), bitmap.getHeight());
		double scale = getScaleForMegapixelLimit(dimensions, megapixelLimit);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (dimensions.x * scale),
			(int) (dimensions.y * scale), true);
		Log.i(
			LOG_TAG,
			String.format("megapixel bitmap scaling: orig %d, %d, scaled %d, %d, scale: %f",
				dimensions.x, dimensions.y, scaledBitmap.getWidth(), scaledBitmap.getHeight(), scale));
		return scaledBitmap;
	}

	public static int getImageImportSize(Context context)
	{
		// The preference is stored as a string. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		return Integer.valueOf(FileUtils.readSharedPreference(context, "pref_import_image_size",
			String.valueOf(DEFAULT_IMPORT_SIZE)));
	}

	public static int getImageOverlaySize(Context context)
	{
		return Integer.valueOf(FileUtils.readSharedPreference(context, "pref_overlay_image_size",
			String.valueOf(DEFAULT_OVERLAY_SIZE)));
	}
}
