/*
 * Sorts a file into a per-type map of document entries. The file's extension selects a
 * DocumentType, and a DocumentEntity is built from the file's name, parent directory, size and
 * modification time. An optional DocumentFilter receives the entity before it is appended to the
 * list for that type, and files whose extension maps to no type are ignored.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentType;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.scan.DocumentFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DocFileUtils {
	
	
	public static void classifyFile(File filePath, Map<DocumentType, List<DocumentEntity>> resultMap, DocumentFilter listener){
		String tempName = filePath.getName();
		DocumentType matchType = DocumentType.fromExtension(getFileExtension(tempName));
		if(matchType != null){
			List<DocumentEntity> listDocEntity = resultMap.get(matchType);
			if(listDocEntity == null)
				listDocEntity = new ArrayList<DocumentEntity>();
			DocumentEntity docEntity = buildDocEntity(filePath, listener, matchType);
			listDocEntity.add(docEntity);
			// The put is needed because the list may have just been created and is not yet in the
			// map.
			resultMap.put(matchType, listDocEntity);
		}
	}

	private static DocumentEntity buildDocEntity(File filePath, DocumentFilter listener, DocumentType matchType) {
		DocumentEntity docEntity = new DocumentEntity();
		docEntity.setName(filePath.getName());
		docEntity.setLastModified(filePath.lastModified());
		docEntity.setPath(filePath.getParentFile().getAbsolutePath());
		docEntity.setSize(filePath.length());
		docEntity.setType(matchType);
		if(listener != null){
			listener.accept(docEntity);
		}
		return docEntity;
	}
	
	public static String getFileExtension(String tempName) {
		String extension = null;
		int typeIndexOf = tempName.lastIndexOf('.');
		// Requiring an index above 0 makes names with no dot, and names whose only dot comes first
		// such as ".profile", yield null, while "a.pdf" yields "pdf".
		if(typeIndexOf > 0){
			extension = tempName.substring(typeIndexOf + 1, tempName.length());
		}
		return extension;
	}

}
