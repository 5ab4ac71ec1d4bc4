/*
 * Manages overlay archives (KMZ) in the KMZ directory, using a separate working directory as
 * scratch space for their KML and image contents. Import copies the chosen file, unzips it into
 * the working directory and parses the KML with Simple XML. It then validates and normalises the
 * overlay (image path, PNG conversion, name, bounding box, two pin points) and re-archives it
 * under the overlay name. A leading underscore in an archive's file name marks the overlay as
 * disabled.
 */
package com.ixtaro.mapover.utils;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import com.ixtaro.mapover.model.AppFileException;
import com.ixtaro.mapover.model.AppValidationException;
import com.ixtaro.mapover.model.Kml;
import com.ixtaro.mapover.model.Overlay;
import com.ixtaro.mapover.model.OverlayFile;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public class KmzUtils
{
	private static final String LOG_TAG = KmzUtils.class.getSimpleName();

	// ================================================================
	// KMZ file helpers
	// ================================================================

	public static List<OverlayFile> getOverlayList()
	{
		List<OverlayFile> overlayFileNames = new ArrayList<OverlayFile>();

		File kmzFileDir = FileUtils.getKmzFileDirectory();
		File[] kmzFiles = kmzFileDir.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.toLowerCase().endsWith(".kmz");
			}
		});
		// listFiles returns null when the directory is missing or unreadable; the list is then
		// empty.
		if (kmzFiles != null)
		{
			for (File kmzFile : kmzFiles)
			{
				String kmzFileName = kmzFile.getName();
				// Strips the four-character ".kmz" suffix. "_Trail.kmz" becomes the disabled
				// overlay "Trail", while "_.kmz" leaves an empty name and is skipped.
				String overlayName = kmzFileName.substring(0, kmzFileName.length() - 4);
				boolean enabled = true;
				if (overlayName.startsWith("_"))
				{
					enabled = false;
					overlayName = overlayName.substring(1);
				}
				if (overlayName.length() > 0)
					overlayFileNames.add(new OverlayFile(overlayName, enabled));
			}
			Collections.sort(overlayFileNames);
		}

		return overlayFileNames;
	}

	/**
	 * Parse errors from the Simple XML Persister propagate to the caller.
	 */
	public static Kml loadKmlFile(File kmlFile) throws Exception
	{
		// read source KML file into object
		Format format = new Format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		Serializer serializer = new Persister(format);
		return serializer.read(Kml.class, kmlFile);
	}

	/**
	 * Write failures are logged and thrown.
	 */
	private static void saveKmlFile(Overlay kmlOverlay, String filename) throws IOException
	{
		Format format = new Format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		Serializer serializer = new Persister(format);
		Kml kmlNewSave = new Kml(kmlOverlay);
		kmlNewSave.getOverlay().setDescription(
			"Created by Map Over Pro by Sample Works. V1.0");

		// The working directory is created if needed, since the KML is written there before being
		// zipped.
		FileUtils.getWorkingFileDirectory().mkdirs();
		File kmlFile = new File(FileUtils.getWorkingFileDirectory(), filename);

		// write out new KML file
		try
		{
			serializer.write(kmlNewSave, kmlFile);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error writing XML: " + e.getMessage());
			throw new IOException("Error writing XML: " + e.getMessage(), e);
		}
	}

	private static void prepareKmzDirectory()
	{
		File kmzFileDir = FileUtils.getKmzFileDirectory();
		kmzFileDir.mkdir();
	}

	public static void setOverlayEnabled(OverlayFile overlay)
	{
		// Builds the file name for the opposite enabled state and renames that file to the name
		// for the state the overlay now holds, so the file name follows the flag.
		OverlayFile newValue = new OverlayFile(overlay.getName(), !overlay.isEnabled());
		File src = new File(FileUtils.getKmzFileDirectory(), newValue.getFileName());
		File dest = new File(FileUtils.getKmzFileDirectory(), overlay.getFileName());
		src.renameTo(dest);
	}

	/**
	 * The KML is written before the old archive is deleted, so a failed XML write leaves the
	 * existing archive in place. The archive holds the working-directory doc.kml and the image at
	 * the icon's absolute path.
	 */
	public static void saveKmzFile(OverlayFile overlayFile, Overlay kmlObject)
		throws IOException
	{
		File kmzFile = new File(FileUtils.getKmzFileDirectory(), overlayFile.getFileName());
		prepareKmzDirectory();

		// create KML file from existing object
		String kmlFilename = "doc.kml";
		saveKmlFile(kmlObject, kmlFilename);
		// Any existing archive with this name is replaced, once the new KML is written.
		deleteKmzFile(overlayFile);
		String[] filenames = new String[]
			{
				String.format("%s%s", FileUtils.getWorkingFileDirectory(), "/" + kmlFilename),
				kmlObject.getIcon().getHrefAbsolutePath() };

		// create archive using KML file and image file
		FileUtils.zip(filenames, kmzFile.getAbsolutePath(), FileUtils.getWorkingFileDirectory().getAbsolutePath());

	}

	/**
	 * The working directory is emptied before extracting, so files from an earlier archive are not
	 * mixed in. Import passes a null kmlFilename.
	 */
	public static File unzipKmzFile(String kmzFilename, String kmlFilename)
	{
		String kmzPathName = new File(FileUtils.getKmzFileDirectory(), kmzFilename)
			.getAbsolutePath();
		String unzipDestination = FileUtils.getWorkingFileDirectory().getAbsolutePath();

		// Cleanup any loose KML files in workingDir before expanding new ones
		FileUtils.deleteDir(FileUtils.getWorkingFileDirectory());

		return FileUtils.unzip(kmzPathName, unzipDestination, kmlFilename);
	}

	public static void cleanupKmlDirectory()
	{
		FileUtils.deleteDir(FileUtils.getWorkingFileDirectory());
	}

	public static void deleteKmzFile(OverlayFile overlayFile)
	{
		Log.i(LOG_TAG, "FileUtils.deleteKmzFile: " + overlayFile.getFileName());
		File kmzFile = new File(FileUtils.getKmzFileDirectory(), overlayFile.getFileName());
		kmzFile.delete();
	}

	/**
	 * Collects all problems into one message; an empty string means valid. It also changes
	 * kmlObject: it converts the icon image to a scaled PNG, fills a blank name from the archive
	 * name, resets the description and replaces the pin data. An icon path outside the working
	 * directory throws instead of adding a message.
	 */
	private static String isValidKmlFile(File kmzFile, Overlay kmlObject, Context context)
		throws AppFileException
	{
		String errorMsg = "";

		if (kmlObject == null)
		{
			errorMsg += "KMZ file doesn't contain an overlay.";
		}
		else
		{
			if ((kmlObject.getIcon() == null) || (kmlObject.getIcon().getHref() == null))
			{
				errorMsg += "Overlay doesn't contain an Icon.";
			}
			else
			{
				// check for file and scale down to reasonable size
				File iconFile = new File(FileUtils.getWorkingFileDirectory(), kmlObject.getIcon()
					.getHref());
				if (!isWithinDirectory(FileUtils.getWorkingFileDirectory(), iconFile))
					throw new AppFileException(String.format("Image file path not valid: %s",
						kmlObject.getIcon().getHref()));
				if (!iconFile.exists())
					errorMsg += String.format("Image file not found: %s. ", kmlObject.getIcon()
						.getHref());

				ImageUtils.scaleAndConvertImportImage(context,
					new File(iconFile.getAbsolutePath()));

				if (kmlObject.getName().trim().length() == 0)
					kmlObject.setName(FileUtils.cleanFilename(kmzFile.getName()));
				kmlObject.setDescription("Created by Map Over Pro by Sample Works. V1.0");

				if (kmlObject.getBox() == null)
					errorMsg += "Overlay missing required bound box. ";

				List<Overlay.TiePoint> pins = kmlObject.getExtendedData();
				// must be both or none
				if (pins != null && pins.size() != 2)
				{
					pins.clear();
					pins = null;
				}
				if (pins == null && kmlObject.getBox() != null)
				{
					generatePinPoints(kmlObject);
				}
			}
		}

		return errorMsg;
	}

	/**
	 * Canonical paths resolve ".." segments, so "../x.png" is caught. The trailing separator stops
	 * "/work2/a.png" from matching "/work". An IOException counts as outside.
	 */
	private static boolean isWithinDirectory(File dir, File file)
	{
		try
		{
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator))
				dirPath += File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * rotateBoxAroundCenter returns the corners as SW, NW, NE, SE. Index 1 (rotated north-west) is
	 * therefore tied to pixel (0,0), and index 3 (rotated south-east) to (width-1, height-1). This
	 * runs after the PNG conversion, so the dimensions are those of the converted image.
	 */
	private static void generatePinPoints(Overlay kmlObject)
	{
		// Generate pin points from bounds and rotation. Pin 1 goes on the top
		// left of the image, pin 2 on the bottom right.

		Point imageDimensions = ImageUtils.getImageDimensions(kmlObject.getIcon()
			.getHrefAbsolutePath());
		List<LatLng> cpList = MapUtils.rotateBoxAroundCenter(kmlObject.getBox());

		kmlObject.initPinPoints();

		kmlObject.getExtendedData().get(0).setGeoLatLng(cpList.get(1));
		kmlObject.getExtendedData().get(0).setImagePoint(0, 0);

		kmlObject.getExtendedData().get(1).setGeoLatLng(cpList.get(3));
		kmlObject.getExtendedData().get(1).setImagePoint(imageDimensions.x - 1,
			imageDimensions.y - 1);
	}

	public static void importKmzFile(Uri uri, File kmzFile, Context context) throws Exception
	{
		Log.i(LOG_TAG, String.format("Importing KMZ file %s", uri.toString()));

		// empty the working directory
		FileUtils.cleanWorkingDirectory();

		if (!kmzFile.getName().toLowerCase().endsWith(".kmz"))
			throw new AppValidationException("File must end with \".kmz\"");

		// copy the KMZ file and unzip the contents to KML file
		FileUtils.saveFileFromUri(context, uri, kmzFile);
		File kmlFile = unzipKmzFile(kmzFile.getName(), null);

		// load KML file into object for validating
		Overlay kmlObject = loadKmlFile(kmlFile).getOverlay();

		String errorMsg = isValidKmlFile(kmzFile, kmlObject, context);
		if (errorMsg.length() != 0)
			throw new AppValidationException(errorMsg);

		// always use overlay name for filename
		String sFName = kmlObject.getName().concat(".kmz");

		// determine filename to use
		if (FileUtils.isInvalidFilename(sFName))
			throw new AppFileException(String.format("Filename %s not valid", sFName));

		File newKmzFilename = new File(FileUtils.getKmzFileDirectory(), sFName);

		// save the new overlay
		kmzFile.delete();
		// The copied upload has already been deleted. saveKmzFile also removes any existing
		// archive with the overlay's name before zipping.
		saveKmzFile(new OverlayFile(newKmzFilename), kmlObject);
	}
}
