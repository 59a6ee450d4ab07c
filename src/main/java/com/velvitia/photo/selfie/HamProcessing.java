package com.velvitia.photo.selfie;

/**
 * The app's image operations, written in Java.
 */
public class HamProcessing {
}
