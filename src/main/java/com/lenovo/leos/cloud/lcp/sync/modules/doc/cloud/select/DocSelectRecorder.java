/*
 * Records which documents the user selected by converting each DocumentEntity into a DocSelectItem
 * and passing it to its own DocSelectItemStore. Each create call builds a fresh recorder and store
 * over the application context from ContextUtil. Adds save one row per entity, tagged with the
 * caller's docType.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.select;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;

import java.util.List;

public class DocSelectRecorder {
	private Context context;
	private DocSelectItemStore store;

	private DocSelectRecorder() {
		context = ContextUtil.getContext();
		store = new DocSelectItemStore(context);
	}

	public static DocSelectRecorder create() {
		return new DocSelectRecorder();
	}

	public void addSelectedItems(List<DocumentEntity> selectedDocEntities, String docType) {
		// A null or empty list writes nothing.
		if (selectedDocEntities != null && selectedDocEntities.size() > 0) {
			for (DocumentEntity documentEntity : selectedDocEntities) {
				store.addItem(toSelectItem(documentEntity, docType));
			}
		}
	}

	public void removeItem(DocumentEntity docEntity) {
		// The empty docType does not matter, because removal matches only path, name and url.
		store.removeItem(toSelectItem(docEntity, ""));
	}

	public void clear() {
		store.clear();
	}

	private DocSelectItem toSelectItem(DocumentEntity entity, String docType) {
		DocSelectItem item = new DocSelectItem();
		item.name = entity.getName();
		item.path = entity.getPath();
		item.size = entity.getSize();
		// Stores the first extension of the entity's document type, while fileNameExtension keeps
		// the file's own extension.
		item.type = entity.getType().getFirstExtension();
		item.url = entity.getUrl();
		item.fileNameExtension = entity.getExtension();
		item.docId = entity.getId();
		item.lastModified = entity.getLastModified();
		item.docType = docType;
		return item;
	}

}
