/*
 * Turns a list of albums into cells, inflating item_image_bucket only when no recycled view is
 * given and refilling it on every call. The list is held by reference, so changes to it show after
 * the owner refreshes the adapter.
 */
package com.jalletia.assistant.photo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletia.assistant.R;

import java.util.List;

/**
 * One cell per album: its first picture, its name and how many pictures it has.
 */
public class ImageBucketAdapter extends BaseAdapter {
	private final Activity act;
	private final List<ImageBucket> dataList;

	public ImageBucketAdapter(Activity act, List<ImageBucket> list) {
		this.act = act;
		this.dataList = list;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = act.getLayoutInflater().inflate(R.layout.item_image_bucket, parent, false);
		}
		ImageBucket bucket = dataList.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(bucket.bucketName);
		((TextView) convertView.findViewById(R.id.count)).setText(String.valueOf(bucket.count));
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		// An empty album shows no picture; otherwise its first picture is decoded on the UI thread
		// at a quarter size each time the cell is drawn.
		image.setImageBitmap(bucket.imageList.isEmpty() ? null
				: ImageGridAdapter.decodeSmall(bucket.imageList.get(0).imagePath));
		return convertView;
	}
}
