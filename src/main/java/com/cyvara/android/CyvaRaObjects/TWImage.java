package com.cyvara.android.CyvaRaObjects;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.AutoUpdatingPreloadedFile;
import com.cyvara.android.DataManagement.FileManager;
import com.cyvara.android.CyvaRaApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 
 * Class which represents the CyvaRa Image Generic Object
 *
 */
public class TWImage {
	//CLASS VARIABLES
	final static public String[] IMAGE_FILE_EXTS = {"jpg", "png", "gif", "jpeg"};
	
	//INSTANCE VARIABLES
	public String mFileName;
	public String mFilePath;
	public String mFileURL;
	
	
	/**
	 * Private constructor
	 */
	private TWImage(String fileName, String filePath, String fileURL) {
		mFileName = fileName;
		mFilePath = filePath;
		mFileURL = fileURL;
	}
	
	/**
	 * Init the TWImage with the given filename
	 * boolean verifyExistance determines if you want it to verify that the file exists
	 * @param filename
	 * @param verifyExistance
	 * @return
	 */
	public static TWImage initWithFilename(String filename, boolean verifyExistance) {
		// A packaged asset is preferred over a working copy. Returns null when no file exists or
		// the existence check throws IOException.
		String fileName = "";
		String filePath = "";
		String fileURL = "";
		
		//Get the preloaded file if it exists in the bundle assets folder
		AutoUpdatingPreloadedFile autoUpdatingPreloadedFile = FileManager.autoUpdatingPreloadedFile(filename, AppState.serverFullURL, verifyExistance);
		if (autoUpdatingPreloadedFile.preloadedFile.preloadedFileExists()) {
			filePath = autoUpdatingPreloadedFile.preloadedFile.preloadedPath();
			fileURL = String.format("bundle://%s.%s", 
					autoUpdatingPreloadedFile.filename,
					autoUpdatingPreloadedFile.preloadedFile.mFileType);
		}
		//Otherwise, if there is a working file then set the path to the working file
		else if (autoUpdatingPreloadedFile.preloadedFile.workingFileExists()) {
			filePath = autoUpdatingPreloadedFile.preloadedFile.workingPath();
			fileURL = String.format("documents://%s.%s", 
					autoUpdatingPreloadedFile.filename,
					autoUpdatingPreloadedFile.preloadedFile.mFileType);
		}
		
		//If the file really does exist, then set the filename and set the TWImage to that file
		TWImage retVal = null;
		try {
			if (autoUpdatingPreloadedFile.preloadedFile.fileExists()) {
				fileName = autoUpdatingPreloadedFile.filename;
				retVal = new TWImage(fileName, filePath, fileURL);
			}
		} 
		catch (IOException e) {}
		
		return retVal;
	}
	
	/** 
	 * Initialize with the filename extensionless as the filename, trying each of the image file extensions
	 * @param filenameExtensionless
	 * @return
	 */
	public static TWImage initWithExtensionlessFilename(String filenameExtensionless) {
		String fileName = "";
		String filePath = "";
		String fileURL = "";
		
		// The first extension in IMAGE_FILE_EXTS order with any copy wins, so a working jpg beats
		// a packaged png. With no match, the existence check below runs on the last candidate, the
		// jpeg one.
		AutoUpdatingPreloadedFile autoUpdatingPreloadedFile = null;
		
		//Loop through the possible image file exetensions...
		for (String fileTypeTemp : IMAGE_FILE_EXTS) {
			//Get the preloaded file if it exists in the bundle assets folder
			autoUpdatingPreloadedFile = FileManager.autoUpdatingPreloadedFileOfType(filenameExtensionless, fileTypeTemp, AppState.serverFullURL, false);
			if (autoUpdatingPreloadedFile.preloadedFile.preloadedFileExists()) {
				filePath = autoUpdatingPreloadedFile.preloadedFile.preloadedPath();
				fileURL = String.format("bundle://%s.%s", 
						autoUpdatingPreloadedFile.filename,
						autoUpdatingPreloadedFile.preloadedFile.mFileType);
				//Break out of the for loop
				break;
			}
			//Otherwise, if there is a working file then set the path to the working file
			else if (autoUpdatingPreloadedFile.preloadedFile.workingFileExists()) {
				filePath = autoUpdatingPreloadedFile.preloadedFile.workingPath();
				fileURL = String.format("documents://%s.%s", 
						autoUpdatingPreloadedFile.filename,
						autoUpdatingPreloadedFile.preloadedFile.mFileType);
				//Break out of the for loop
				break;
			}
		}
		
		//If the file really does exist, then set the filename and set the TWImage to that file
		TWImage retVal = null;
		try {
			if (autoUpdatingPreloadedFile.preloadedFile.fileExists()) {
				fileName = autoUpdatingPreloadedFile.filename;
				retVal = new TWImage(fileName, filePath, fileURL);
			}
		} 
		catch (IOException e) {}
		
		return retVal;
	}
	
	/**
	 * Initializes a TWImage directly with the filePath
	 */
	public static TWImage initWithFullInternalStoragePath(String filename, String filePath){
		//Return a new TWImage with the given filename and filePath and no URL
		return new TWImage(filename, filePath, "");
	}
	
	/**
	 * Get the image as drawable
	 * @return
	 */
	public Drawable getImageAsDrawable() {
		//Get the autoUpdatingPreloadedFile based on the filename and the serverFullURL
		AutoUpdatingPreloadedFile autoUpdatingPreloadedFile = FileManager.autoUpdatingPreloadedFile(mFileName, AppState.serverFullURL, true);
		//Return the Drawable that has been inflated from the file
		Drawable drawable = null;
		try {
			//If the file exists, then create the Drawable from the data in the file, otherwise, create the Drawable from the Path
			if (autoUpdatingPreloadedFile.fileExists()) {
				// data() holds the whole file in memory, and the Drawable is decoded at full size.
				InputStream imageStream = new ByteArrayInputStream(autoUpdatingPreloadedFile.data());
				drawable = Drawable.createFromStream(imageStream, mFileName);
			}
			else {
				// Reached when the looked-up file does not exist, in which case mFilePath is
				// opened as an asset path. Any IOException yields null.
				AssetManager assetManager = CyvaRaApplication.getContext().getAssets();
				InputStream imageStream = assetManager.open(mFilePath);
				drawable = Drawable.createFromStream(imageStream, mFileName);
				imageStream.close();
			}
		}
		catch (IOException e) {
		
		}
		return drawable;
	}
	
	/**
	 * Get the image as drawable with the given size
	 * @return
	 */
	public Drawable getImageAsDrawableOfSize(final int reqWidth, final int reqHeight, final Context context) {
		Drawable drawable = null;
		//Get the autoUpdatingPreloadedFile based on the filename and the serverFullURL
		AutoUpdatingPreloadedFile autoUpdatingPreloadedFile = FileManager.autoUpdatingPreloadedFile(mFileName, AppState.serverFullURL, true);
		try {
			//If the file exists, then create the Drawable from the data in the file, otherwise, create the Drawable from the Path
			if (autoUpdatingPreloadedFile.fileExists()) {
				//First decode with inJustDecodeBounds=true to check dimensions
			    BitmapFactory.Options options = getImageSizeForBitmap();

			    //Calculate inSampleSize
			    int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

			    //Decode bitmap with inSampleSize set
			    BitmapFactory.Options bitOptions = new BitmapFactory.Options();
			    bitOptions.inSampleSize = inSampleSize;
			    BitmapFactory.decodeStream(new ByteArrayInputStream(autoUpdatingPreloadedFile.data()), null, bitOptions);
			    
				InputStream imageStream = new ByteArrayInputStream(autoUpdatingPreloadedFile.data());
				// createFromResourceStream applies bitOptions, so the sample size takes effect
				// here.
				drawable = BitmapDrawable.createFromResourceStream(context.getResources(), null, imageStream, "image", bitOptions);
			}
			else {
				// This branch decodes at full size; the requested size applies only when the
				// looked-up file exists.
				AssetManager assetManager = CyvaRaApplication.getContext().getAssets();
				InputStream imageStream = assetManager.open(mFilePath);
				drawable = Drawable.createFromStream(imageStream, mFileName);
				imageStream.close();
			}
		}
		catch (IOException e) {
		
		}
		return drawable;
	}

	/**
	 * Get the image as bitmap that is scaled to the image size given
	 * @return
	 */
	public Bitmap getImageAsBitmapOfSize(final int reqWidth, final int reqHeight, final Context context) {
		//Get the autoUpdatingPreloadedFile based on the filename and the serverFullURL
		AutoUpdatingPreloadedFile autoUpdatingPreloadedFile = FileManager.autoUpdatingPreloadedFile(mFileName, AppState.serverFullURL, true);
		//Return the scaled Bitmap that has been inflated from the file
		Bitmap bitmap = null;
		try {
			if (autoUpdatingPreloadedFile.fileExists()) {
				Bitmap originalBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(autoUpdatingPreloadedFile.data()));
				// Stretches to exactly reqWidth x reqHeight, ignoring the aspect ratio and without
				// filtering. The full-size bitmap is decoded first, so both are in memory
				// together.
				bitmap = Bitmap.createScaledBitmap(originalBitmap, reqWidth, reqHeight, false);
			}
			else {
				//Get the original Bitmap
				InputStream imageStream = CyvaRaApplication.getContext().getAssets().open(mFilePath);
				Bitmap originalBitmap = BitmapFactory.decodeStream(imageStream);
				imageStream.close();
				bitmap = Bitmap.createScaledBitmap(originalBitmap, reqWidth, reqHeight, false);
			}
		}
		catch (IOException e) {
		
		}
		return bitmap;
	}
	
	/**
	 * Takes the smaller rounded ratio so that neither side falls far below its request. Example:
	 * 4000x3000 requested as 1000x1000 gives ratios 4 and 3, so 3, which BitmapFactory may round
	 * down to 2. A side already well under its request can round to 0, which the decoder treats as
	 * 1. A zero request rounds to Integer.MAX_VALUE, which leaves the other side to decide.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    //Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        //Calculate ratios of height and width to requested height and width
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);

	        //Choose the smallest ratio as inSampleSize so
	        //that both dimensions will be greater than the
	        //requested dimensions
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    return inSampleSize;
	}
	
	/**
	 * Get the image as bitmap
	 * @return
	 */
	public Bitmap getImageAsBitmap() {
		//Get the autoUpdatingPreloadedFile based on the filename and the serverFullURL
		AutoUpdatingPreloadedFile autoUpdatingPreloadedFile = FileManager.autoUpdatingPreloadedFile(mFileName, AppState.serverFullURL, true);
		//Return the Bitmap that has been inflated from the file
		Bitmap bitmap = null;
		// Decodes at full resolution; returns null when the decode fails or an IOException occurs.
		try {
			if (autoUpdatingPreloadedFile.fileExists()) {
				bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(autoUpdatingPreloadedFile.data()));
			}
			else {
				InputStream imageStream = CyvaRaApplication.getContext().getAssets().open(mFilePath);
				bitmap = BitmapFactory.decodeStream(imageStream);
				imageStream.close();
			}
		}
		catch (IOException e) {}
		return bitmap;
	}

	/**
	 * Get the image as options for bitmap sizing
	 * @return
	 */
	public BitmapFactory.Options getImageSizeForBitmap() {
		//Get the size of the Single bitmap without allocating space for the actual bitmap to conserve memory
		BitmapFactory.Options mapImageSize = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled, and no bitmap is returned. An undecodable file
		// leaves them at -1, while an IOException makes this method return null. The whole file is
		// read on every call.
		mapImageSize.inJustDecodeBounds = true;
		//Get the autoUpdatingPreloadedFile based on the filename and the serverFullURL
		AutoUpdatingPreloadedFile autoUpdatingPreloadedFile = FileManager.autoUpdatingPreloadedFile(mFileName, AppState.serverFullURL, true);
		try {
			if (autoUpdatingPreloadedFile.fileExists()) {
				BitmapFactory.decodeStream(new ByteArrayInputStream(autoUpdatingPreloadedFile.data()), null, mapImageSize);
			}
			else {
				InputStream imageStream = CyvaRaApplication.getContext().getAssets().open(mFilePath);
				BitmapFactory.decodeStream(imageStream, null, mapImageSize);
				imageStream.close();
			}
		}
		catch (IOException e) {
			//If there is an error, null out the value that was set
			mapImageSize = null;
		}
		return mapImageSize;
	}
	
	/**
	 * Get the image as a bitmap with options
	 * @param options
	 * @return
	 */
	public Bitmap getImageAsBitmapWithOptions(BitmapFactory.Options options) {
		// The decoder writes its out fields into options, and with inJustDecodeBounds set the
		// result is null.
		Bitmap bitmap = null;
		//Get the autoUpdatingPreloadedFile based on the filename and the serverFullURL
		AutoUpdatingPreloadedFile autoUpdatingPreloadedFile = FileManager.autoUpdatingPreloadedFile(mFileName, AppState.serverFullURL, true);
		try {
			//Return the Bitmap that has been inflated from the file
			if (autoUpdatingPreloadedFile.fileExists()) {
				bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(autoUpdatingPreloadedFile.data()), null, options);
			}
			else {
				InputStream imageStream = CyvaRaApplication.getContext().getAssets().open(mFilePath);
				bitmap = BitmapFactory.decodeStream(imageStream, null, options);
				imageStream.close();
			}
		}
		catch (IOException e) {
			
		}
		return bitmap;
	}
	
	/**
	 * Get the image as a bitmap with the desired scale
	 * @param scale
	 * @return
	 */
	public Bitmap getImageAsBitmapWithScale(final float scale) {
		// The full image is decoded before the scaled copy is made, so both exist at once.
		// Example: 800x600 at scale 0.5 gives 400x300.
		Bitmap bitmap = null;
		Bitmap origBitmap = getImageAsBitmap();
		//If the original is null then don't do anything
		if (origBitmap == null) {}
		//Otherwise, do the scaling
		else {
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.setScale(scale, scale);
			
			bitmap = Bitmap.createBitmap(origBitmap, 0, 0, origBitmap.getWidth(), origBitmap.getHeight(), scaleMatrix, false);
		}
		return bitmap;
	}
	
	/**
	 * Method to ensure BitmapItem is modifiable bitmap
	 */
	public static Bitmap convertToMutable(final Context context, Bitmap imgIn) {
	    // Round-trips the pixels through a memory-mapped temp file so the input can be recycled
	    // before a mutable bitmap of the same size and config is allocated, and the two never
	    // coexist in memory. The input is recycled and must not be used afterwards; if an
	    // IOException occurs before the recycle, it is returned unchanged.
	    try {
	       //this is the file going to use temporally to save the bytes. 
	       // This file will not be a image, it will store the raw image data.
	    	final File outputDir = context.getCacheDir();
	        final File outputFile = File.createTempFile(Long.toString(System.currentTimeMillis()), null, outputDir);
	        // This covers failures that happen before the explicit delete at the end.
	        outputFile.deleteOnExit();
	       //Open an RandomAccessFile
	        RandomAccessFile randomAccessFile = new RandomAccessFile(outputFile, "rw");
	      
	        // The mapping covers getRowBytes() * height bytes, which is what copyPixelsToBuffer
	        // writes. A 1000x1000 ARGB_8888 bitmap needs 4000 * 1000 = 4,000,000 bytes.
	        final int width = imgIn.getWidth();
	        final int height = imgIn.getHeight();
	        final Bitmap.Config type = imgIn.getConfig();
	      
	       //get channel of the random access file
	        final FileChannel channel = randomAccessFile.getChannel();
	       //Get a mappedbytebuffer
	        final MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
	      
	       //copy the bitmap's pixels into the specified buffer
	        imgIn.copyPixelsToBuffer(map);
	       //recycle the bitmap.
	        imgIn.recycle();
	        // After recycle the input's pixel memory can be released before the copy below is
	        // allocated. The buffer is rewound to 0 because copyPixelsToBuffer left its position
	        // at the end.
	        System.gc();// try to force the bytes from the imgIn to be released
	      
	       //create a new bitmap to load the bitmap again. Probably the memory will be available. 
	        imgIn = Bitmap.createBitmap(width, height, type);
	       //set pointer index to the first
	        map.position(0);
	       //load it back from temporary
	        imgIn.copyPixelsFromBuffer(map);
	       //close the temporary file and channel , then delete that also
	        channel.close();
	        randomAccessFile.close();
	      
	       // delete the temp file
	        outputFile.delete();
	       
	       } catch (final FileNotFoundException e) {
	       e.printStackTrace();
	       } catch (final IOException e) {
	       e.printStackTrace();
	       }
	    return imgIn;
	}
}
