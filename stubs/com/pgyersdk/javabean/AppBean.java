// Stand-in for the update SDK's AppBean (com.pgyersdk), which can't be had from a package registry: the new version's release note and download link.
package com.pgyersdk.javabean;

public class AppBean {

	private String releaseNote;
	private String downloadURL;

	public AppBean(String releaseNote, String downloadURL) {
		this.releaseNote = releaseNote;
		this.downloadURL = downloadURL;
	}

	public String getReleaseNote() {
		return releaseNote;
	}

	public String getDownloadURL() {
		return downloadURL;
	}
}
