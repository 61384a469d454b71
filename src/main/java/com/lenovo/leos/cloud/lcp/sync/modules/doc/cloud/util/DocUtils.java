/*
 * Holds two document helpers: a check that a DocumentType is one of six supported kinds, and a
 * factory for an HTTP request aimed at the document server addresses with the current LenovoId.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentType;

public final class DocUtils {

    public static boolean isSupportedType(DocumentType documentType) {
        // Calls equals on the argument, so a null type throws rather than returning false.
        boolean res = documentType.equals(DocumentType.WORD) ||
                documentType.equals(DocumentType.PPT) ||
                documentType.equals(DocumentType.PDF) ||
                documentType.equals(DocumentType.EXCEL) ||
                documentType.equals(DocumentType.EPUB) ||
                documentType.equals(DocumentType.UMD);
        return res;
    }


    public static UriRoller createRequest(String uri) {
        UriRoller res = null;
        String requestUrl = uri;
        LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
        // The passed uri becomes the request path relative to the document server addresses.
        res = new HttpRequest2(ServerAddresses.getDocAddresses(),requestUrl,lenovoId,"contact.sync-service.example");
        return res;
    }
}
