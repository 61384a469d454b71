/*
 * Wraps a server JSON response and turns its "doclist" array into DocumentEntity objects when
 * built from a JSONObject.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.response;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentResponse {

    private JSONObject json;

    private List<DocumentEntity> documents;

    /**
     * Leaves json null; parseDocuments needs the JSONObject constructor to have set it.
     */
    public DocumentResponse() {
    }

    public DocumentResponse(JSONObject responseJson) {
        json = responseJson;
        documents = parseDocuments();
    }

    public List<DocumentEntity> parseDocuments() {
        List<DocumentEntity> respDocs = new ArrayList<DocumentEntity>();
        // A missing or non-array "doclist" gives an empty list, not an error.
        JSONArray doclist = json.optJSONArray("doclist"); 
        if (doclist != null) {
            for (int i = 0; i < doclist.length(); i++) {
                JSONObject jsonItem = doclist.optJSONObject(i);
                // Array entries that are not JSON objects are skipped, so the result can be
                // shorter than the array.
                if (jsonItem != null) {
                    DocumentEntity docItem = DocumentEntity.fromJson(jsonItem);
                    respDocs.add(docItem);
                }
            }
        }
        return respDocs;
    }
}
