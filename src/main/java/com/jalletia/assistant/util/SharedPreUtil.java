/*
 * Stores and loads values in one private SharedPreferences file: plain strings, lists of
 * FileUploadRecord and lists of string-keyed maps. Records are Java-serialized, hex-encoded with
 * bytesToHexString and kept as a JSON array of strings, which getArray reverses through
 * StringToBytes. Map lists are kept as a JSON array of objects. Each reader uses the string
 * "NOPREFSAVED" as the default for a missing key, so a key that was never written reads back as
 * empty.
 */
package com.jalletia.assistant.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalletia.assistant.file.FileUploadRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util used for load/store the config.
 * 
 */
public class SharedPreUtil {

	/**
	 * Name of the single preferences file that every method here reads and writes.
	 */
	private static String preference = "LJY_ASISTANT_FILE";

	public static void saveRecentIp(Context context, String key, String item)
			throws IOException {
		SharedPreferences prefs = context.getSharedPreferences(
				preference, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Removing and then putting in the same editor leaves just the new value; commit writes
		// synchronously.
		editor.remove(key);
		editor.putString(key, item);
		editor.commit();
	}

	public static String getRecentIp(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(
				preference, Context.MODE_PRIVATE);
		String res = prefs.getString(key, "NOPREFSAVED");
		// matches tests the whole string against the sentinel, so a stored value equal to it also
		// reads back as empty.
		if (res.matches("NOPREFSAVED")) {
			res = "";
		}
		return res;
	}

	public static void saveArray(Context context, String key,
			ArrayList<FileUploadRecord> arrayList) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences(
				preference, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		ArrayList<String> arrayBuf = new ArrayList<String>();
		// Each record gets its own ObjectOutputStream, so every hex string is a complete stream
		// that getArray can read on its own; a record that cannot be serialized throws before
		// commit, and nothing is saved.
		for (FileUploadRecord item : arrayList) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bos);
			os.writeObject(item);
			arrayBuf.add(bytesToHexString(bos.toByteArray()));
		}

		JSONArray jArray = new JSONArray(arrayBuf);
		editor.remove(key);
		editor.putString(key, jArray.toString());
		editor.commit();
	}

	public static ArrayList<FileUploadRecord> getArray(Context context, String key)
			throws StreamCorruptedException, IOException, ClassNotFoundException {
		SharedPreferences prefs = context.getSharedPreferences(
				preference, Context.MODE_PRIVATE);
		ArrayList<FileUploadRecord> arrayList = new ArrayList<FileUploadRecord>();
		String jArrayString = prefs.getString(key, "NOPREFSAVED");
		if (!jArrayString.matches("NOPREFSAVED")) {

			try {
				// Unparsable JSON is swallowed by the catch below, which returns whatever records
				// were read before the failure.
				JSONArray jArray = new JSONArray(jArrayString);
				for (int i = 0; i < jArray.length(); i++) {
					byte[] stringToBytes = StringToBytes(jArray.getString(i));
					ByteArrayInputStream bis = new ByteArrayInputStream(
							stringToBytes);
					ObjectInputStream is = new ObjectInputStream(bis);
					FileUploadRecord readObject = (FileUploadRecord) is
							.readObject();
					arrayList.add(readObject);
				}
			} catch (JSONException e) {
			}
		}
		return arrayList;
	}

	public static void saveServiceListToCache(Context context, String key,
			ArrayList<HashMap<String, Object>> mListItem) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(
					preference, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(key);
			// A null or empty list leaves the key removed, so getServiceListFromCache then returns
			// an empty list; any failure is only logged.
			if (mListItem != null && mListItem.size() > 0) {
				String jsonString = listmap_to_json_string(mListItem);
				editor.putString(key, jsonString);
			}
			editor.commit();
		} catch (Exception eX) {
			LogUtil.LogException("saveServiceListToCache", eX);
		}

	}

	private static String listmap_to_json_string(
			ArrayList<HashMap<String, Object>> mListItem) {
		JSONArray json_arr = new JSONArray();
		for (HashMap<String, Object> map : mListItem) {
			JSONObject json_obj = new JSONObject();
			Set<String> keys = map.keySet();
			for (String key : keys) {
				Object value = map.get(key);
				try {
					// A value that JSONObject rejects is reported and left out, while the rest of
					// the map is kept.
					json_obj.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			json_arr.put(json_obj);
		}
		return json_arr.toString();
	}

	public static ArrayList<HashMap<String, Object>> getServiceListFromCache(
			Context context, String key) {
		ArrayList<HashMap<String, Object>> mListItem = new ArrayList<HashMap<String, Object>>();
		SharedPreferences prefs = context.getSharedPreferences(
				preference, Context.MODE_PRIVATE);

		String storedCollection = prefs.getString(key, "NOPREFSAVED");
		if (!storedCollection.matches("NOPREFSAVED")) {
			try {
				JSONArray jsonArray = new JSONArray(storedCollection);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Iterator<String> keyIter = jsonObject.keys();
					HashMap<String, Object> item = new HashMap<String, Object>();
					while (keyIter.hasNext()) {
						String itemKey = keyIter.next();
						// Values are whatever JSONObject.get yields for the parsed JSON, so they
						// need not have the classes that were saved.
						item.put(itemKey, jsonObject.get(itemKey));
					}
					mListItem.add(item);
				}
			} catch (JSONException e) {

			}
		}
		return mListItem;
	}

	/**
	 * 字节数组转换成HEX字符串
	 * 
	 * @param bArray 字节数组
	 * @return 返回字符串
	 */
	public static String bytesToHexString(byte[] bArray) {
		if (bArray == null) {
			return null;
		}
		if (bArray.length == 0) {
			return "";
		}
		StringBuffer sb = new StringBuffer(bArray.length);
		for (int i = 0; i < bArray.length; i++) {
			// Masking with 0xFF reads the byte as unsigned: -1 becomes 255, written "FF", while 10
			// becomes "a" and is padded to "0A".
			String sTemp = Integer.toHexString(0xFF & bArray[i]);
			if (sTemp.length() < 2) {
				sb.append(0);
			}
			sb.append(sTemp.toUpperCase());
		}
		return sb.toString();
	}

	public static byte[] StringToBytes(String data) {

		// Lower-case hex digits are accepted because of toUpperCase, and surrounding whitespace is
		// trimmed.
		String hexString = data.toUpperCase().trim();
		byte[] retData = null;

		// An odd length, or any character outside 0-9 and A-F, gives null.
		if (hexString.length() % 2 != 0) {
			return retData;
		} else {
			retData = new byte[hexString.length() / 2];
		}

		// Each pass consumes two characters, with i moving once in the loop header and once
		// inside. For "1F", '1' gives (49-48)*16 = 16 and 'F' adds 70-55 = 15, so byte 0 is 31,
		// stored at i/2 while i is 1.
		for (int i = 0; i < hexString.length(); i++) {
			int int_ch;
			char hex_char = hexString.charAt(i);

			if (hex_char >= '0' && hex_char <= '9') {
				int_ch = (hex_char - 48) * 16;
			} else if (hex_char >= 'A' && hex_char <= 'F') {
				int_ch = (hex_char - 55) * 16;
			} else {
				return null;
			}
			i++;

			hex_char = hexString.charAt(i);
			if (hex_char >= '0' && hex_char <= '9') {
				int_ch += (hex_char - 48);
			} else if (hex_char >= 'A' && hex_char <= 'F') {
				int_ch += (hex_char - 55);
			} else {
				return null;
			}
			retData[i / 2] = (byte) int_ch;
		}
		return retData;

	}
}
