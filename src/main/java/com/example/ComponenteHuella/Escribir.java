/*
 * Static helpers that append lines of text to files on external storage, one fixed file per
 * method. Every writer first creates its file if it is missing and then opens it in append mode.
 * Each returns "" on success or the exception message on failure, so callers never see an
 * exception. Reinicios instead keeps a counter in its file, and Log prefixes every entry with a
 * timestamp. The BIOMETRIKA/COMPHUELLA/TEMP folder must already exist, because nothing here
 * creates directories.
 */
package com.example.ComponenteHuella;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Escribir {

	/**
	 * Appends texto as one line to idTransaccionVerif.txt. If the TEMP folder is missing, the
	 * creation step throws and that message is returned.
	 */
	public static String MarcacionTransaccionVerif(String texto) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String filePathString = path+"/BIOMETRIKA/COMPHUELLA/TEMP/idTransaccionVerif.txt";
		File f = new File(filePathString);
		if (!f.exists()) {
			try {
				PrintWriter writer = new PrintWriter(filePathString,"UTF-8");
				writer.close();
			} catch (Exception ex) {
				return ex.getMessage();
			}
		}
		// The isDirectory check skips writing when the path names a folder; "" is still returned.
		if (f.exists() && !f.isDirectory()) {
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePathString, true)));
				out.println(texto);
				out.close();
			} catch (IOException e) {
				return e.getMessage();
			}
		}
		return "";
	}
	
	/**
	 * Same steps as MarcacionTransaccionVerif, but writes to idTransaccionEnrol.txt.
	 */
	public static String MarcacionTransaccion(String texto) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String filePathString = path+"/BIOMETRIKA/COMPHUELLA/TEMP/idTransaccionEnrol.txt";
		File f = new File(filePathString);
		if (!f.exists()) {
			try {
				PrintWriter writer = new PrintWriter(filePathString,"UTF-8");
				writer.close();
			} catch (Exception ex) {
				return ex.getMessage();
			}
		}
		if (f.exists() && !f.isDirectory()) {
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePathString, true)));
				out.println(texto);
				out.close();
			} catch (IOException e) {
				return e.getMessage();
			}
		}
		return "";
	}
	
	/**
	 * Writes to Marcaciones.txt at the storage root, the same file that EscribirMarcaciones.Log
	 * uses.
	 */
	public static String Marcaciones(String texto) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String filePathString = path+"/Marcaciones.txt";
		File f = new File(filePathString);
		if (!f.exists()) {
			try {
				PrintWriter writer = new PrintWriter(filePathString,"UTF-8");
				writer.close();
			} catch (Exception ex) {
				return ex.getMessage();
			}
		}
		if (f.exists() && !f.isDirectory()) {
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePathString, true)));
				out.println(texto);
				out.close();
			} catch (IOException e) {
				return e.getMessage();
			}
		}
		return "";
	}
	
	/**
	 * Same append steps, writing to Excencionados.txt in the TEMP folder.
	 */
	public static String Excencionados(String texto) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String filePathString = path+"/BIOMETRIKA/COMPHUELLA/TEMP/Excencionados.txt";
		File f = new File(filePathString);
		if (!f.exists()) {
			try {
				PrintWriter writer = new PrintWriter(filePathString,"UTF-8");
				writer.close();
			} catch (Exception ex) {
				return ex.getMessage();
			}
		}
		if (f.exists() && !f.isDirectory()) {
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePathString, true)));
				out.println(texto);
				out.close();
			} catch (IOException e) {
				return e.getMessage();
			}
		}
		return "";
	}

	/**
	 * Counter kept in Reinicios2.txt. A missing file is created holding 1 and "1" is returned.
	 * Otherwise the first line is parsed, incremented and written back over the file: "4" becomes
	 * 5 and "5" is returned. Any failure returns "-1". A path that is a folder returns "0".
	 */
	public static String Reinicios() {
		try {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			String filePathString = path + "/BIOMETRIKA/COMPHUELLA/TEMP/Reinicios2.txt";
			String ret = "0";
			File f = new File(filePathString);
			if (!f.exists()) {
				try {
					PrintWriter writer = new PrintWriter(filePathString, "UTF-8");
					writer.println(1);
					writer.close();
				} catch (Exception ex) {
					Log("Error reinicios " + ex.getMessage());
					return "-1";
				}
				ret = "1";
			} else if (f.exists() && !f.isDirectory()) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(filePathString));
					String line = br.readLine();
					br.close();
					// An empty file makes line null. The parse then throws NumberFormatException,
					// which the inner catch does not take, so the outer catch returns "-1".
					int iLine = Integer.parseInt(line) + 1;

					PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePathString, false)));
					out.println(iLine);
					out.flush();
					out.close();
					ret = String.valueOf(iLine);
				} catch (IOException e) {
					Log("Error reinicios " + e.getMessage());
					return "-1";
				}
			}
			return ret;
		} catch (Exception ex) {
			Log("Error reinicios " + ex.getMessage());
			return "-1";
		}
	}

	public static String Log(String texto) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String filePathString = path + "/BIOMETRIKA/COMPHUELLA/TEMP/d2Movilejem.txt";
		// Timestamps use the fixed EST zone rather than the device zone, formatted like
		// 20240101_093000.
		TimeZone timeZone = TimeZone.getTimeZone("EST");
		Calendar calendar = Calendar.getInstance(timeZone);
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(calendar.getTime());

		File f = new File(filePathString);
		if (!f.exists()) {
			try {
				PrintWriter writer = new PrintWriter(filePathString, "UTF-8");
				// A new log file starts with a header line stamped at creation, before the first
				// entry.
				writer.println("Powered By Biometrika. " + timeStamp);
				writer.close();
			} catch (Exception ex) {
				return ex.getMessage();
			}
		}
		if (f.exists() && !f.isDirectory()) {
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePathString, true)));
				out.println(timeStamp + " ]--> " + texto);
				out.close();
			} catch (IOException e) {
				return e.getMessage();
			}
		}
		return "";
	}

}
