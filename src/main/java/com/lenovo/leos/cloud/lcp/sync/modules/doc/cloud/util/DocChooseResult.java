/*
 * Carries a document selection across Android process or component boundaries as a Parcelable,
 * holding a type label, a select-all flag, a list of documents and a total count. The constructor
 * copies the given list. writeToParcel and CREATOR must keep the same field order (flag, list,
 * type, count) for the object to come back intact.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;

import java.util.ArrayList;
import java.util.List;

public class DocChooseResult implements Parcelable {

	private String docType;
	private Boolean selectedAll;
	private ArrayList<DocumentEntity> docList;
	
	private int totalCount;
	
	public DocChooseResult(boolean selectedAll,List<DocumentEntity> docList,String docType,int totalCount) {
		this.selectedAll = selectedAll;
		this.docList = new ArrayList<DocumentEntity>(docList);
		this.docType = docType;
		this.totalCount = totalCount;
	}
	
	public String getDocType() {
		return this.docType;
	}
	
	public boolean isSelectedAll() {
		return this.selectedAll;
	}
	
	public List<DocumentEntity> getDocList() {
		return this.docList;
	}
	
	public int getCount(){
		// When selectedAll is set, the listed entries are subtracted from totalCount (total 10
		// with 3 listed gives 7); otherwise the count is just the list size.
		return (docList == null) ? 0 : selectedAll ? totalCount-docList.size() : docList.size();
	}

    @Override
    public int describeContents() {
        return 0;
    }
    public static final Parcelable.Creator<DocChooseResult> CREATOR = new Creator<DocChooseResult>() {
        @Override
        public DocChooseResult createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public DocChooseResult[] newArray(int size) {
            return createArray(size);
        }
        public DocChooseResult readFromParcel(Parcel source){
            // Reads the fields in the order writeToParcel wrote them, and selectedAll comes back
            // as a Serializable Boolean.
            DocChooseResult smsChooseResult = new DocChooseResult(
                    (Boolean)source.readSerializable(),
                    source.readArrayList(DocChooseResult.class.getClassLoader()),
                    source.readString(),
                    source.readInt()
            );
            return smsChooseResult;
        }

        public DocChooseResult[] createArray(int size) {
            return new DocChooseResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(selectedAll);
        dest.writeList(docList);
        dest.writeString(docType);
        dest.writeInt(totalCount);
    }
}
