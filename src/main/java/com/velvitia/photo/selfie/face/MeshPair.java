/*
 * Holds a source face shape and its edited target, both null until set.
 */
package com.velvitia.photo.selfie.face;

import com.velvitia.base.shape.FaceShape;

public class MeshPair {
	public FaceShape source = null;
	public FaceShape target = null;
}
