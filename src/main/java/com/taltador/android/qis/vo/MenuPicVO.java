/*
 * Turns each row of a server answer's "results" array into a carousel picture with a logo URL and
 * a description, and lets the screen attach a fallback bitmap to each one afterwards.
 */
package com.taltador.android.qis.vo;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * One picture of the home carousel. The bitmap is a local fallback set by the screen, not part
 * of the answer.
 */
public class MenuPicVO extends Response {

	private static final long serialVersionUID = 1L;

	private String logoUrl;
	private String description;
	/**
	 * Transient, so a copy restored from serialization has no bitmap; callers check for a null
	 * reference and for a null get(), since the soft reference can be cleared when memory runs
	 * low.
	 */
	private transient SoftReference<Bitmap> bitmap;

	public static List<MenuPicVO> parseAll(Response response) {
		List<MenuPicVO> results = new ArrayList<MenuPicVO>();
		JSONArray jArray = response.getResultBody();
		for (int i = 0; i < jArray.size(); i++) {
			JSONObject jObj = (JSONObject) jArray.get(i);
			MenuPicVO vo = new MenuPicVO();
			vo.logoUrl = getStringValue("logoUrl", jObj);
			vo.description = getStringValue("description", jObj);
			results.add(vo);
		}
		return results;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getDescription() {
		return description;
	}

	public SoftReference<Bitmap> getBitmap() {
		return bitmap;
	}

	public void setBitmap(SoftReference<Bitmap> bitmap) {
		this.bitmap = bitmap;
	}
}
