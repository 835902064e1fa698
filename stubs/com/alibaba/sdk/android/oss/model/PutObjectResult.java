/*
 * Stand-in for the OSS Android SDK (served only as an AAR, and talking only to a remote endpoint that
 * cannot be reached here): just the members that OssService and GetOssToken use.
 */
package com.alibaba.sdk.android.oss.model;

/**
 * Empty, while the SDK's class holds the ETag.
 */
public class PutObjectResult {
}
