/*
 * Supplies gallery views for a list of image byte arrays. Each image is decoded at reduced size on
 * first request, and the bitmap is cached by position in a SparseArray supplied by the caller. The
 * list and cache are the caller's own references, so a cached bitmap is returned for its position
 * whatever the list later holds. Each call builds a new ImageView and ignores convertView.
 */
package com.jalletia.assistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<byte[]> mImageDataList = null;
	private SparseArray<Bitmap> mImageCache = null;

	public ImageAdapter(Context context, ArrayList<byte[]> imageDataList,
			SparseArray<Bitmap> imageCache) {
		this.mContext = context;
		this.mImageDataList = imageDataList;
		this.mImageCache = imageCache;
	}

	@Override
	public int getCount() {
		return mImageDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("gallery getView ", String.valueOf(position));
		Bitmap bm = mImageCache.get(position);
		if (bm == null) {
			byte[] img = mImageDataList.get(position);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// 缩放为1/4
			options.inSampleSize = 4;
			// inSampleSize 4 shrinks each side by four, so a 2000x1200 image becomes 500x300. A
			// failed decode caches null, which the next call decodes again.
			bm = BitmapFactory.decodeByteArray(img, 0, img.length, options);
			// 将成功加载的位图放入缓存
			mImageCache.put(position, bm);
		}
		ImageView imageview = new ImageView(mContext);
		imageview.setImageBitmap(bm);
		imageview.setAdjustViewBounds(true);
		Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		imageview.setLayoutParams(layoutParams);
		return imageview;
	}
}
