/*
 * Thin synchronized wrapper over a ModelDao for doc_select_item, supporting saving, removing by
 * identity fields and clearing.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.select;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ModelDao;

public class DocSelectItemStore {
	
	private ModelDao<DocSelectItem> table;

	public DocSelectItemStore(Context context) {
		table = new ModelDao<DocSelectItem>(DocSelectItem.class);
	}

	/**
	 * A row matches only when path, name and url all equal the item's values; docType and the
	 * other fields play no part.
	 */
	public synchronized void removeItem(DocSelectItem docSelectItem) {
		table.delete("path = ? AND name = ? AND url = ?", 
				new Object[] { docSelectItem.path, docSelectItem.name, docSelectItem.url});
	}

	/**
	 * A null item is ignored rather than saved.
	 */
	public synchronized void addItem(DocSelectItem docSelectItem) {
		if (docSelectItem != null) {
			table.save(docSelectItem);

		}
	}
	
	public synchronized void clear() {
		table.deleteAll();
		
	}
}
