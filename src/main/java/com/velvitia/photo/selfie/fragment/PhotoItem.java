/*
 * Holds a photo's file path and display name as public fields.
 */
package com.velvitia.photo.selfie.fragment;

public class PhotoItem {
	public String path;
	public String displayName;
}
