/*
 * Stand-in for the OSS Android SDK (served only as an AAR, and talking only to a remote endpoint that
 * cannot be reached here): just the members that OssService and GetOssToken use.
 */
package com.alibaba.sdk.android.oss.common.auth;

/**
 * Hands out temporary credentials that the app fetches from its own server.
 */
public abstract class OSSFederationCredentialProvider implements OSSCredentialProvider {
    /**
     * No throws ClientException here, unlike the SDK.
     */
    @Override
    public abstract OSSFederationToken getFederationToken();
}
