/*
 * Builds the backup zip file, creating its path through SettingPackagePaths when the writer is
 * constructed. Files are appended one at a time, each under its source path with slashes turned
 * into underscores, and close() must be called to finish the archive. ZipReader and SettingsSync
 * depend on that naming.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.zip;

import com.lenovo.leos.cloud.lcp.util.IoUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipWriter implements Closeable {

	private ZipOutputStream zipStream = null;
	
	private String filePath;
	
	
	public ZipWriter() throws IOException {
		this.filePath = SettingPackagePaths.createPackageFilePath();
		zipStream = new ZipOutputStream(new FileOutputStream(new File(filePath)));
	}
	
	public String getFilePath() {
		return this.filePath;
	}
	
	public void delete() {
		File f = new File(filePath);
		if(f.exists()){
			f.delete();
		}
	}
	
	/**
	 * Returns the entry name, for example "_data_system_users_0_wallpaper" for
	 * "/data/system/users/0/wallpaper". Adding the same path twice makes the zip stream throw on
	 * the duplicate entry. The input file is always closed, but on failure the zip entry may be
	 * left open.
	 */
	public String addFile(String filePath) throws IOException {
		FileInputStream fis = new FileInputStream(new File(filePath));
		String entryName = filePath.replaceAll("/", "_");
		try {
			ZipEntry entry = new ZipEntry(entryName);
			zipStream.putNextEntry(entry);
			byte[] buff = new byte[2048];
			int length = fis.read(buff, 0, buff.length);
			// read returns -1 at end of file, which ends the loop. A 0 cannot occur here because
			// the buffer length is 2048.
			while (length > 0) {
				zipStream.write(buff, 0, length);
				length = fis.read(buff, 0, buff.length);
			}
			zipStream.closeEntry();
		} finally {
			IoUtil.closeQuietly(new Closeable[] { fis });
		}
		return entryName;
	}
	
	@Override
	public void close() {
		if (zipStream != null) {
			try {
				zipStream.close();
			} catch (IOException e) {
				// Nulls the stream before rethrowing as an unchecked exception, so a second
				// close() does nothing.
				zipStream = null;
				throw new RuntimeException(e);
			}

		}
	}
}
