/*
 * Holds a Matrix with a start time and duration; construction and clear() both leave an identity
 * matrix and zero start time.
 */
package com.velvitia.photo.selfie.util;

import android.graphics.Matrix;

/**
 * Duration defaults to 400 and clear restores it.
 */
public class MatrixSnapshot {
	public Matrix matrix;
	public long startTime;
	public long duration;
	
	public MatrixSnapshot() {
		this.matrix = new Matrix();
		this.startTime = 0;
		this.duration = 400;
	}
	
	public void clear() {
		this.matrix.reset();
		this.startTime = 0;
		this.duration = 400;
	}
}
