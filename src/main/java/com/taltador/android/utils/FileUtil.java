package com.taltador.android.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtil {
	/**
	 * Returns false when the content could not be written.
	 */
	public static boolean writeToFile(String fileName, String content) {
		File file = null;
		FileWriter fileWriter = null;
		try {
			file = new File(fileName);
			// An existing file is deleted and recreated before writing. FileWriter creates a
			// missing file itself.
			if(file.exists()){
				file.delete();
				file.createNewFile();
			}
			fileWriter = new FileWriter(file, false);
			fileWriter.write(content);
			fileWriter.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if(fileWriter != null){
					fileWriter.close();
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * isAppend true adds content to the end of the file, and false replaces it. A missing file is
	 * created first. Returns false when the content could not be written.
	 */
	public static boolean writeToFile(String fileName, String content, boolean isAppend) {
		File file = null;
		FileWriter fileWriter = null;
		try {
			file = new File(fileName);
			if(!file.exists()){
				file.createNewFile();
			}
			fileWriter = new FileWriter(file, isAppend);
			fileWriter.write(content);
			// The close in finally runs again afterwards, and closing an already closed Writer has
			// no effect.
			fileWriter.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if(fileWriter != null){
					fileWriter.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	public static String readFile(String filename) {
		StringBuffer content = new StringBuffer();
		FileInputStream fis = null;
		BufferedReader reader = null;
		try {
			File file = new File(filename);
			fis = new FileInputStream(file);
			// Decodes with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(fis));
			// Content is copied as read, line endings included. A missing file gives an
			// empty string.
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) != -1) {
				content.append(buf, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
		return content.toString();
	}
	
	/**
	 * Deletes only direct children, and non-empty subdirectories stay. For a path that is not a
	 * directory, listFiles returns null and the exception is swallowed.
	 */
	public static void clearFileInDir(String fileDir){
		File file = new File(fileDir);
		if(file.exists()){
			try {
				File[] subFiles = file.listFiles();
				for(File subfile:subFiles){
					subfile.delete();
				}
			} catch (Exception e) {
			}
		}
	}
}
