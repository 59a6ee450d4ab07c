package com.velvitia.photo.selfie;

import android.support.v4.app.FragmentActivity;

/**
 * Pages through the photos of one album.
 */
public class HamPhotos extends FragmentActivity {
}
