/*
 * Builds albums from one media store query over all external images: one ImageBucket per bucket
 * id, holding an ImageItem with id and path for each row. init must come before the first read, as
 * the query goes through the stored context. The single instance keeps the last list, so calls
 * without refresh hand back the same objects.
 */
package com.jalletia.assistant.photo;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the phone's pictures from the media store and groups them into albums by bucket.
 */
public class AlbumHelper {
	/**
	 * Created on the first getHelper call and shared after that.
	 */
	private static AlbumHelper instance;
	private Context context;
	private List<ImageBucket> bucketList;

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	/**
	 * Albums in the order the media store first names them; read again when refresh is set or
	 * nothing was read yet.
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (bucketList != null && !refresh) {
			return bucketList;
		}
		// A LinkedHashMap finds a row's album by bucket id and keeps albums in the order their
		// first picture appears in the cursor.
		LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
				new String[] { Media._ID, Media.DATA, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME },
				null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(Media.BUCKET_ID));
					ImageBucket bucket = buckets.get(bucketId);
					// The album's name is taken from its first row only.
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketName = cursor.getString(
								cursor.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME));
						bucket.imageList = new ArrayList<ImageItem>();
						buckets.put(bucketId, bucket);
					}
					ImageItem item = new ImageItem();
					item.imageId = cursor.getString(cursor.getColumnIndexOrThrow(Media._ID));
					item.imagePath = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
					bucket.imageList.add(item);
					// count always equals imageList's size, as both grow once per row.
					bucket.count++;
				}
			} finally {
				cursor.close();
			}
		}
		// A null cursor leaves the map empty, so an empty list is returned and still cached.
		bucketList = new ArrayList<ImageBucket>(buckets.values());
		return bucketList;
	}
}
