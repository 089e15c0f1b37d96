package com.velralio.smartprint.util;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONオブジェクトのユーティリティメソッドを定義したヘルパークラスです。
 * 
 */
public final class JSONUtil {

	/**
	 * コンストラクタ。
	 */
	private JSONUtil() {
		// ユーティリティクラスのためprivate。
	}

	/**
	 * JSONオブジェクトを生成して返します。<br>
	 * 
	 * JSONオブジェクトの生成解析時に例外が発生した場合、nullが返されます。
	 * 
	 * @param json
	 *            解析対象となる文字列型のJSONオブジェクト
	 * @return JSONObject
	 */
	public static JSONObject create(String json) {
		// Returns null for null input or text that does not parse as a JSON object.
		JSONObject ret = null;
		try {
			ret = (json == null) ? null : new JSONObject(json);
		} catch (JSONException e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * JSONオブジェクトを生成して返します。<br>
	 * 
	 * 文字エンコーディングには、UTF-8を設定します。<br>
	 * JSONオブジェクトの生成解析時に例外が発生した場合、nullが返されます。
	 * 
	 * @param json
	 *            解析対象となるbyte配列型のJSONオブジェクト
	 * @return JSONObject
	 */
	public static JSONObject create(byte json[]) {
		return create(json, "UTF-8");
	}

	/**
	 * JSONオブジェクトを生成して返します。<br>
	 * 
	 * JSONオブジェクトの生成解析時に例外が発生した場合、nullが返されます。
	 * 
	 * @param json
	 *            解析対象となるbyte配列型のJSONオブジェクト
	 * @param charset
	 *            文字エンコード名
	 * @return JSONObject
	 */
	public static JSONObject create(byte json[], String charset) {
		JSONObject ret = null;
		String s = null;
		try {
			if (json != null) {
				// An unknown charset prints the error and returns null; malformed JSON also yields
				// null through create(String).
				s = new String(json, charset);
				ret = JSONUtil.create(s);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 指定したキーに合致する値がJSONオブジェクトに含まれているかどうかを返します。<br>
	 * 
	 * @param jsonObj
	 *            解析対象となるJSONObjectオブジェクト
	 * @param name
	 *            キーストリング
	 * @return したキーに合致する値が含まれていれば、true;含まれていなければ、false
	 */
	public static boolean has(JSONObject jsonObj, String name) {
		// Null-safe: a null object or key gives false.
		return ((jsonObj != null && name != null && jsonObj.has(name)) ? true
				: false);
	}

	/**
	 * 指定したキーに合致する値をOBJECTタイプにおいて返します。<br>
	 * 
	 * @param jsonObj
	 *            解析対象となるJSONOBJECTオブジェクト
	 * @param name
	 *            キー名
	 * @return ObjectValue
	 */
	public static Object get(JSONObject jsonObj, String name) {
		Object ret = null;
		if (jsonObj != null && name != null) {
			try {
				if (jsonObj != null && jsonObj.has(name)) {
					ret = jsonObj.get(name);
				}
			} catch (JSONException e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * 指定したインデックスに合致する値を返します。
	 * 
	 * @param jsonArray
	 *            解析対象となるJSONArrayオブジェクト
	 * @param index
	 *            インデックス値
	 * @return ObjectValue
	 */
	public static Object get(JSONArray jsonArray, int index) {
		Object ret = null;
		// Empty arrays return null without touching the index; an out-of-range index on a
		// non-empty array also ends as null.
		if (jsonArray != null && jsonArray.length() != 0) {
			try {
				ret = jsonArray.get(index);
			} catch (JSONException e) {
				e.printStackTrace();
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * 指定したキーに合致する値をJSONObjectタイプとして返します。
	 * 
	 * @param jsonObj
	 *            解析対象となるJSONObjectオブジェクト
	 * @param name
	 *            キー名
	 * @return ObjectValue
	 */
	public static JSONObject getJSONObject(JSONObject jsonObj, String name) {
		JSONObject ret = null;
		if (jsonObj != null && name != null) {
			try {
				if (jsonObj.has(name)) {
					ret = jsonObj.getJSONObject(name);
				}
			} catch (JSONException e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * 指定したキーに合致する値を文字列で返します。<br>
	 * 
	 * @param jsonObj
	 *            文字列型において解析対象となるJSONオブジェクト
	 * @param name
	 *            キー名
	 * @return String
	 */
	public static String getString(JSONObject jsonObj, String name) {
		String ret = null;
		if (jsonObj != null && name != null) {
			try {
				if (jsonObj.has(name)) {
					ret = jsonObj.getString(name);
				}
			} catch (JSONException e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * 指定したキーに合致する値がBOOLEANであれば、その値が返されます。<br>
	 * 合致する値がBOOLEANでなければ、デフォルト値が返されます。<br>
	 * 
	 * 生成及び解析に何か問題が発生した場合は、デフォルトの値が返されます。
	 * 
	 * @param jsonObj
	 *            解析対象となるJSONObjectオブジェクト
	 * @param name
	 *            キーストリング
	 * @return BOOLEAN
	 */
	public static boolean getBoolean(JSONObject jsonObj, String name) {
		// The default is false, returned for null arguments, a missing key or a value that cannot
		// be read as a boolean.
		boolean ret = false;
		if (jsonObj != null && name != null) {
			try {
				if (jsonObj.has(name)) {
					ret = jsonObj.getBoolean(name);
				}
			} catch (JSONException e) {
			}
		}
		return ret;
	}

	/**
	 * 指定したキーに合致する値をJSONArrayタイプとして返します。<br>
	 * 
	 * @param jsonObj
	 *            解析対象となるJSONObject型のオブジェクト
	 * @param name
	 *            キー名
	 * @return JSONArray
	 */
	public static JSONArray getArray(JSONObject jsonObj, String name) {
		JSONArray ret = null;
		if (jsonObj != null && name != null) {
			try {
				if (jsonObj.has(name)) {
					ret = jsonObj.getJSONArray(name);
				}
			} catch (JSONException e) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * 指定したキーと値というペアをJSONオブジェクトに格納します。
	 * 
	 * @param jsonObj
	 *            格納されるJSONObjectオブジェクト
	 * @param name
	 *            キーストリング
	 * @param value
	 *            挿入する値
	 */
	public static void put(JSONObject jsonObj, String name, Object value) {
		// A null value removes an existing key. Any JSONException is swallowed and the object
		// stays unchanged.
		if (jsonObj != null && name != null) {
			try {
				jsonObj.put(name, value);
			} catch (JSONException e) {
			}
		}
	}

}
