/*
 * Holds the app's storage folders, set by init, and resolves data files under the internal folder,
 * creating directories as needed. Also writes zip entries from files or strings. init must run
 * before any getter, or the folders are null.
 */
package com.galdetro.ffm.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class Storage {
	private static File tempFolder;
	private static File rootFolder;
	private static File internalFolder;
	/**
	 * internalFolder is the files dir, or its path subfolder, created if missing. rootFolder moves
	 * to the external files dir only when external media is mounted, so internalFolder stays on
	 * internal storage.
	 */
	public static void init (Context context, String path) {
		tempFolder = context.getCacheDir ();
		rootFolder = internalFolder = context.getFilesDir ();
		if(path != null)
			internalFolder = new File (rootFolder, path);
		if (!internalFolder.exists ())
			internalFolder.mkdirs ();
		if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ()))
			rootFolder = context.getExternalFilesDir (null);
	}
	public static File getRootFolder () {
		return rootFolder;
	}
	public static File getFileObserverFolder () {
		return new File (rootFolder, "scenario");
	}
	public static File getInternalFolder () {
		return internalFolder;
	}
	public static File getTempFile (String name) {
		return new File (tempFolder, name);
	}
	public static File getDataStorageFile (String path, String name) {
		File folder = getDataStorage (path);
		if (!folder.exists ())
			folder.mkdirs ();
		return new File (folder, name);
	}
	/**
	 * Splits off the last segment as the file name: documents/42/p.zip becomes folder documents/42
	 * and name p.zip. A path with no slash uses internalFolder itself as the folder.
	 */
	public static File getDataStorageFile (String path) {
		String parts[] = path.split ("/");
		List<String> list = new ArrayList<String> ();
		Collections.addAll (list, parts);
		String name = list.remove (list.size () - 1);
		return getDataStorageFile (StringUtils.join (list.toArray (), "/"), name);
	}
	public static File getDataStorage (String path) {
		File folder = new File (internalFolder, path);
		if (!folder.exists ())
			folder.mkdirs ();
		return folder;
	}
	/**
	 * Afterwards internalFolder still points at the same folder, recreated empty.
	 */
	public static void clearStorage () {
		FileUtils.deleteQuietly (internalFolder);
		internalFolder.mkdirs ();
	}
	public static long getFreeSpace () {
		return internalFolder.getFreeSpace ();
	}
	/**
	 * Each entry is closed and the stream flushed before returning, so calls can follow one
	 * another on the same stream.
	 */
	public static void putArchiveEntry (ZipArchiveOutputStream zos, String name, File file) throws IOException {
		zos.putArchiveEntry (new ZipArchiveEntry (file, name));
		FileUtils.copyFile (file, zos);
		zos.closeArchiveEntry ();
		zos.flush ();
	}
	/**
	 * The string is written in the platform default charset.
	 */
	public static void putArchiveEntry (ZipArchiveOutputStream zos, String name, String data) throws IOException {
		zos.putArchiveEntry (new ZipArchiveEntry (name));
		IOUtils.write (data, zos, Charset.defaultCharset ());
		zos.closeArchiveEntry ();
		zos.flush ();
	}
}
