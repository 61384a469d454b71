/*
 * Reads a backup query reply, which JsonResponse has already parsed into json, and feeds its
 * arrays to a ResultVisitor. Each parse method takes one named array ("not_exist", "exist",
 * "backuped" or "datadir") and passes it to a dispatch helper. The helper walks the items in order
 * and calls the matching visitor method with a progress fraction. When the array is missing, the
 * visitor is not called. The parse methods don't depend on each other and can be called in any
 * order.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupQueryResponse extends JsonResponse {

    /**
     * In every callback, progress is the share of the current array handled so far, a float above
     * 0 and at most 1.
     */
    public interface ResultVisitor {
        /**
         * 处理app中的data目录
         */
        public void onDataDirItem(float progress, String pn, int vc, String pk, String dataDir,
                                  String excludeDir);

        /**
         * 处理已备份的数据
         *
         * @param pn       包名
         * @param dbt      备份时间
         */
        public void onBackupedItem(float progress, String pn, String dbt);

        /**
         * 处理包名
         */
        public void onPackageName(float progress, String pk);
    }

    public BackupQueryResponse(String bodyString) {
        super(bodyString);
    }

    public void parseNotExist(ResultVisitor visitor) {
        JSONArray array = json.optJSONArray("not_exist");
        dispatchPackageNames(array, visitor);
    }

    public void parseExist(ResultVisitor visitor) {
        JSONArray array = json.optJSONArray("exist");
        dispatchPackageNames(array, visitor);
    }

    public void parseBackuped(ResultVisitor visitor) {
        JSONArray array = json.optJSONArray("backuped");
        dispatchBackuped(array, visitor);
    }

    public void parseDataDir(ResultVisitor visitor) {
        JSONArray array = json.optJSONArray("datadir");
        dispatchDataDirs(array, visitor);
    }

    /**
     * Progress is (i + 1) / len as a float, so for 4 items the visitor sees 0.25, 0.5, 0.75 and
     * 1.0. A missing string field arrives as "" and a missing vc arrives as 0, through the
     * org.json opt getters.
     */
    private void dispatchDataDirs(JSONArray array, ResultVisitor visitor) {
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject itemJson = array.optJSONObject(i);
                String pn = itemJson.optString("pn");
                int vc = itemJson.optInt("vc");
                String pk = itemJson.optString("pk");
                String dir = itemJson.optString("dir");
                String exclude = itemJson.optString("exclude");
                visitor.onDataDirItem(1.0F * (i + 1) / len, pn, vc, pk, dir, exclude);
            }
        }
    }

    /**
     * Uses the same progress rule as dispatchDataDirs, and passes only the package name and the
     * backup time to the visitor.
     */
    private void dispatchBackuped(JSONArray array, ResultVisitor visitor) {
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject itemJson = array.optJSONObject(i);
                String pn = itemJson.optString("pn");
                String dbt = itemJson.optString("dbt");
                visitor.onBackupedItem(1.0F * (i + 1) / len, pn, dbt);
            }
        }
    }

    /**
     * Blank names are skipped but still count toward len. With 3 entries where the last is blank,
     * the visitor sees about 0.33 and 0.67 and never 1.0.
     */
    private void dispatchPackageNames(JSONArray array, ResultVisitor visitor) {
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                String pkname = array.optString(i);
                if (!TextUtils.isEmpty(pkname)) {
                    visitor.onPackageName(1.0F * (i + 1) / len, pkname);
                }
            }
        }
    }

}
