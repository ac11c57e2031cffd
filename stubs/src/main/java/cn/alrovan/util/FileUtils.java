/*
 * Stand-in for the gateway maker's file helper cn.alrovan.util.FileUtils, which no registry serves:
 * only the member that the SDK calls.
 */
package cn.alrovan.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	/**
	 * Reads the lines of a file into a list that the caller may change. A byte order mark stays in the first line.
	 */
	public static List<String> readLines(File file, String charset) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			br.close();
		}
		return lines;
	}
}
