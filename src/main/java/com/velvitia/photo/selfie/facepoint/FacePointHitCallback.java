/*
 * Listener receiving the result of a tap hit test on face points.
 */
package com.velvitia.photo.selfie.facepoint;

public interface FacePointHitCallback
{
    public void onFacePointHit(int hitResult);
}
