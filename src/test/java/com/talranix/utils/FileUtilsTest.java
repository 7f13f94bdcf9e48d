package com.talranix.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void folderSizeIsTheSameWhenAskedTwice() throws Exception {
		File folder = tmp.newFolder("cache");
		FileOutputStream out = new FileOutputStream(new File(folder, "a.jpg"));
		out.write(new byte[600]);
		out.close();
		FileUtils fileUtils = FileUtils.getInstance();
		assertEquals("600 B", fileUtils.getFileSize(folder));
		assertEquals("600 B", fileUtils.getFileSize(folder));
	}
}
