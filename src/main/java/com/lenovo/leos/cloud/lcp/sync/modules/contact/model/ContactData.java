/*
 * Plain holder for one contact data row, with public fields for the row id, the owning raw
 * contact, the MIME type and the numbered data columns. ContactField.fromData reads it and
 * ContactField.toData builds it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model;

public class ContactData {

    public int id;

    public String mimeType;

    public int rawContactId;

    public String value;

    public String typeId;

    public String customLabel;

    public String dataFour;

    public String dataFive;

    public String dataSix;

    public String dataSeven;

    public String dataEight;

    public String dataNine;

    public String dataTen;

    public String dataEleven;

    public String dataTwelve;

    public String dataThirteen;

    public String dataFourteen;

    public byte[] dataBlob;

    public String sourceId;

    public int priority;

    public String extraOne;

    public String extraTwo;

    public ContactData() {
    }

    /**
     * Prints the fields under their column names: value as data1, typeId as data2, customLabel as
     * data3, and dataFour to dataFourteen as data4 to data14. sourceId, priority, extraOne and
     * extraTwo are not printed.
     */
    public String toString() {

        StringBuilder sb1 = new StringBuilder();

        sb1.append("raw_contact_id=").append(rawContactId).append(',');
        sb1.append("_id=").append(id).append(',');
        sb1.append("mimetype=").append(mimeType).append(',');
        sb1.append("data1=").append(value).append(',');
        sb1.append("data2=").append(typeId).append(',');
        sb1.append("data3=").append(customLabel).append(',');
        sb1.append("data4=").append(dataFour).append(',');
        sb1.append("data5=").append(dataFive).append(',');
        sb1.append("data6=").append(dataSix).append(',');
        sb1.append("data7=").append(dataSeven).append(',');
        sb1.append("data8=").append(dataEight).append(',');
        sb1.append("data9=").append(dataNine).append(',');
        sb1.append("data10=").append(dataTen).append(',');
        sb1.append("data11=").append(dataEleven).append(',');
        sb1.append("data12=").append(dataTwelve).append(',');
        sb1.append("data13=").append(dataThirteen).append(',');
        sb1.append("data14=").append(dataFourteen).append(',');
        // Only the blob's length, or the text null, is printed, so the bytes themselves never
        // reach the output.
        sb1.append("data15=").append(dataBlob == null ? "null" : dataBlob.length).append(',');

        return sb1.toString();
    }

}
