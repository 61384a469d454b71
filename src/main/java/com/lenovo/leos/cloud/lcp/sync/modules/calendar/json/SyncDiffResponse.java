/*
 * Reads a server diff reply keyed by module name. Each module object can hold the arrays c_add,
 * s_add, c_diff, s_diff, c_delete, s_delete and dup. hasChanges reports whether any of them has
 * elements, and each count method returns one array's length, 0 when the module or array is
 * missing. Each forEach method gives a visitor one id pair per element and stops when the visitor
 * returns false. c_add holds plain cids, dup holds objects with both ids, and the other five hold
 * plain sids.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDiffResponse extends JsonPayload {
	JSONObject root = null;

	public SyncDiffResponse(final String jsonResp) throws JSONException {
		root = new JSONObject(jsonResp);
	}

	/**
	 * False when the module is absent or all seven arrays are missing or empty. For example
	 * {"cal":{"c_add":[],"dup":[{"cid":1,"sid":9}]}} gives true for "cal" through dup alone.
	 */
	public boolean hasChanges(String module) {
		boolean b = false;
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray cadds = jsonMod.optJSONArray("c_add");
			JSONArray sadds = jsonMod.optJSONArray("s_add");
			JSONArray cDiff = jsonMod.optJSONArray("c_diff");
			JSONArray sDiff = jsonMod.optJSONArray("s_diff");
			JSONArray cDelete = jsonMod.optJSONArray("c_delete");
			JSONArray sDelete = jsonMod.optJSONArray("s_delete");
			JSONArray dups = jsonMod.optJSONArray("dup");
			if ((cadds != null && cadds.length() > 0) || (sadds != null && sadds.length() > 0)
					|| (cDiff != null && cDiff.length() > 0) || (sDiff != null && sDiff.length() > 0)
					|| (cDelete != null && cDelete.length() > 0) || (sDelete != null && sDelete.length() > 0)
					|| (dups != null && dups.length() > 0)) {
				b = true;
			}
		}
		return b;
	}

	public interface IdPairVisitor {
		boolean visit(Long cid, Long sid);
	}

	/**
	 * Elements are read with optLong, so a non-numeric element reaches the visitor as 0. The cid
	 * is filled and the sid is always null.
	 */
	public void forEachCAdd(String module, IdPairVisitor visitor) {
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray cadds = jsonMod.optJSONArray("c_add");
			if (cadds != null) {
				int len = cadds.length();
				for (int i = 0; i < len; i++) {
					Long cid = cadds.optLong(i);
					if (!visitor.visit(cid, null)) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Counts raw elements, so it equals the number of visits only when the visitor never stops
	 * early.
	 */
	public int countCAdd(String module) {
		int i = 0;
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray cadds = jsonMod.optJSONArray("c_add");
			if (cadds != null) {
				i = cadds.length();
			}
		}
		return i;
	}

	/**
	 * The mirror of forEachCAdd: the sid is filled and the cid is always null.
	 */
	public void forEachSAdd(String module, IdPairVisitor visitor) {
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray sadds = jsonMod.optJSONArray("s_add");
			if (sadds != null) {
				int len = sadds.length();
				for (int i = 0; i < len; i++) {
					Long sid = sadds.optLong(i);
					if (!visitor.visit(null, sid)) {
						return;
					}
				}
			}
		}
	}
	
	public int countSAdd(String module) {
		int i = 0;
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray sadds = jsonMod.optJSONArray("s_add");
			if (sadds != null) {
				i = sadds.length();
			}
		}
		return i;
	}

	/**
	 * c_diff elements are treated as sids, with a null cid, like s_diff, c_delete and s_delete.
	 */
	public void forEachCDiff(String module, IdPairVisitor visitor) {
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray cDiff = jsonMod.optJSONArray("c_diff");
			if (cDiff != null) {
				int len = cDiff.length();
				for (int i = 0; i < len; i++) {
					Long sid = cDiff.optLong(i);
					if (!visitor.visit(null, sid)) {
						return;
					}
				}
			}
		}
	}
	
	public int countCDiff(String module) {
		int i = 0;
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray cDiff = jsonMod.optJSONArray("c_diff");
			if (cDiff != null) {
				i = cDiff.length();
			}
		}
		return i;
	}

	/**
	 * Same walk as forEachCDiff, over "s_diff".
	 */
	public void forEachSDiff(String module, IdPairVisitor visitor) {
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray sDiff = jsonMod.optJSONArray("s_diff");
			if (sDiff != null) {
				int len = sDiff.length();
				for (int i = 0; i < len; i++) {
					Long sid = sDiff.optLong(i);
					if (!visitor.visit(null, sid)) {
						return;
					}
				}
			}
		}
	}
	
	public int countSDiff(String module) {
		int i = 0;
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray sDiff = jsonMod.optJSONArray("s_diff");
			if (sDiff != null) {
				i = sDiff.length();
			}
		}
		return i;
	}

	/**
	 * Same walk as forEachCDiff, over "c_delete".
	 */
	public void forEachCDelete(String module, IdPairVisitor visitor) {
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray cDelete = jsonMod.optJSONArray("c_delete");
			if (cDelete != null) {
				int len = cDelete.length();
				for (int i = 0; i < len; i++) {
					Long sid = cDelete.optLong(i);
					if (!visitor.visit(null, sid)) {
						return;
					}
				}
			}
		}
	}
	
	public int countCDelete(String module) {
		int i = 0;
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray cDelete = jsonMod.optJSONArray("c_delete");
			if (cDelete != null) {
				i = cDelete.length();
			}
		}
		return i;
	}

	/**
	 * Same walk as forEachCDiff, over "s_delete".
	 */
	public void forEachSDelete(String module, IdPairVisitor visitor) {
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray sDelete = jsonMod.optJSONArray("s_delete");
			if (sDelete != null) {
				int len = sDelete.length();
				for (int i = 0; i < len; i++) {
					Long sid = sDelete.optLong(i);
					if (!visitor.visit(null, sid)) {
						return;
					}
				}
			}
		}
	}
	
	public int countSDelete(String module) {
		int i = 0;
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray sDelete = jsonMod.optJSONArray("s_delete");
			if (sDelete != null) {
				i = sDelete.length();
			}
		}
		return i;
	}

	/**
	 * Unlike the other arrays, each dup element must be an object. A cid or sid missing from it
	 * arrives as 0, never null, so both arguments are always set.
	 */
	public void forEachDup(String module, IdPairVisitor visitor) {
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray dups = jsonMod.optJSONArray("dup");
			if (dups != null) {
				int len = dups.length();
				for (int i = 0; i < len; i++) {
					JSONObject dup = dups.optJSONObject(i);
					if (!visitor.visit(dup.optLong("cid"), dup.optLong("sid"))) {
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Counts dup objects, each of which stands for one pair.
	 */
	public int countDup(String module) {
		int i = 0;
		JSONObject jsonMod = root.optJSONObject(module);
		if (jsonMod != null) {
			JSONArray dups = jsonMod.optJSONArray("dup");
			if (dups != null) {
				i = dups.length();
			}
		}
		return i;
	}
	
	@Override
	protected Object buildJson() {
		return root;
	}
}
