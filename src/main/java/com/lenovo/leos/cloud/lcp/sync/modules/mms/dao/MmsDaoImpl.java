package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.util.DbUtil;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.file.FileTypeJudge;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.file.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MmsDaoImpl implements MmsDao {
    private static final String TAG = "MmsDaoImpl";

    /**
     * 彩信
     */
    private static final Uri MMS_URI = Uri.parse("content://mms");
    private static final String[] DATE_AND_BOX = new String[]{"date", "msg_box"};

    /**
     * 递归列出所有文件
     */
    private List<File> listFilesRecursive(File file) {
        // Walks the tree depth-first and returns only regular files, in the order `listFiles`
        // gives them; a null or empty listing adds nothing.
        List<File> ret = new ArrayList<File>();
        File[] tmp = file.listFiles();
        if (tmp != null && tmp.length > 0) {
            for (int i = 0; i < tmp.length; i++) {
                if (tmp[i].isFile()) ret.add(tmp[i]);
                if (tmp[i].isDirectory()) ret.addAll(listFilesRecursive(tmp[i]));
            }
        }
        return ret;
    }

    private String getMimeType(File file) throws IOException {
        // The type is judged from the file's contents via `FileTypeJudge`, not from its name; an
        // unrecognised file is treated as plain text.
        FileTypeJudge.FileType fileType = FileTypeJudge.judgeFileType(file.getAbsolutePath());
        if (fileType == null) {
            return "text/plain";
        } else {
            String mimeType = fileType.getMimeType();
            // Any XML type is reported as SMIL so that `getPartTypeCode` routes it to case 0.
            if (mimeType.contains("xml")) {
                mimeType = "application/smil";
            }
            return mimeType;
        }
    }

    /**
     * Set only by `getOrCreateThreadId` when it inserts a placeholder SMS; `restoreMms` deletes
     * that row and resets this field to null after each restore.
     */
    private Uri tempSmsUri = null;
    /**
     * 通过电话号获取对应的Thread ID
     */
    private int getOrCreateThreadId(Context context, String phone, long date) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        Cursor cursor2 = null;
        int threadId = -1;
        try {
            // The pattern has wildcards on both sides, so "10086" also matches a stored
            // "+8610086"; the `thread_id` of the first matching SMS is reused.
            cursor = cr.query(Uri.parse("content://sms"), null, "address like ?", new String[]{"%" + phone + "%"}, null);
            if(cursor != null && cursor.moveToNext() ) {
                threadId = cursor.getInt(cursor.getColumnIndex( "thread_id"));
            } else {
                // 没有相关的短信记录，就插入1条假短信，需要还原完信息以后，删除该短信
                ContentValues values = new ContentValues();
                values.put("date", date);
                values.put("read", 1);
                values.put("type", 1);
                values.put("address", phone);
                values.put("body", "Don't Panic! It's a temp message, will be deleted soon.");
                // The provider assigns a thread when the SMS is inserted, so querying again yields
                // a thread id for the new MMS; it stays -1 if that query also finds nothing.
                tempSmsUri = cr.insert(Uri.parse("content://sms"), values);

                cursor2 = cr.query(Uri.parse("content://sms"), null, "address like ?", new String[]{"%" + phone + "%"}, null);
                if(cursor2 != null && cursor2.moveToNext() ) {
                    threadId = cursor2.getInt(cursor2.getColumnIndex( "thread_id"));
                }
            }
        } finally {
            DbUtil.closeCursors(cursor, cursor2);
        }
        return threadId;
    }

    @Override
    public void toggleLocked(Context context, long date, int type, String address) throws JSONException {
        Cursor c = null;
        Cursor c2 = null;
        ContentResolver cr = context.getContentResolver();
        // The `type` argument is matched against `msg_box`, the same column `buildMmsValues` fills
        // from the entity type.
        String[] DATE_AND_TYPE = {"" + date, "" + type};
        try {
            c = cr.query(MMS_URI, null, "date=? and msg_box=?", DATE_AND_TYPE, null);
            if (c != null && c.moveToNext()) {
                // Column 0 is read as the pdu id and used both for the addr sub-URI and for the
                // update's `_id` filter.
                int pduId = c.getInt(0);
                Uri addrMmsUri = Uri.parse("content://mms/" + pduId + "/addr");
                int locked = c.getInt(c.getColumnIndex("locked"));
                c2 = cr.query(addrMmsUri, null, "address like ?", new String[]{"%" + address + "%"}, null);
                // The lock flag is flipped only when one of the message's addr rows contains
                // `address`; if the pdu is found but no address matches, nothing changes and no
                // exception is thrown.
                if (c2.getCount() != 0) {
                    ContentValues values = new ContentValues();
                    values.put("locked", locked == 0 ? 1:0);
                    cr.update(MMS_URI, values, "_id=" + pduId, null);
                }
            } else {
                // A missing pdu is reported as `JSONException`, the only checked exception this
                // method declares.
                throw new JSONException("cant find update mms in db");
            }
        } finally {
            DbUtil.closeCursors(c, c2);
        }
    }

    @Override
    public boolean isDuplicate(Context context, RequestMmsEntity entity, List<RequestMmsEntity> localList) {
        boolean result = false;
        // Linear scan that stops at the first local entry whose formatted address, type and date
        // all equal the cloud entry's; an empty list yields false.
        for (RequestMmsEntity localEntity : localList) {
            String cloudMmsPhone = SmsUtils.formatAddress(entity.getAddress());
            String localMmsPhone = SmsUtils.formatAddress(localEntity.getAddress());
            if (cloudMmsPhone.equals(localMmsPhone) && entity.getType()==localEntity.getType() && entity.getDate()==localEntity.getDate()) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void deleteMms(Context context, RequestMmsEntity entity) {
        ContentResolver cr = context.getContentResolver();
        // Every pdu row with this date and `msg_box` is deleted, not only the first one.
        cr.delete(MMS_URI, "date=? and msg_box=?", new String[]{"" + entity.getDate(), "" + entity.getType()});
    }

    /**
     * 构建彩信母体的数据
     */
    private ContentValues buildMmsValues(int threadId, RequestMmsEntity entity) {
        ContentValues v = new ContentValues();

        v.put("thread_id", threadId);
        v.put("date", entity.getDate());
        v.put("sub", entity.getSubject());
        // 106 is the IANA MIBenum for UTF-8; the same code is used for the subject, address and
        // text charsets.
        v.put("sub_cs", 106);
        v.put("ct_t", entity.getRelated());
        v.put("m_cls", entity.getMessageClass());
        v.put("m_type", entity.getMessageType());
        v.put("msg_box", entity.getType());
        v.put("locked", entity.getLocked());
        v.put("read", entity.getRead());
        v.put("seen", 1);

        return v;
    }
    /**
     * 构建彩信地址数据
     */
    private List<ContentValues> buildAddrValues(String phoneNumber, RequestMmsEntity entity) {
        List<ContentValues> values = new ArrayList<ContentValues>();
        ContentValues v = new ContentValues();
        ContentValues v2 = new ContentValues();
        v.put("address", entity.getAddress());
        v.put("charset", 106);
        v2.put("address", phoneNumber);
        v2.put("charset", 106);
        // 137为发件人地址，151为收件人地址
        if (entity.getType() == 1) {
            v.put("type", 137);
            v2.put("type", 151);
        } else if (entity.getType() == 2) {
            v2.put("type", 137);
            v.put("type", 151);
        }
        values.add(v);
        values.add(v2);
        return values;
    }

    /**
     * 导入一个彩信附件
     * @return 新增加彩信附件的uri
     */
    private Uri insertPart(ContentResolver cr, Uri uri, File partFile, String realContentType) throws IOException {
        Uri ret = null;
        ContentValues values = new ContentValues();
        Uri res = null;
        boolean writeData = false;

        // A missing file reports length 0, so this returns null for a file that does not exist.
        if ((!partFile.exists() && partFile.length() == 0)) {
            return null;
        }

        InputStream is = new FileInputStream(partFile);
        OutputStream os = null;
        try {
            // Reverses the name built by `exportParts`. For example, "image%2Fjpegimg1" decodes to
            // "image/jpegimg1"; if the judged type is "image/jpeg", the prefix is removed to give
            // "img1", and case 2 then sets `cl` to "img1.jpg". If the judged type differs from the
            // exported prefix, the prefix stays in the name.
            String realFileName = URLDecoder.decode(partFile.getName());
            try {
                if(realFileName.startsWith(realContentType)) {
                    realFileName = realFileName.substring(realContentType.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            values.put("ct", realContentType);
            values.put("seq", 0);
            values.put("cid", "<" + realFileName + ">");

            int type = getPartTypeCode(realContentType);
            // Case 0 has no break and falls through to case 1, so SMIL is stored in the `text`
            // column like plain text, but with `seq` -1 instead of 0.
            switch (type) {
            case 0:
                // smil，之后按文本处理
                values.put("seq", -1);
            case 1:
                // txt
                byte[] buffer = new byte[2048];
                // The whole file is read in 2048-byte chunks before decoding. An empty file adds
                // no text column.
                ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
                int bufferLen;
                while ((bufferLen = is.read(buffer)) != -1) {
                    textBytes.write(buffer, 0, bufferLen);
                }
                if (textBytes.size() > 0) {
                    // The bytes are decoded with the platform default charset but labelled with
                    // `chset` 106.
                    String text = new String(textBytes.toByteArray(), Charset.defaultCharset().name());
                    values.put("chset", 106);
                    values.put("text", text);
                    writeData = false;
                    if(!realFileName.contains(".txt")) {
                        realFileName = realFileName + ".txt";
                    }
                }
                break;
            case 2:
                // 图片及其他二进制附件
                writeData = true;
                if (realContentType.contains("jpeg") ) {
                    realFileName = realFileName + ".jpg";
                } else if (realContentType.contains("gif")) {
                    realFileName = realFileName + ".gif";
                } else if (realContentType.contains("bmp")) {
                    realFileName = realFileName + ".bmp";
                } else if (realContentType.contains("png")) {
                    realFileName = realFileName + ".png";
                }
                break;
            case 3:
                // vcard
                writeData = true;
                realFileName = realFileName + ".vcf";
                // Only vCard parts get `fn` and `name` columns, each holding the `.vcf` name.
                values.put("fn", realFileName);
                values.put("name", realFileName);
                break;
            default:
                break;
            }
            values.put("cl", realFileName);
            // The part row must exist before its data stream can be opened; text parts carry their
            // content in `values`, and only binary and vCard parts have a stream copied.
            ret = cr.insert(uri, values);

            if(writeData) {
                byte[] buffer = new byte[1024];
                os = cr.openOutputStream(ret);
                // Copies in 1024-byte chunks until the input ends; if the provider returns no
                // output stream, no data is written.
                while (os != null) {
                    int off = is.read(buffer);
                    if (off < 0) {
                        break;
                    }
                    os.write(buffer, 0, off);
                }
            }

            res = ret;
        } finally {
            if(is != null) {
                is.close();
            }
            if(os != null) {
                os.close();
            }
        }

        return res;
    }

    /**
     * 获取附件Type标识
     */
    private int getPartTypeCode(String contentType) {
        // Exact string matches only: any other type, including other text subtypes, counts as
        // binary (2) and is streamed rather than stored as text.
        if (contentType.equals("application/smil")) {
            return 0;
        } else if (contentType.equals("text/plain")) {
            return 1;
        } else if (contentType.equals("text/x-vcard")) {
            return 3;
        } else {
            return 2;
        }
    }

    /**
     * 向数据库导入彩信附件列表
     * @return 返回最后插入的彩信part
     */
    private Uri insertParts(ContentResolver cr, Uri partsUri, File partFiles) throws IOException {
        // 导入附件
        List<File> files = listFilesRecursive(partFiles);
        Uri ret = null;
        // One part is inserted per file found under the directory, and each file's type is judged
        // from its contents; the returned Uri is the last insert, or null when there are no files.
        for (File file : files) {
            ret = insertPart(cr, partsUri, file, getMimeType(file));
        }

        return ret;
    }

    /**
     * 批量插入数据库
     * @return 最后插入记录的uri
     */
    private Uri insertAll(ContentResolver cr, Uri uri, List<ContentValues> values) {
        Uri ret = null;
        // Values are inserted in list order; for addresses that is the entity row first and then
        // the local-number row.
        for (ContentValues value : values) {
            ret = cr.insert(uri, value);
        }
        return ret;
    }
    private Uri insertRecord(ContentResolver cr, Uri uri, ContentValues values) {
        return cr.insert(uri, values);
    }

    @Override
    public void restoreMms(Context context, RequestMmsEntity entity, File partFiles) throws IOException {
        ContentResolver cr = context.getContentResolver();
        try {
            // The pdu row is inserted first because the addr and part URIs are built from the Uri
            // it returns. The entity date is multiplied by 1000 only for the placeholder SMS, so a
            // date of 1500000000 becomes 1500000000000 there.
            Uri mmsPduUri = insertRecord(cr, MMS_URI, buildMmsValues(getOrCreateThreadId(context, entity.getAddress(), entity.getDate() * 1000L), entity));
            Uri mmsAddrUri = Uri.parse(mmsPduUri.toString() + "/addr");
            Uri mmsPartUri = Uri.parse(mmsPduUri.toString() + "/part");
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The local line number fills the other side of the address pair; it is whatever
            // `TelephonyManager` reports.
            String localPhoneNumber = tm.getLine1Number();
            insertAll(cr, mmsAddrUri, buildAddrValues(localPhoneNumber, entity));
            //导入彩信附件
            if (!partFiles.exists() || !partFiles.isDirectory()) {
                throw new FileNotFoundException();
            }
            insertParts(cr, mmsPartUri, partFiles);
        } finally {
            // Runs even when the restore fails, so a placeholder SMS created by
            // `getOrCreateThreadId` is removed and the field is cleared for the next restore.
            if (tempSmsUri != null){
                cr.delete(tempSmsUri, "address=?", new String[] { entity.getAddress() });
                tempSmsUri = null;
            }
        }
    }

    @Override
    public List<RequestMmsEntity> getMmsList(Context context) {
        List<RequestMmsEntity> list = new ArrayList<RequestMmsEntity>();
        Cursor cursor = null;
        Cursor cursorPart = null;
        try {
            // Only boxes 1 and 2 are read, newest first, and the list keeps that order.
            cursor = context.getContentResolver().query(MMS_URI, null, "msg_box >= ? and msg_box <= ? ", new String[]{"1","2"},"date desc");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int pduId = cursor.getInt(cursor.getColumnIndex("_id"));
                    // A separate part query runs for each pdu; a message with no part rows never
                    // enters the list.
                    cursorPart = context.getContentResolver().query(Uri.parse(MMS_URI + "/" + pduId + "/part"), null, null, null, null);
                    if (cursorPart != null) {
                        if (cursorPart.getCount() > 0) {
                            // Rows whose first column is null, or whose fourth column holds 3 or
                            // 4, are also skipped.
                            if(!cursor.isNull(0) && cursor.getInt(3)!= 3 && cursor.getInt(3)!= 4){
                                RequestMmsEntity mmsEntity = buildEntity(context,cursor);

                                list.add(mmsEntity);
                            }
                        }
                        // Each part cursor is closed inside the loop; the `finally` block closes
                        // it again only if the loop was cut short.
                        DbUtil.closeCursors(cursorPart);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Unexcepted Exception happended", e);
        } finally {
            DbUtil.closeCursors(cursor, cursorPart);
        }
        return list;
    }

    private RequestMmsEntity buildEntity(Context context, Cursor cursor) {
        RequestMmsEntity mmsEntity = new RequestMmsEntity();
        try {
            mmsEntity.pduId = cursor.getInt(cursor.getColumnIndex("_id"));
            int MESSAGE_BOX = cursor.getInt(cursor.getColumnIndex("msg_box"));
            mmsEntity.address = getAddress(context,"" + cursor.getInt(cursor.getColumnIndex("_id")), MESSAGE_BOX);
            // A leading "+86" is removed, so "+8613800000000" is stored as "13800000000".
            if (mmsEntity.address != null && mmsEntity.address.startsWith("+86")){
                mmsEntity.address = mmsEntity.address.substring(3);
            }
            mmsEntity.date = cursor.getLong(cursor.getColumnIndex("date"));
            mmsEntity.read = cursor.getInt(cursor.getColumnIndex("read"));
            mmsEntity.type = cursor.getInt(cursor.getColumnIndex("msg_box"));
            String sub = cursor.getString(cursor.getColumnIndex("sub"));
            if(sub ==null){
                sub = "";
            }
            mmsEntity.subject = sub;
            mmsEntity.serviceCenter = "";
            mmsEntity.locked = cursor.getInt(cursor.getColumnIndex("locked"));
            mmsEntity.related = cursor.getString(cursor.getColumnIndex("ct_t"));
            // `abst` holds at most the first 50 characters of the first plain-text part, as
            // produced by `getTextBody`.
            mmsEntity.abst = getTextBody(context, "" + cursor.getInt(cursor.getColumnIndex("_id")));
            mmsEntity.messageClass = cursor.getString(cursor.getColumnIndex("m_cls"));
            mmsEntity.messageType = cursor.getInt(cursor.getColumnIndex("m_type"));
            mmsEntity.tmpFilepath = "";
        } catch (Exception e) {
            Log.d(TAG, "Unexcepted Exception happended", e);
        }
        return mmsEntity;
    }

    @Override
    public String exportParts(Context context, int pduId) throws IOException {
        String path = "";
        Cursor cursorPart = null;
        try {
            cursorPart = context.getContentResolver().query(Uri.parse(MMS_URI + "/" + pduId + "/part"), null, null, null, null);
            if (cursorPart != null && cursorPart.getCount() > 0) {
                while (cursorPart.moveToNext()) {
                    String _data;
                    String fileName;
                    int _id = cursorPart.getInt(cursorPart.getColumnIndex("_id"));
                    // The name comes from `cid`, or from `cl` when `cid` is empty; "defaultName"
                    // is used when both are empty, and that fallback gets no type prefix.
                    fileName = cursorPart.getString(cursorPart.getColumnIndex("cid"));
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = cursorPart.getString(cursorPart.getColumnIndex("cl"));
                    }
                    String ct = cursorPart.getString(cursorPart.getColumnIndex("ct"));
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "defaultName";
                    } else {
                        fileName = fileName.replace("<", "").replace(">", "");
                        // The content type is prefixed before URL encoding, e.g. type "image/jpeg"
                        // with cid "<img1>" gives "image%2Fjpegimg1"; `insertPart` later reverses
                        // this.
                        fileName = URLEncoder.encode(ct + fileName);
                    }
                    // vCard is listed first because "text/x-vcard" contains "text" and would
                    // otherwise take the text branch; vCard and all non-SMIL, non-text parts are
                    // streamed from the part's own URI.
                    if (ct.contains("text/x-vcard") || !(ct.contains("smil")||ct.contains("text"))) {
                        InputStream is = null;
                        try {
                            is = context.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + _id));
                            MmsFileUtil.saveStream("" + pduId, fileName, is);
                        } finally {
                            IoUtil.closeQuietly(new Closeable[]{is});
                        }
                    } else {
                        // SMIL and text parts are written from the `text` column, together with an
                        // XML declaration argument.
                        _data = cursorPart.getString(cursorPart.getColumnIndex("text"));
                        MmsFileUtil.writeTextFile("" + pduId, fileName, _data, "<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    }
                }
                // Zipping happens only when the message has parts; otherwise the method returns an
                // empty string.
                path = MmsFileUtil.zipPduDirectory(pduId, pduId+".zip");
            }
        } finally {
            DbUtil.closeCursors(cursorPart);
        }
        return path;
    }

    private String getAddress(Context context,String id, int msg_box) {
        Cursor cursor = null;
        String address = null;
        try {
            Uri caddr = Uri.parse("content://mms/" + id + "/addr");
            // 已发送的取收件人地址(151)，其他取发件人地址(137)
            int typ = msg_box == 2 ? 151
                    : 137;
            cursor = context.getContentResolver().query(caddr, null, "type="+typ, null, null);
            if (cursor != null && cursor.moveToNext()) {
                address = cursor.getString(cursor.getColumnIndex("address"));
            }
        } catch (Exception e) {
            Log.d(TAG, "Unexcepted Exception happended", e);
        } finally {
            DbUtil.closeCursors(cursor);
        }
        return address;
    }

    private String getTextBody(Context context, String id) {
        Cursor cursor = null;
        String body = null;
        try {
            Uri part = Uri.parse("content://mms/" + id + "/part");
            // Only `text/plain` parts are read, and only the first matching row is used.
            cursor = context.getContentResolver().query(part, null, "mid=" + id+ " and ct=?", new String[]{"text/plain"}, null);
            if (cursor != null && cursor.moveToNext()) {
                body = cursor.getString(cursor.getColumnIndex("text"));
                // Truncates to at most 50 characters: a 120-character body becomes its first 50,
                // while a 30-character body is kept whole.
                body = body.substring(0,50<body.length()?50:body.length());
            }
        } catch (Exception e) {
            Log.d(TAG, "Unexcepted Exception happended", e);
        } finally {
            DbUtil.closeCursors( cursor);
        }
        return body;
    }

    @Override
    public Integer getMmsCount(Context context) {
        int count = 0;
        Cursor cursor = null;
        Cursor cursorPart = null;
        try {
            cursor = context.getContentResolver().query(MMS_URI, new String[]{"_id"}, "msg_box >= ? and msg_box <= ? ", new String[]{"1","2"},null);
            if (cursor != null && cursor.getCount() > 0) {
                // Starts from the number of box 1 and 2 rows and subtracts one for each message
                // without parts. For example, 10 rows with 2 part-less messages give 8, matching
                // what `getMmsList` includes except for its extra column checks.
                count = cursor.getCount();
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    cursorPart = context.getContentResolver().query(Uri.parse(MMS_URI + "/" + id + "/part"), null, null, null, null);
                    if (cursorPart != null) {
                        if (cursorPart.getCount() <=0) {
                            count--;
                        }
                        DbUtil.closeCursors(cursorPart);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil2.logError(e);
            // -1 signals that the count failed, as distinct from a real count of 0.
            count = -1;
        } finally {
            DbUtil.closeCursors(cursor, cursorPart);
        }
        return count;
    }
}
