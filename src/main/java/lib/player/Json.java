/*
 * Extends org.json's JSONObject with an int getter that falls back to a default and a string
 * getter that turns the text "null" into Java null; MediaBase reads its JSON fields through both.
 */
package lib.player;

import org.json.JSONException;
import org.json.JSONObject;

public class Json extends JSONObject
{
	public Json() { }

	public Json(String json) throws JSONException {  super(json);  }

	public Json(JSONObject jsonObject) throws JSONException
	{
		this(jsonObject.toString());
	}

	/**
	 * Returns defaultVal when the key is absent or getInt throws, e.g. {"position":"abc"} with
	 * default 0 gives 0.
	 */
	public int TryGetInt(String key, int defaultVal)
	{
		if (!has(key))
			return defaultVal;
		try { return getInt(key); }
		catch (Exception ex) { return defaultVal; }
	}

	@Override
	public String getString(String key) throws JSONException
	{
		String result = super.getString(key);
		if (result == null || result.equals("null"))
			return null;
		return result;
	}
}
