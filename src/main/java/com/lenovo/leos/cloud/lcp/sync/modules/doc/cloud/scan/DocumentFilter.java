/*
 * Contract that decides whether a single document entity is kept.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.scan;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;

public interface DocumentFilter {

    public boolean accept(DocumentEntity doc);
}
