package com.velvitia.photo.selfie.util;

import android.content.Context;
import android.graphics.PointF;

import com.velvitia.base.shape.FaceShape;
import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.face.MeshPair;

import com.velvitia.base.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Face-shape presets: a base face and the same face edited, whose difference the editor applies to
 * the photo's face. Each load answers the strength to start with, in percent.
 */
public class FaceCropUtil {
    public static final int PRESET_SLIM = 1;
    static final int DEFAULT_STRENGTH = 50;

    /**
     * A built-in preset, made from the reference face: 1 slims the jaw; any other index leaves the
     * face as it is.
     */
    public static int loadPreset(int index, MeshPair out) {
        // With no face found ({-1}), FaceMesh lays out the reference face on a 480x640 photo.
        out.source = new FaceMesh(new int[] {-1}, 480, 640, 1).meshes.source;
        // The target starts from the source, so an unedited preset has no difference to apply.
        out.target = new FaceShape(out.source);
        if (index == PRESET_SLIM) {
            // Pulls points 2 to 12 in to 90% of their horizontal distance from point 7, e.g. 60 px
            // becomes 54 px; y is kept.
            scaleAbout(out.target, out.target.getPoint(7), 0.9f, 1.0f, 2, 12);
        }
        return DEFAULT_STRENGTH;
    }

    /**
     * A preset file: the base face's points on its first line and the edited face's on its second,
     * as FaceShape.serializePoints writes them. A file that can't be read loads no edit.
     */
    public static int loadPresetFile(String path, MeshPair out, Context context) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            out.source = new FaceShape(reader.readLine());
            out.target = new FaceShape(reader.readLine());
            return DEFAULT_STRENGTH;
        } catch (IOException | RuntimeException e) {
            Logger.debug("[FaceCropUtil] " + path + " : " + e);
            // A failure to open, read or parse falls back to preset 0, which leaves the face
            // unedited, at the default strength.
            return loadPreset(0, out);
        }
    }

    /**
     * from and to are inclusive point ids. A factor of 1 leaves that axis alone.
     */
    static void scaleAbout(FaceShape face, PointF pivot, float sx, float sy, int from, int to) {
        // A snapshot of the pivot, taken before any point moves.
        PointF center = new PointF(pivot.x, pivot.y);
        for (int id = from; id <= to; id++) {
            PointF p = face.getPoint(id);
            p.set(center.x + (p.x - center.x) * sx, center.y + (p.y - center.y) * sy);
        }
    }
}
