/*
 * Splits documents already grouped by type into two buckets, "IMPORTANT_DOCUMENT" for types
 * DocUtils.isSupportedType accepts and "OTHER_DOCUMENT" for the rest, and lists document paths
 * through a DefaultPathProvider. The class holds no state, and one lazily created instance is
 * shared.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.scan.DefaultPathProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.scan.PathProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentType;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.DocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对文档进行分类：
 * 1）重要文档
 * 2）其他文档
 */
public final class DocumentClassifier {
    private static DocumentClassifier INSTANCE;
    
    private DocumentClassifier() {}
    
    public static DocumentClassifier getInstance() {
        synchronized (DocumentClassifier.class) {
            if(INSTANCE == null) {
                INSTANCE = new DocumentClassifier();
            }
        }
        return INSTANCE;
    }
    
    /**
     * Both keys are always present in the result, even when their lists are empty. Each type's
     * whole list is appended to its bucket, so within a bucket documents stay grouped by type in
     * the input map's iteration order. For example, a supported type with 3 entries and an
     * unsupported type with 2 give an important list of 3 and an other list of 2. The input lists
     * themselves are copied in, not modified.
     */
    public Map<String, List<DocumentEntity>> classifyDocuments(Context context, Map<DocumentType, List<DocumentEntity>> allFile) {
        int count = 0;
        //用于存储最终的结果
        Map<String, List<DocumentEntity>> category = new HashMap<String, List<DocumentEntity>>();
        
        List<DocumentEntity> importantList = new ArrayList<DocumentEntity>();
        category.put("IMPORTANT_DOCUMENT", importantList);
        List<DocumentEntity> otherList = new ArrayList<DocumentEntity>();
        category.put("OTHER_DOCUMENT", otherList);
        
        for (Map.Entry<DocumentType, List<DocumentEntity>> typeSet : allFile.entrySet()) {
            DocumentType documentType = typeSet.getKey();
            List<DocumentEntity> resultList = null;
            if (DocUtils.isSupportedType(documentType)) {
                resultList = category.get("IMPORTANT_DOCUMENT");
            }
            else {
                resultList = category.get("OTHER_DOCUMENT");
            }
            List<DocumentEntity> typeList = typeSet.getValue();
            int num = typeList.size();
            count += num;
            resultList.addAll(typeList);
        }

        return category;
    }
    
    /**
     * 查询电子文档文件的路径
     */
    public Set<String> listDocumentPaths(Context context) {
        // A new provider is made on every call, so no path data is cached between calls.
        PathProvider documentService = new DefaultPathProvider();
        return documentService.getPaths(context);
    }

}
