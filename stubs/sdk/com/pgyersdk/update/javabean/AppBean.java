// Stand-in for the Pgyer update SDK (not served here): a version offered by the update service.
package com.pgyersdk.update.javabean;

public class AppBean {
    private final String versionCode;
    private final String versionName;
    private final String releaseNote;
    private final String downloadURL;

    public AppBean(String versionCode, String versionName, String releaseNote, String downloadURL) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.releaseNote = releaseNote;
        this.downloadURL = downloadURL;
    }

    public String getVersionCode() { return versionCode; }

    public String getVersionName() { return versionName; }

    public String getReleaseNote() { return releaseNote; }

    public String getDownloadURL() { return downloadURL; }
}
