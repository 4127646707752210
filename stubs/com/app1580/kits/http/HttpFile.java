/*
 * Stand-in for the com.app1580 kit's HttpFile: one file part of a multipart POST.
 */
package com.app1580.kits.http;

import android.content.Context;

public class HttpFile {
	private String fileName;
	private byte[] fileContent;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setContent(Context context) {
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

	public byte[] getFileContent() {
		return fileContent;
	}
}
