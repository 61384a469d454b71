/*
 * Lists the document kinds the module handles, each tied to one or two lowercase file extensions,
 * and maps an extension string back to its kind.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity;

public enum DocumentType {
    PDF("pdf"),
    WORD("doc", "docx"),
    EXCEL("xls", "xlsx"),
    PPT("ppt", "pptx"),
    TXT("txt", "text"),
    EPUB("epub"),
    UMD("umd"),
    HTML("html", "htm");

    private String firstExtension;
    private String secondExtension;

    DocumentType(String firstName) {
        firstExtension = firstName;
    }

    DocumentType(String firstName, String secondName) {
        firstExtension = firstName;
        secondExtension = secondName;
    }

    /**
     * Returns the first constant, in declaration order, whose first or second extension equals
     * name exactly. Single-extension constants keep secondExtension null, hence the null checks.
     * Matching is case-sensitive: "docx" gives WORD, but "DOCX" or null gives null.
     */
    public static DocumentType fromExtension(String name){

        for (DocumentType type : DocumentType.values()) {
            if (type.getFirstExtension() != null && type.getFirstExtension().equals(name)) {
                return type;
            }
            if (type.getSecondExtension() != null && type.getSecondExtension().equals(name)) {
                return type;
            }
        }

        return null;
    }

    public String getFirstExtension() {
        return firstExtension;
    }

    public String getSecondExtension() {
        return secondExtension;
    }
}
