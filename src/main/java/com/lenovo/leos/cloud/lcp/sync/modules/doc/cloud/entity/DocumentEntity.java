/*
 * Holds the metadata of one document (id, name, folder path, byte size, modification time, type,
 * URL, extension) and moves it between formats. fromJson fills it from a server JSON object. The
 * Parcel constructor and writeToParcel carry it across Android Parcels in one fixed field order.
 * equals and hashCode compare every field, so lists of entities can be matched with removeAll.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class DocumentEntity implements Parcelable, Serializable {

    /**
     * Android calls createFromParcel to rebuild an entity written by writeToParcel; newArray only
     * allocates an empty array of the given size.
     */
    public static final Creator<DocumentEntity> CREATOR = new Creator<DocumentEntity>() {
        @Override
        public DocumentEntity createFromParcel(Parcel src) {
            return new DocumentEntity(src);
        }

        @Override
        public DocumentEntity[] newArray(int size) {
            return new DocumentEntity[size];
        }
    };

    private long id;
    /**
     * String fields start as empty strings rather than null, so a freshly constructed entity needs
     * no null handling; setters and the Parcel constructor can still store null.
     */
    private String name = "";
    private String path = "";
    /**
     * size and lastModified are primitive longs behind Long accessors, so passing null to setSize
     * or setLastModified throws NullPointerException on unboxing.
     */
    private long size;
    private long lastModified;
    private DocumentType type;
    private String url = "";
    //后缀：pdf、doc、xls...
    private String extension = "";

    public DocumentEntity() {
    }

    /**
     * Creates instance for documentEntity
     *
     * @param in
     */
    public DocumentEntity(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; reordering either side
        // shifts every later value into the wrong field.
        id = in.readLong();
        name = in.readString();
        path = in.readString();
        size = in.readLong();
        lastModified = in.readLong();
        // The enum travels as a Serializable, so a null type is written and read back as null.
        type = (DocumentType) in.readSerializable();
        url = in.readString();
        extension = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {

        this.name = name;
    }

    /**
     * Derives the extension from the name on every call, without storing it. For
     * "report.final.pdf" it gives "pdf". A name with no dot, or whose only dot is at index 0 such
     * as ".profile", gives the stored extension. Extension takes part in equals and hashCode, which
     * this call leaves unchanged.
     */
    public String getExtension() {

        int lastIndexof = name.lastIndexOf('.');
        if (lastIndexof > 0) {
            return name.substring(lastIndexof + 1, name.length());
        }
        return extension;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(Long lastModif) {
        this.lastModified = lastModif;
    }

    public DocumentType getType() {
        return type;
    }

    public void setType(DocumentType type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "DocumentEntity [id=" + id + ", name=" + name + ", path="
                + path + ", size=" + size + ", lastModif=" + lastModified + ", type="
                + type + ", url=" + url + "]";
    }

    /**
     * Builds an entity from a server JSON object. Missing numeric keys become 0 and missing string
     * keys become empty strings through optLong and optString. The modification time is read from
     * the key "lastModify". extension is not read and stays empty.
     */
    public static DocumentEntity fromJson(JSONObject json) {
        DocumentEntity docItem = new DocumentEntity();
        docItem.setId(json.optLong("id"));
        docItem.setName(json.optString("name"));
        docItem.setPath(json.optString("path"));
        docItem.setSize(json.optLong("size"));
        docItem.setLastModified(json.optLong("lastModify"));
        docItem.setUrl(json.optString("url"));
        // type is set only when the string is non-empty, and valueOf needs the exact constant
        // name: "PDF" maps to PDF, while "pdf" or an unknown name throws IllegalArgumentException
        // out of fromJson.
        String tempType = json.optString("type");
        if (!TextUtils.isEmpty(tempType)) {
            DocumentType docType = DocumentType.valueOf(tempType);
            docItem.setType(docType);
        }
        return docItem;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // order is very important.
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(path);
        parcel.writeLong(size);
        parcel.writeLong(lastModified);
        parcel.writeSerializable(type);
        parcel.writeString(url);
        parcel.writeString(extension);
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public int hashCode() {
        // Combines every field that equals compares, using the usual multiply-by-31 scheme. Longs
        // are folded into an int by XORing their high and low halves, so id 5 contributes 5 and id
        // 0x100000001 contributes 0.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((extension == null) ? 0 : extension.hashCode());
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + (int) (lastModified ^ (lastModified >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + (int) (size ^ (size >>> 32));
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only for the exact same class with all eight fields matching, and a null string
        // field matches only null. removeAll on entity lists relies on this, so a copy that
        // differs in any field, even extension, is not removed.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DocumentEntity other = (DocumentEntity) obj;
        if (extension == null) {
            if (other.extension != null)
                return false;
        } else if (!extension.equals(other.extension))
            return false;
        if (id != other.id)
            return false;
        if (lastModified != other.lastModified)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        if (size != other.size)
            return false;
        // Enum constants are singletons, so comparing type by reference is enough.
        if (type != other.type)
            return false;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        return true;
    }

}
