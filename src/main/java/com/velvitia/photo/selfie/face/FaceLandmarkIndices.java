/*
 * Two constant tables of landmark point numbers, one listing facial feature points and one listing
 * contour points.
 */
package com.velvitia.photo.selfie.face;

public class FaceLandmarkIndices {
	public final static int[] featureIndices = new int[] {
		2,4,6,8,10,12,
		15,
		17,
		32,34,36,38,
		42,44,46,48,
		52,54,
		57,
		59,61,63,65,
		66,68,
		69,70,
		72,73,74,75
	};
	
	public final static int[] contourIndices = new int[] {
		19,20,21,22,23,
		24,25,26,27,28,
		29,30,
		32,
		34,
		36,
		38,
		39,40,
		42,
		44,
		46,
		48,
		63,64,65,66,
		66,67,68,
		74,75,
	};
	
}
