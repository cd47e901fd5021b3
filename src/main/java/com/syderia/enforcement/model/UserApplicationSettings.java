/*
 * Persists the printer name and printer type as one serialized object in a private app file,
 * cached in a static instance. load reads the file only once and falls back to a fresh default
 * object on any read failure. save writes the cached object back. getUserApplicationSettings
 * returns null until load has run.
 */
package com.syderia.enforcement.model;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class UserApplicationSettings implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String UserApplicationSettingsFileName = "Syderia.AppConfig";
	
	private String _printerName;
	private Constants.PrinterType _printerType;

	/**
	 * Null and empty both come back as "", so callers never receive null.
	 */
	public String getPrinterName() {
		if (_printerName == null || _printerName.isEmpty()) 
			return "";
		else 
			return _printerName;
	}
	
	public void setPrinterName(String newPrinterName) {
		_printerName = newPrinterName;
	}
	
	public Constants.PrinterType getPrinterType() {
		return _printerType;
	}

	public void setPrinterType(Constants.PrinterType newPrinterType) {
		_printerType = newPrinterType;
	}
	
	public static UserApplicationSettings getUserApplicationSettings() {
		return _instance;
	}
	
	private static UserApplicationSettings _instance;
	
	public static UserApplicationSettings load(Context context) {
		// Only the first call reads the file; later calls return the cached object whatever
		// context is passed.
		if (_instance == null) {
			InputStream fis = null;
			ObjectInputStream is = null;
			try {
				fis = context.openFileInput(UserApplicationSettingsFileName);
	      is = new ObjectInputStream(fis);
	      _instance = (UserApplicationSettings) is.readObject();
			}
			catch (FileNotFoundException e) {
				
			}
			catch (ClassNotFoundException e) {
			}
			catch (StreamCorruptedException e) {
			} 
			catch (IOException e) {
			} finally {
				if (fis != null) try {fis.close();} catch (IOException e) {}
			}
		}
		
		// A missing, unreadable or incompatible file leaves a blank settings object, with no
		// printer type.
		if (_instance == null)
			_instance = new UserApplicationSettings();
		
		return _instance;
	}

	/**
	 * Returns true when there is nothing to save, and false only when writing throws an
	 * IOException.
	 */
	public static boolean save(Context context) {
		boolean result = true;
		
		if (_instance != null) {
			result = false;

			FileOutputStream fos = null;
			// The object is serialized to memory first, so a serialization failure throws before
			// the file is opened and emptied.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(_instance);
				// MODE_PRIVATE replaces any existing file content.
				fos = context.openFileOutput(UserApplicationSettingsFileName, Context.MODE_PRIVATE);
				fos.write(baos.toByteArray());
				result = true;
			} catch (IOException e) {
				
			} finally {
				if (fos != null) try {fos.close();} catch (IOException e) {}
			}
		}

		return result;
	}
}
