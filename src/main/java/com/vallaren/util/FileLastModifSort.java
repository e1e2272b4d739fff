/*
 * Orders files by last-modified time, oldest first, for use when sorting file lists.
 */
package com.vallaren.util;

import java.io.File;
import java.util.Comparator;

class FileLastModifSort implements Comparator<File> {
	/**
	 * Compares the long timestamps directly instead of subtracting them, since an int-cast
	 * difference could overflow; for example 2000 against 1000 gives 1.
	 */
	public int compare(File file1, File file2) {
		return file1.lastModified() > file2.lastModified() ? 1 : (file1
				.lastModified() == file2.lastModified() ? 0 : -1);
	}
}
