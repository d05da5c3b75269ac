/*
 * Plain mutable holder for presentation data; its public fields carry no logic, so callers keep
 * them consistent.
 */
package com.jalletia.assistant;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.ArrayList;

class PPTData {
	public Bitmap CurrentSlideBitmap;
	public ArrayList<byte[]> PPTSlidePictureList;
	public PPTState PPTState;
	// PPT小提示图缓存
	public SparseArray<Bitmap> PreviewImageCache;
	// 当前小提示图位置
	public int PreviewImagePosition;
}
