/*
 * Persists one selected document as a row of doc_select_item through ActiveAndroid column
 * mappings, and can duplicate itself field by field.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.select;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.activerecord.ActiveModel;

@Table(name = "doc_select_item")
public class DocSelectItem extends ActiveModel<DocSelectItem> {
	
	@Column(name = "doc_id")
	public long docId;
	
	@Column(name = "name")
	public String name;
	
	@Column(name = "path")
	public String path;
	
	@Column(name = "size")
	public long size;
	
	/**
	 * The column name differs from the field name, so queries on this table must use "lastModif".
	 */
	@Column(name = "lastModif")
	public long lastModified;

	@Column(name = "type")
	public String type;

	@Column(name = "url")
	public String url;

	@Column(name = "fileNameExtension")
	public String fileNameExtension;
	
	@Column(name = "doc_type")
	public String docType;
	
	/**
	 * Delegates to copy instead of Object.clone, returning a new unsaved instance.
	 */
	@Override
	public DocSelectItem clone() {
		return copy();
	}

	/**
	 * Copies all nine column fields into a fresh item; anything else inherited from ActiveModel is
	 * not carried over.
	 */
	public DocSelectItem copy() {
		DocSelectItem item = new DocSelectItem();
		item.docId = docId;
		item.fileNameExtension = fileNameExtension;
		item.lastModified = lastModified;
		item.name = name;
		item.path = path;
		item.size = size;
		item.type = type;
		item.url = url;
		item.docType = docType;
		return item;
	}
}
