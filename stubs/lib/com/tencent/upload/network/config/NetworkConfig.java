// Stand-in for the Tencent upload SDK's network settings: the URL the uploads are sent to.
package com.tencent.upload.network.config;

public class NetworkConfig {
    private final String uploadUrl;

    public NetworkConfig(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
