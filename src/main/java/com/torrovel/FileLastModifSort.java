/*
 * Orders files by last-modified time, oldest first, so photo lists are sorted by age.
 */
package com.torrovel;

import java.io.File;
import java.util.Comparator;

public class FileLastModifSort implements Comparator<File> {
	 
	public int compare(File file1, File file2) {
		return file1.lastModified() > file2.lastModified() ? 1 : (file1    
                .lastModified() == file2.lastModified() ? 0 : -1);
	}
}
