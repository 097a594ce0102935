/*
 * Holds the metadata of an app update: package, version, SDK levels, checksum, download location,
 * size and descriptions in two languages. Fields are read only through getters and this class
 * never assigns them, apart from updateTimeMillis, which the constructor sets. toString prints
 * every field for logging.
 */
package com.ralnevia.android;

public class UpdateInfo {
    private String packageName;
    private int versionCode;
    private String versionName;
    private String platformBuildVersionName;
    private int sdkVersion;
    private int targetSdkVersion;
    private String md5Checksum;
    private long updateTimeMillis;
    private String downloadUrl;
    private long totalSize;
    private String descriptionEN;
    private String descriptionCN;

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getPlatformBuildVersionName() {
        return platformBuildVersionName;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public int getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public String getMd5Checksum() {
        return md5Checksum;
    }

    public long getUpdateTimeMillis() {
        return updateTimeMillis;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDescriptionEN() {
        return descriptionEN;
    }

    public String getDescriptionCN() {
        return descriptionCN;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * updateTimeMillis starts as the creation time; all other fields keep their Java defaults (0
     * or null) until assigned from outside.
     */
    public UpdateInfo(){
        updateTimeMillis = System.currentTimeMillis();
    }


    /**
     * Includes every field, with string fields wrapped in single quotes.
     */
    @Override
    public String toString() {
        return "UpdateInfo{" +
                "packageName='" + packageName + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", platformBuildVersionName='" + platformBuildVersionName + '\'' +
                ", sdkVersion=" + sdkVersion +
                ", targetSdkVersion=" + targetSdkVersion +
                ", md5Checksum='" + md5Checksum + '\'' +
                ", updateTimeMillis=" + updateTimeMillis +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", totalSize=" + totalSize +
                ", descriptionEN='" + descriptionEN + '\'' +
                ", descriptionCN='" + descriptionCN + '\'' +
                '}';
    }
}
