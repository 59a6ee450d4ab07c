/*
 * Pushes a chosen set of landmarks away from a center point, or toward it for a negative warp, in
 * proportion to how far out each point lies. The points are read from shape, rotated upright
 * around the center by the source angle, and the largest extent is measured separately above,
 * below, left and right of the center. Each point then moves outward along each axis by alpha
 * times its share of that extent times warp * 2 / 100, is rotated back, and is written into
 * meshes.target.
 */
package com.velvitia.photo.selfie.face;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.velvitia.base.shape.FaceShape;
import com.velvitia.base.util.Logger;

public class FaceWarper {

	/**
	 * indices are 1-based landmark numbers; e.g. warp_x 50 gives ratio 1.0, so a point at the full
	 * left extent with alpha_x 10 moves 10 px further left.
	 */
	public static void warpRegion(MeshPair meshes, FaceShape shape, PointF point_center, int warp_x, int warp_y, float alpha_x, float alpha_y, int ... indices) {
		float[] points = new float[indices.length * 2];
		for (int i = 0; i < indices.length; i++) {
			PointF point = shape.getPoint(indices[i]);
			points[i*2+0] = point.x;
			points[i*2+1] = point.y;
		}
		
		Matrix matrixToCenter = new Matrix();
		matrixToCenter.postRotate((float)-meshes.source.angle, point_center.x, point_center.y);
		matrixToCenter.mapPoints(points);
		
		// find boundary points
		float up_dist = 0;
		float down_dist = 0;
		float leftright_dist = 0;
		float leftright_dist_max = 0;
		float updown_dist_max = 0;
		
		float tx;
		float ty;
		for (int i = 0; i < indices.length * 2 / 2; i++) {
			tx = points[i*2+0];
			ty = points[i*2+1];
			
			// check up down
			if ( ty < point_center.y ) {
				leftright_dist = point_center.y - ty ;
				if( leftright_dist > up_dist )
					up_dist = leftright_dist ;
			}
			else {
				leftright_dist = ty - point_center.y ;
				if( leftright_dist > down_dist ) 
					down_dist = leftright_dist ;
			}
			
			// check left right
			if ( tx < point_center.x ) {
				leftright_dist = point_center.x - tx ;
				if( leftright_dist > leftright_dist_max )
					leftright_dist_max = leftright_dist ;
			}
			else {
				leftright_dist = tx - point_center.x ;
				if( leftright_dist > updown_dist_max ) 
					updown_dist_max = leftright_dist ;
			}			
		}
		
		// A side with no points would divide by zero below, so its extent becomes 1.
		if( leftright_dist_max == 0.0f )   leftright_dist_max = 1 ;
		if( updown_dist_max == 0.0f )   updown_dist_max = 1 ;
		if( up_dist == 0.0f )   up_dist = 1 ;
		if( down_dist == 0.0f )   down_dist = 1 ;
		// update new points
		float per_x = 0.0f, per_y = 0.0f;
		float xx, yy ;
		float warp_ratio_x = warp_x * 2.0f / 100.0f ;
		float warp_ratio_y = warp_y * 2.0f / 100.0f ;
		for (int i = 0; i < indices.length * 2 / 2; i++) {
			xx = points[i*2+0];
			yy = points[i*2+1];

			// check left right
			if ( xx < point_center.x ) 
				per_x = (point_center.x - xx) / leftright_dist_max ;
			else 
				per_x = (xx - point_center.x) / updown_dist_max ;

			// check up down
			if ( yy < point_center.y ) 
				per_y = (point_center.y - yy) / up_dist ;
			else
				per_y = (yy - point_center.y) / down_dist ;					
			
			// distance formating
			// check plus or minus
			if ( xx < point_center.x ) 
				points[i*2+0] = xx - alpha_x * per_x * warp_ratio_x ;
			else
				points[i*2+0] = xx + alpha_x * per_x * warp_ratio_x ;

			if ( yy < point_center.y ) 
				points[i*2+1] = yy - alpha_y * per_y * warp_ratio_y ;
			else
				points[i*2+1] = yy + alpha_y * per_y * warp_ratio_y ;

			if(i == -1) {
				Logger.debugFormat("xx/yy [%f/%f], per_x/y [%f/%f], tmp [%f/%f], leftright/max [%f/%f], updown/max [%f/%f]",
					xx, yy, per_x, per_y,
					points[i*2+0], points[i*2+1], 
					leftright_dist_max, updown_dist_max, up_dist, down_dist);
			}
		}
		
		// Rotates back by the same angle around the same center, undoing the first rotation.
		matrixToCenter.reset();
		matrixToCenter.postRotate((float)meshes.source.angle, point_center.x, point_center.y);
		matrixToCenter.mapPoints(points);
		
		// A point exactly on the center has a share of 0 and keeps its rotated position.
		for (int i = 0; i < indices.length; i++) {
			PointF point = meshes.target.getPoint(indices[i]);
			point.set(points[i*2+0], points[i*2+1]);
		}
	}
	
}
