/*
 * Draws one cell per ImageItem, decoding the picture at a quarter size and showing the check mark
 * from the item's isSelected flag. Each cell's click listener flips that flag, keeps map in step
 * and reports the new count through the callback. The flag lives on the item and map lives in the
 * adapter, so a new adapter over the same items starts with an empty map while the items keep
 * their flags.
 */
package com.jalletia.assistant.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalletia.assistant.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pictures of one album. A tap on a picture selects or unselects it, up to MAX_SELECT; a
 * tap past that sends message 0 to the handler instead.
 */
public class ImageGridAdapter extends BaseAdapter {
	/**
	 * With nine selected, a tap on an unselected picture sends message 0 and changes nothing.
	 */
	private static final int MAX_SELECT = 9;

	private final Activity act;
	private final List<ImageItem> dataList;
	private final Handler mHandler;
	private SelectedPhotoCallback callback;
	/** Selected pictures: image id to path. */
	public Map<String, String> map = new HashMap<String, String>();

	public interface SelectedPhotoCallback {
		void onListen(int count);
	}

	public ImageGridAdapter(Activity act, List<ImageItem> list, Handler mHandler) {
		this.act = act;
		this.dataList = list;
		this.mHandler = mHandler;
	}

	public void setPhotoSelectedCallBack(SelectedPhotoCallback callback) {
		this.callback = callback;
	}

	static Bitmap decodeSmall(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 4 keeps every fourth pixel each way, so a 400 x 300 picture decodes to
		// 100 x 75.
		options.inSampleSize = 4;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return dataList == null ? 0 : dataList.size();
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
			convertView = act.getLayoutInflater().inflate(R.layout.item_image_grid, parent, false);
		}
		final ImageItem item = dataList.get(position);
		final ImageView selected = (ImageView) convertView.findViewById(R.id.isselected);
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		image.setImageBitmap(decodeSmall(item.imagePath));
		selected.setVisibility(item.isSelected ? View.VISIBLE : View.INVISIBLE);
		// A new listener is set on each call, so a recycled cell always acts on the item now at
		// its position.
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The limit only stops adding; a selected picture can always be unselected, even
				// with nine chosen.
				if (!item.isSelected && map.size() >= MAX_SELECT) {
					mHandler.sendEmptyMessage(0);
					return;
				}
				item.isSelected = !item.isSelected;
				if (item.isSelected) {
					map.put(item.imageId, item.imagePath);
				} else {
					map.remove(item.imageId);
				}
				selected.setVisibility(item.isSelected ? View.VISIBLE : View.INVISIBLE);
				if (callback != null) {
					callback.onListen(map.size());
				}
			}
		});
		return convertView;
	}
}
