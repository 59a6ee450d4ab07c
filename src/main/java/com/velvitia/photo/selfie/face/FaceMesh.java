/*
 * Turns a set of face landmark points into a triangle mesh and produces vertex arrays for drawing
 * the face moved or reshaped. A constructor or setFaceData fills a MeshPair: source holds the
 * landmarks as given, target holds an editable copy, and both are offset to the top-left of a
 * padded face rectangle. buildVertices triangulates the frame of that rectangle plus the
 * landmarks, flattens the triangles into vertices, and records in vertexGroups which array slots
 * sit on each landmark. The vertex getters then clone that array and overwrite each landmark's
 * slots with moved positions, so buildVertices must run before any of them. Landmarks are numbered
 * from 1, hence the repeated getPoint(i + 1).
 */
package com.velvitia.photo.selfie.face;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.velvitia.base.shape.FacePointData;
import com.velvitia.base.shape.FaceShape;
import com.velvitia.photo.selfie.triangulation.Triangle;
import com.velvitia.photo.selfie.triangulation.Triangulation;
import com.velvitia.photo.selfie.triangulation.Vertex;
import com.velvitia.photo.selfie.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class FaceMesh {
	static final String TAG = AppConfig.buildLogTag(FaceMesh.class);
	/**
	 * True when points came from the caller or from a string, false when the built-in default
	 * point set was used.
	 */
	public boolean detected = false;
	
	/**
	 * Triangle list as x,y pairs, six floats per triangle, filled by buildVertices and null until
	 * then.
	 */
	public float[] vertices = null;
	// mesh points that are not inserted into the triangulation
	public final static int[] EXCLUDED_INDICES = { 
		39,40,63,64,65,66,66,67,68 
	};
	/**
	 * Corner coordinate of the enclosing root triangle; addTriangles drops any triangle with a
	 * vertex at or beyond it, so only triangles between inserted points survive.
	 */
	private static int BOUND = 10000;
	
	public MeshPair meshes = new MeshPair();

	/**
	 * One group per source landmark, in landmark order; each holds point indices into vertices
	 * (float offset is index * 2).
	 */
	List<VertexGroup> vertexGroups = new ArrayList<VertexGroup>();
	
	public int width = 0;
	public int height = 0;
	/**
	 * Set only when a face was detected; otherwise it stays an empty Rect, which gives
	 * buildVertices a zero-sized frame.
	 */
	public Rect faceRect = new Rect();
	
	/**
	 * Treats the string as a detected face and delegates all setup to setFaceData.
	 */
	public FaceMesh(int w, int h, String dat)
	{
		setFaceData( w, h, dat );
	}
	
	
	/**
	 * Fills both shapes either from data, given at a scaled resolution, or from a default point
	 * set when data is missing, empty or starts with a negative value.
	 */
	public FaceMesh(int[] data, int w, int h, float ratio) {
		FacePointData dat = new FacePointData();
		
		// no detected face: fall back to a default point set scaled to the image
		if (data == null || data.length == 0 || data[0] < 0)
		{
			// The default set is laid out for 480 x 640; e.g. a 960 x 1920 image gives f_w 2 and
			// f_h 3, so both axes scale by 2 and the set keeps its aspect while fitting the
			// narrower side.
			float f_w = w / 480.0f;
			float f_h = h / 640.0f;
			float ratio_tmp = Math.min(f_w, f_h);
			dat.parsePoints("112,312,113,358,119,402,132,452,161,493,202,521,240,527,281,520,325,490,354,443,366,400,373,361,375,316,294,196,234,182,176,191,195,275,166,272,140,290,167,288,193,290,221,292,267,296,294,280,324,279,348,298,322,294,296,295,302,299,184,294,207,315,195,305,184,301,172,304,161,312,172,320,183,322,195,320,183,310,302,315,279,319,291,310,304,305,315,309,326,318,315,324,303,328,292,325,262,359,243,358,224,357,221,395,242,383,262,396,283,391,271,403,242,408,213,401,202,389,195,446,213,435,230,431,241,433,253,432,269,437,286,451,261,447,241,445,221,445,221,445,240,448,260,447,273,461,258,465,240,465,223,463,208,457", 0, 0);
			dat.scale( ratio_tmp, ratio_tmp );
			detected = false;
			Log.d(TAG, "FaceDetect : false, ratio [" + ratio + "], width/height : " + w + ", " + h);
		}
		else
		{
			dat.setPoints(data);
			// Maps scaled detector coordinates back to image pixels; e.g. ratio 0.5 doubles every
			// coordinate.
			dat.scale( 1.0f/ratio, 1.0f/ratio );
			detected = true;
			Log.d(TAG, "FaceDetect : true, ratio [" + ratio + "], width/height : " + w + ", " + h);
		}
		
		// set size of face
		dat.setImageSize( w, h );
		
		// Source and target are both built from dat, so target starts at the same positions as
		// source.
		meshes.source = new FaceShape(dat);
		meshes.target = new FaceShape(dat);
		
		width = w ;
		height = h ;
		
		// With the default points there is no face rectangle and no offset is applied.
		if(detected){
			// set faceRect
			faceRect = computeFaceRect(meshes, w, h);
			
			// set shape's offset
			PointF pointf = new PointF(faceRect.left, faceRect.top);
			
			// Both shapes get the same offset so they stay in one coordinate frame.
			meshes.source.setOffset(pointf);
			meshes.target.setOffset(pointf);	
		}
		
		Log.d(TAG, "===== FaceDetect : " + detected 
				+ ", faceRect : " + faceRect.left + ", " + faceRect.top + ", " + faceRect.right + ", " + faceRect.bottom);
	}
	
	/**
	 * Replaces both shapes and the face rectangle; vertices and vertexGroups are left as they
	 * were, so buildVertices must run again before the vertex getters reflect the new points.
	 */
	public void setFaceData( int w, int h, String picts )
	{
		width = w ;
		height = h ;
		detected = true;
		meshes.source = null;
		meshes.target = null;
		meshes.source = new FaceShape( picts );
		meshes.target = new FaceShape( meshes.source ); 
		
		// set faceRect
		faceRect = computeFaceRect(meshes, w, h);
		
		// set shape's offset
		PointF pointf = new PointF(faceRect.left, faceRect.top);
		
		meshes.source.setOffset(pointf);
		meshes.target.setOffset(pointf);
	}
	
	/**
	 * Uses only meshes.source; the box of landmarks 1 to 75 comes back as left, top, width, height
	 * and is turned into edges, padded by 15% of its size on each side, then clamped to the image.
	 */
	public Rect computeFaceRect(MeshPair meshes, int width, int height) {
		
		FaceShape shape = meshes.source;
		
		// compute faceRect
		Rect rect = shape.getBoundingBox(1, 75);
		Point pointCenter = new Point(rect.centerX(), rect.centerY());
		
		/*****
		 * face rect <> android rect
		 *    rect.right  = rect.left + rect.right
		 *    rect.bottom = rect.top + rect.bottom
		 ********/
		rect.right = rect.left + rect.right;
		rect.bottom = rect.top + rect.bottom;
		// add margin  ratio 0.3
		int margin_h = (int)((((float)rect.height()) * 0.3f) / 2);
		int margin_w = (int)((((float)rect.width()) * 0.3f) / 2);
		
		// E.g. left 100, top 200, width 200, height 300 gives right 300, bottom 500, margin_w 30,
		// margin_h 45, and a padded rect of 70, 155, 330, 545.
		rect.left   -= margin_w;
		rect.top    -= margin_h;
		rect.right  += margin_w;
		rect.bottom += margin_h;
		// boundary
		if(rect.left < 0)  rect.left = 0;
		// A left edge past the image is pulled to width - 2 so the right edge can still be one
		// pixel after it and within width - 1.
		if(rect.left >= width)  rect.left = width - 2;
		if(rect.top < 0) rect.top = 0;
		if(rect.top >= height)  rect.top = height - 2;
		// Right and bottom are forced at least one pixel past left and top, then clamped to the
		// last column and row.
		if(rect.right < rect.left)  rect.right  = rect.left + 1;
		if(rect.right >= width)  rect.right  = width - 1;
		if(rect.bottom < rect.top)  rect.bottom  = rect.top + 1;
		if(rect.bottom >= height)  rect.bottom  = height - 1;
		
		return rect;
	}
	
	public void drawMesh( Canvas canvas )
	{
		// Draws only the source shape, not the edited target.
		meshes.source.drawFeatures( canvas, -1, null, true, true, true, true, true );
	}
	
	public void buildVertices() {
		if (meshes.source != null ) {
			
			// The root triangle must enclose every inserted point, so all coordinates need to stay
			// well inside plus or minus BOUND.
			Triangle rootTriangle = new Triangle(new Vertex(-BOUND,-BOUND), new Vertex(BOUND,-BOUND), new Vertex(0,BOUND));	
			Triangulation triangulation = new Triangulation(rootTriangle);
			
			int w = faceRect.width();
			int h = faceRect.height();
			
			// Insert points of boundary for triangulation
			Vertex v1 = new Vertex(0,0);
			// Corners and edge midpoints of a w x h box at the origin, so the triangles cover the
			// whole face frame and not just the hull of the landmarks.
			Vertex v2 = new Vertex(w/2,0);
			Vertex v3 = new Vertex(w-1,0);
			Vertex v4 = new Vertex(w-1,h/2);
			Vertex v5 = new Vertex(w-1,h-1);
			Vertex v6 = new Vertex(w/2,h-1);
			Vertex v7 = new Vertex(0,h-1);
			Vertex v8 = new Vertex(0,h/2);
			
			triangulation.insert(v1);
			triangulation.insert(v2);
			triangulation.insert(v3);
			triangulation.insert(v4);
			triangulation.insert(v5);
			triangulation.insert(v6);
			triangulation.insert(v7);
			triangulation.insert(v8);
			
			// Insert vertices for triangulation
			for (int i = 0; i < meshes.source.points.size(); i++) {
				int j = 0;
				for (j = 0; j < EXCLUDED_INDICES.length; j++) {
					if (EXCLUDED_INDICES[j] == i + 1) {
						// point is one of the excluded indices
						break;
					}
				}
				if (j == EXCLUDED_INDICES.length) {
					// point is not excluded
					insertPoint(triangulation, meshes.source.getPoint(i + 1));
				}
			}
			
			// Build triangles of final triangulation
			ArrayList<PointF> vertices = new ArrayList<PointF>();
			vertices.clear();
			
			// Each kept triangle appends its three corners, so a point shared by n triangles
			// appears n times in the list.
			for (Triangle triangle : triangulation) {
				addTriangles(vertices, triangle.toArray(new Vertex[0]));
			}
			
			// Group indices are list positions, which also locate each point in the float array at
			// index * 2.
			groupVertices(vertices);
			
			this.vertices = new float[vertices.size() * 2];
			copyToArray(vertices, this.vertices);
		}
	}
	
	/**
	 * array must hold at least twice as many floats as the list has points.
	 */
	private void copyToArray(ArrayList<PointF> vertices, float[] array) {
		for (int i = 0; i < vertices.size(); i++) {
			PointF point = vertices.get(i);
			array[i*2+0] = point.x;
			array[i*2+1] = point.y;
		}
	}
	
	/*************************************
	 * Group indices of triangulated vertices by the source mesh point they coincide with
	 ***************************************/
	private void groupVertices(ArrayList<PointF> vertices) {
		// Slots are matched by exact float equality, so a group gets every slot at that landmark's
		// position, including a frame point that happens to coincide; two landmarks at one
		// position claim the same slots, and an excluded landmark usually gets an empty group.
		vertexGroups.clear();
		
		for (int i = 0; i < meshes.source.points.size(); i++) {
			VertexGroup group = new VertexGroup();
			vertexGroups.add(group);
		}
		
		for (int i = 0; i < meshes.source.points.size(); i++) {
			// search new vertices having the same position as this source point
			PointF point = meshes.source.getPoint(i + 1);
			for (int j = 0; j < vertices.size(); j++) {
				PointF v = vertices.get(j);
				if (point.x == v.x && point.y == v.y) {
					vertexGroups.get(i).indices.add(j);
				}
			}
		}
	}

	/**
	 * Discards the whole triangle when any corner reaches plus or minus BOUND, which removes every
	 * triangle that uses a root corner.
	 */
	private void addTriangles(ArrayList<PointF> vertices, Vertex[] triangles) {
		
		// filter the vertices beyond the boundary
		for (int i = 0; i < triangles.length; i++) {
			float x = (float)triangles[i].coord(0);
			float y = (float)triangles[i].coord(1);
			if (x >= BOUND || x <= -BOUND || y >= BOUND || y <= -BOUND) {
				return;
			}
		}
		for (int i = 0; i < triangles.length; i++) {
			addPoint(vertices, (float)triangles[i].coord(0), (float)triangles[i].coord(1));
		}
	}
	
	private void addPoint(ArrayList<PointF> vertices, float x, float y) {
		vertices.add(new PointF(x, y));
	}
	
	private void insertPoint(Triangulation triangulation, PointF point) {
		triangulation.insert(new Vertex(point.x, point.y));
	}
	
	/**
	 * Returns null when vertices or target is missing; otherwise a copy with landmark slots moved
	 * to target positions while frame-only slots keep their built positions.
	 */
	public float[] getDeformedVertices() {
		float[] vertices = null;
		if (this.vertices != null && meshes.target != null) {
			vertices = this.vertices.clone();
			for (int i = 0; i < meshes.target.points.size(); i++) {
				PointF point = meshes.target.getPoint(i + 1);
				VertexGroup group = vertexGroups.get(i);
				for (int j = 0; j < group.indices.size(); j++) {
					int index = group.indices.get(j);
					vertices[index*2+0] = point.x;
					vertices[index*2+1] = point.y;
				}
			}
		}
		return vertices;
	}
	
	/**
	 * For each landmark, applies the base pair's source-to-target displacement to this face's
	 * source point, then blends each slot from the target point toward that result; vertices must
	 * already be built.
	 */
	public float[] getBlendedOffsetVertices(MeshPair basePair, double factorWeight, double blend) {
		float[] vertices = this.vertices.clone();
		FaceShape source = meshes.source;
		FaceShape target = meshes.target;
		FaceShape baseSource = basePair.source;
		FaceShape baseTarget = basePair.target;
		
		// Floating distance to fit size difference between two meshes
		double factorSize = source.distance(33, 43) / baseSource.distance(33, 43);
		
		// Rotation matrices
		Matrix matrixToCenter = new Matrix();
		Matrix matrixToRotate = new Matrix();
		// Matrix.postRotate takes degrees, so angle is in degrees; undoing the tilt lets the
		// offset be added in an upright frame before rotating back.
		matrixToCenter.postRotate((float)-source.angle, source.center.x, source.center.y);
		matrixToRotate.postRotate((float)source.angle, source.center.x, source.center.y);
		
		float[] verts = new float[2];
		for (int i = 0; i < target.points.size(); i++) {
			PointF pointSource = source.getPoint(i + 1);
			PointF pointTarget = target.getPoint(i + 1);
			PointF pointBaseSource = baseSource.getPoint(i + 1);
			PointF pointBaseTarget = baseTarget.getPoint(i + 1);
			
			double offsetX = (pointBaseTarget.x - pointBaseSource.x) * factorSize * factorWeight;
			double offsetY = (pointBaseTarget.y - pointBaseSource.y) * factorSize * factorWeight;
			
			verts[0] = pointSource.x;
			verts[1] = pointSource.y;
			matrixToCenter.mapPoints(verts);
			verts[0] += (float)offsetX;
			verts[1] += (float)offsetY;
			matrixToRotate.mapPoints(verts);
			
			// move from the target point towards the offset source point by blend
			VertexGroup group = vertexGroups.get(i);
			for (int j = 0; j < group.indices.size(); j++) {
				int index = group.indices.get(j);
				vertices[index*2+0] = pointTarget.x;
				vertices[index*2+1] = pointTarget.y;
				// Blend 0 keeps the target point and 1 reaches the offset point; e.g. target x
				// 100, offset x 110, blend 0.3 gives 100 - (100 - 110) * 0.3 = 103.
				vertices[index*2+0] -= (vertices[index*2+0] - verts[0]) * blend;
				vertices[index*2+1] -= (vertices[index*2+1] - verts[1]) * blend;
			}
		}
		return vertices;
	}
	
	/**
	 * Places each landmark's slots on the straight line from shapeA to shapeB; e.g. x 100 and 140
	 * with alpha 0.25 gives 110.
	 */
	public float[] interpolateVertices(FaceShape shapeA, FaceShape shapeB, double alpha) {
		float[] vertices = this.vertices.clone();
		for (int i = 0; i < shapeA.points.size(); i++) {
			PointF pointA = shapeA.getPoint(i + 1);
			PointF pointB = shapeB.getPoint(i + 1);
			double x = pointA.x + (pointB.x - pointA.x) * alpha;
			double y = pointA.y + (pointB.y - pointA.y) * alpha;
			VertexGroup group = vertexGroups.get(i);
			for (int j = 0; j < group.indices.size(); j++) {
				int index = group.indices.get(j);
				vertices[index*2+0] = (float)x;
				vertices[index*2+1] = (float)y;
			}
		}
		
		return vertices;
	}
	
	/**
	 * Shifts each landmark's slots by the difference from source to shape times scale, truncated
	 * toward zero; e.g. a 5 px difference at scale 0.3 moves 1 px, and -1.5 becomes -1; scale 0
	 * returns an unchanged copy.
	 */
	public float[] offsetVertices(FaceShape shape, double scale) {
		float[] vertices = null;
		if (this.vertices != null && meshes.source != null) {
			vertices = this.vertices.clone();
			if (scale != 0) {
				for (int i = 0; i < shape.points.size(); i++) {
					PointF point1 = shape.getPoint(i + 1);
					PointF point2 = meshes.source.getPoint(i + 1);
					int dx = (int)((point1.x - point2.x) * scale);
					int dy = (int)((point1.y - point2.y) * scale);
					VertexGroup group = vertexGroups.get(i);
					for (int j = 0; j < group.indices.size(); j++) {
						int index = group.indices.get(j);
						vertices[index*2+0] += dx;
						vertices[index*2+1] += dy;
					}
				}
			}
		}
		
		return vertices;
	}
	
	/**
	 * Rewrites target in place; resetting it to source first keeps repeated calls from stacking
	 * offsets.
	 */
	public void applyOffset(MeshPair basePair, double factorWeight) {
		// Initialize target with source, in prior to target customization
		meshes.target.copyFrom(meshes.source);
		
		// Floating distance to fit size difference between two meshes
		double factorSize = meshes.source.distance(33, 43);
		factorSize /= basePair.source.distance(33, 43);
		
		// Rotation matrices
		Matrix matrixToCenter = new Matrix();
		Matrix matrixToRotate = new Matrix();
		matrixToCenter.postRotate((float)-meshes.source.angle, meshes.source.center.x, meshes.source.center.y);
		matrixToRotate.postRotate((float)meshes.source.angle, meshes.source.center.x, meshes.source.center.y);
		
		// Pre-allocate float array for vertex points
		float[] verts = new float[2];
		
		// Apply offset of features to target vertices
		for (int index = 0; index < meshes.target.points.size(); index++) {
			PointF pointMe = meshes.target.getPoint(index + 1);
			PointF pointBaseSource = basePair.source.getPoint(index + 1);
			PointF pointBaseTarget = basePair.target.getPoint(index + 1);
			
			double diffX = (pointBaseTarget.x - pointBaseSource.x) * factorSize;
			double diffY = (pointBaseTarget.y - pointBaseSource.y) * factorSize;
			double offsetX = diffX * factorWeight;
			double offsetY = diffY * factorWeight;
			
			verts[0] = pointMe.x;
			verts[1] = pointMe.y;
			matrixToCenter.mapPoints(verts);
			verts[0] += (float)offsetX;
			verts[1] += (float)offsetY;
			matrixToRotate.mapPoints(verts);
			
			pointMe.x = verts[0];
			pointMe.y = verts[1];
			
			// Writes the result back through getPoint, so the target point changes whether or not
			// getPoint returns its stored object.
			meshes.target.getPoint(index + 1).set(pointMe);
		}
	}

	/**
	 * Only the target shape changes; vertex arrays reflect it at the next getter call.
	 */
	public void setTargetMesh(FaceShape shape) {
		meshes.target.copyFrom(shape);
	}
	
	/**
	 * Like getDeformedVertices but without null checks, so buildVertices must have run.
	 */
	public float[] getTargetVertices() {
		float[] vertices = this.vertices.clone();
		for (int i = 0; i < meshes.target.points.size(); i++) {
			PointF point = meshes.target.getPoint(i + 1);
			VertexGroup group = vertexGroups.get(i);
			for (int j = 0; j < group.indices.size(); j++) {
				int index = group.indices.get(j);
				vertices[index*2+0] = point.x;
				vertices[index*2+1] = point.y;
			}
		}
		return vertices;
	}
	
	public static class VertexGroup {
		List<Integer> indices = new ArrayList<Integer>();
	}
	
	/**
	 * Reads six floats per triangle, drawing a radius-4 dot in color at each corner and a white 1
	 * px outline; trailing floats that do not form a full triangle are ignored.
	 */
	public void drawTriangles(float[] vertices, Canvas canvas, int color) {
		if (vertices != null) {
			Paint paint = new Paint();
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(2);
			Paint paintLine = new Paint();
			paintLine.setColor(Color.WHITE);
			paintLine.setStyle(Paint.Style.STROKE);
			paintLine.setStrokeWidth(1);
			for (int i = 0; i < vertices.length / 6; i ++) {
				canvas.drawCircle(vertices[i*6+0], vertices[i*6+1], 4, paint);
				canvas.drawCircle(vertices[i*6+2], vertices[i*6+3], 4, paint);
				canvas.drawCircle(vertices[i*6+4], vertices[i*6+5], 4, paint);
				canvas.drawLine(vertices[i*6+0], vertices[i*6+1], vertices[i*6+2], vertices[i*6+3], paintLine);
				canvas.drawLine(vertices[i*6+2], vertices[i*6+3], vertices[i*6+4], vertices[i*6+5], paintLine);
				canvas.drawLine(vertices[i*6+4], vertices[i*6+5], vertices[i*6+0], vertices[i*6+1], paintLine);
			}
		}
	}
}
