/*
 * Stand-in for the cloud-storage upload's per-upload options, written for this project.
 * The app passes none (null), so here it has no settings.
 */
package com.qiniu.android.storage;

public class UploadOptions {
}
