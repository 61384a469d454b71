/*
 * Scans contact rows, groups consecutive rows by raw contact id, and for each contact builds a
 * full checksum over its non-group, non-image fields, starred flag and group checksums. With
 * duplicate removal on, a contact whose PhotoChecksum equals a kept one is queued for deletion,
 * preferring to keep a copy with a photo; one sharing only the name-and-phone core checksum with
 * an earlier contact is merged into it and deleted at once. Bookkeeping lives in instance maps and
 * lists that grow across calls; buildResult flushes queued deletes in batches and returns those
 * collections. A cancelled parent task raises CancellationException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contacts;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.FieldValues;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.GroupDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.GroupDataProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.PhotoChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.SyncRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactField;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDaoFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

public class TaskContactAdapter{
    
    /**
     * When false, processCollected only records each contact's checksum and no contact is deleted
     * or merged; merge() overwrites it for this instance.
     */
    private boolean deleteRepeated = true;
    /**
     * Raw contact id to the PhotoChecksum of each contact currently kept; entries are replaced
     * when a photo-bearing duplicate or a merge supersedes them, and this same map is handed out
     * in SyncResult.
     */
    private Map<Integer,PhotoChecksum> checksumVoMap = new HashMap<Integer,PhotoChecksum>();
    /**
     * Reverse of checksumVoMap, looked up with an equal PhotoChecksum to find which kept contact a
     * new duplicate matches.
     */
    private Map<PhotoChecksum,Integer> voIdMap = new HashMap<PhotoChecksum,Integer>();
    
    /**
     * Full checksum codes, two parts joined by $, that were seen on more than one contact, each
     * recorded once.
     */
    private List<String> checksumCodes = new ArrayList<String>();
    /**
     * Delete operations for full duplicates, held until buildResult so they run together in
     * batches.
     */
    private List<android.content.ContentProviderOperation> deleteOps = new ArrayList<android.content.ContentProviderOperation>();
    /**
     * Raw contact ids deleted by either the full-duplicate path or the core-checksum merge path.
     */
    private List<Integer> deletedContactIds = new ArrayList<Integer>();
    /**
     * Core name-and-phone checksum code to the raw contact id that first carried it; later
     * contacts with the same core are merged into that id.
     */
    private Map<String,Integer> coreChecksumIds = new HashMap<String, Integer>();
    /**
     * Core codes that led to at least one merge; buildResult appends them to checksumCodes.
     */
    private List<String> coreChecksumCodes = new ArrayList<String>();
    /**
     * Orders by mime type, with a null mime type treated as the empty string, then by toString
     * text; a null right-hand field sorts before the left one. buildPhoneNameKey relies on this so
     * NAME lines come before PHONE lines whatever the row order.
     */
    private Comparator<ContactField> fieldComparator = new Comparator<ContactField>(){
        @Override
        public int compare(ContactField lhs, ContactField rhs){
            return compareFields(lhs,rhs);
        }
        public int compareFields(ContactField old, ContactField other) {
            if (other == null) {
                return 1;
            } else {
                String oldValue = old.mimeType == null ? "" : old.mimeType;
                String otherValue = other.mimeType == null ? "" : other.mimeType;
                if (!oldValue.equals(otherValue)) {
                    return oldValue.compareTo(otherValue);
                } else {
                    String oldString = old.toString();
                    String otherString = other.toString();
                    return oldString.compareTo(otherString);
                }
            }
        }
    };
    
    private ProgressListener2 progressListener;
    private GroupDataOperator groupRepository;
    private ContactDataOperator dataSource;

    private Context context = ContextUtil.getContext();
    private SyncTask parentTask;
    
    /**
     * Resolves the current host id and scopes the group lookup to it, so group checksums come from
     * that host's records.
     */
    public TaskContactAdapter(SyncTask parentTask){
        assert context != null;
        String currentUser = AppIdentity.getHostId();
        dataSource = ContactDaoFactory.createDao();
        groupRepository = new GroupDataProvider(currentUser);
        this.parentTask = parentTask;
    }
    
    public TaskContactAdapter.SyncResult merge(boolean bDeletedRepeatedContact){
        this.deleteRepeated = bDeletedRepeatedContact;
        return this.mergeAll();
    }
    
    public TaskContactAdapter.SyncResult mergeAll(){
        collectAll();
        // collectContacts logs and absorbs every RuntimeException, CancellationException included,
        // so this re-check is what reports a cancellation to the caller before results are built.
        checkCancelled();
        return buildResult();
    }
    
    /**
     * dataCids is placed verbatim inside the selection, so it has to be a comma-separated id list:
     * 12,15 becomes raw_contact_id in ( 12,15 ).
     */
    public TaskContactAdapter.SyncResult mergeByDataCids(String dataCids){
        collectContacts(dataCids);
        return buildResult();
    }
    
    /**
     * Runs the deferred duplicate deletes, then returns the live checksumVoMap and checksumCodes
     * rather than copies; each call appends coreChecksumCodes to checksumCodes again.
     */
    private TaskContactAdapter.SyncResult buildResult(){
        //deleteRepeatd
        if(deleteOps.size()>0){
            LogUtil2.logDebug("deleteContact","after checksum deleteContactQueue:"+deleteOps.size());
            applyInBatches(deleteOps);
        }        
        SyncResult result = new SyncResult();
        result.checksumMap = checksumVoMap;
        //结合一下coreChecksumcode
        checksumCodes.addAll(coreChecksumCodes);// 对核心checksumcode的补充
        result.checksumCodes = checksumCodes;
        return result;
    }
    
    /**
     * Rows go one at a time to a FieldCollector that flushes a contact whenever the raw contact id
     * changes, so grouping relies on each contact's rows arriving consecutively.
     */
    private void collectContacts(String dataCids){
        try{
            final List<ContactField> fields = new ArrayList<ContactField>();
            final List<ContactField> photos = new ArrayList<ContactField>();
            if (dataCids != null) {
            	dataSource.visitContactsQuery(new FieldCollector(fields, photos), "raw_contact_id in ( " +dataCids+ " )", null, null);
            } else {
            	dataSource.visitContactsWhere(new FieldCollector(fields, photos), "raw_contact_id");
            }     
            if(parentTask!=null&&parentTask.isCancelled()){
                throw new CancellationException();
            }
            // The collector only processes a contact when the next contact's first row arrives, so
            // the last contact's rows are still pending here and are processed now.
            if (fields.size() > 0){
                processCollected(fields,photos);
            }
        }catch(RuntimeException e){
            LogUtil2.logError(e);
        }
    }
    
    private void collectAll(){
        collectContacts(null);
    }
    
    private void processCollected(List<ContactField> fields, List<ContactField> photos){
        // Callers pass a non-empty list; the raw contact is built from the first row before
        // computeChecksum sorts fields in place.
        final ContactField firstField = fields.get(0);
        final RawContact rawContact = ContactUtils.toRawContact(firstField);
        //返回最后算法处理后的contact原始字段及合并的checksum计算checkSumcode
        List<ContactField> protoFiles = new ArrayList<ContactField>(fields);
        String[] checksum = computeChecksum(rawContact, fields);
        String checkSumCode = joinChecksum(checksum);
        // The photo count is the number of IMAGE rows collected for this contact.
        PhotoChecksum protoChecksumVo = PhotoChecksum.fromRawContact(rawContact, checksum, photos.size());
        
        if(deleteRepeated){
            handleChecksumMatch(rawContact, protoFiles, checkSumCode,protoChecksumVo);   
        }else{
            checksumVoMap.put(protoChecksumVo.rawContactId,protoChecksumVo);
        }
    }
    
    private void handleChecksumMatch(RawContact rawContact,List<ContactField> protoFiles,String checkSumCode,PhotoChecksum protoChecksumVo) {
        // An equal PhotoChecksum, by its equals, marks a full duplicate of an already kept
        // contact; otherwise the contact goes on to the core-checksum check.
        if(checksumVoMap.containsValue(protoChecksumVo)){
            if(!checksumCodes.contains(checkSumCode)){
                checksumCodes.add(checkSumCode);
            }
            // If the new copy has a photo and the kept copy has none, the kept one is queued for
            // deletion and the new one takes its place; in every other case the new copy is queued
            // for deletion.
            if(protoChecksumVo.photoCount>0){
                Integer cid = voIdMap.get(protoChecksumVo);
                if(cid!=null&&checksumVoMap.get(cid)!=null&&checksumVoMap.get(cid).photoCount<=0){
                    ContactUtils.appendContactOps(dataSource, deleteOps, cid);
                    deletedContactIds.add(cid);
                    checksumVoMap.remove(cid);
                    checksumVoMap.put(protoChecksumVo.rawContactId, protoChecksumVo);
                    voIdMap.put(protoChecksumVo,Integer.valueOf(protoChecksumVo.rawContactId));
                    return;
                }
            }
            // Deletions here are only queued; buildResult applies them.
            ContactUtils.appendContactOps(dataSource, deleteOps, rawContact.id);
            deletedContactIds.add(Integer.valueOf(rawContact.id));
        }else{
            registerChecksum(protoFiles,protoChecksumVo);
        }
    }
    
    /**
     * Builds a canonical text of the contact and returns the two-part array from ChecksumUtils;
     * the passed list is sorted in place as a side effect.
     */
    public String[] computeChecksum(RawContact rawContact, List<ContactField> fields) {
        List<Long> groupIds = extractGroupIds(fields);
        String checksumStr = buildChecksumString(fields, groupIds, rawContact.starred == 1);
        return ChecksumUtils.computeChecksums(checksumStr);
    }
    
    /**
     * Both lists are sorted first so the text does not depend on row or group order. Example: a
     * starred contact with one PHONE field of type 2 whose toString is 555 and group checksums 7
     * and 3 yields PHONE:2:555, star:true and categorys:3 7 on three lines, with a trailing space
     * after 7.
     */
    private String buildChecksumString(List<ContactField> fields, List<Long> groupIds, boolean starred) {
        Collections.sort(fields);
        Collections.sort(groupIds);
        StringBuilder sb = new StringBuilder();
        for (ContactField field : fields) {
            String val = field.toString();            
            // GROUP and IMAGE rows are left out of the field lines; groups appear as their
            // checksums in the categorys line instead.
            if (!"GROUP".equals(field.mimeType)
                    && !"IMAGE".equals(field.mimeType)
                    && !isBlank(val)	
                    && !FieldValues.isEmptyValue(field.value)) {
                sb.append(field.mimeType).append(":").append(field.type)
                .append(":");
                if (field.value != null) {
                    sb.append(field.toString());
                }
                sb.append('\n');
            }
        }
        sb.append("star:").append(starred?"true":"false").append('\n');
        sb.append("categorys:");
        for(Long id:groupIds){
            sb.append(id).append(" ");
        }
        return sb.toString();
    }
    
    /**
     * Reads each GROUP row's value as a group id, looks up that group's record and collects its
     * checksum parsed as a long; a missing group or null checksum is skipped, and a parse failure
     * is printed and skipped.
     */
    private List<Long> extractGroupIds(List<ContactField> finalFields){
        List<ContactField> fields = new ArrayList<ContactField>(finalFields);
        List<Long> groupIds = new ArrayList<Long>();
        // Walking backwards keeps indices valid while rows are removed from the copy.
        for(int i=fields.size()-1; i>=0; i--){
            ContactField field = fields.get(i);
            if("GROUP".equals(field.mimeType)){
                fields.remove(i);        
                try{
                    int groupId = Integer.valueOf(field.value.toString());
                    SyncRecord group = groupRepository.queryById(groupId);
                    if(group!=null&&group.checksum!=null){
                        groupIds.add(Long.valueOf(group.checksum));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else if("IMAGE".equals(field.mimeType)){
                fields.remove(i);
            }
        }
        return groupIds;
    }
    
    /**
     * Joins the first two checksum parts with $, so parts x and y give x$y.
     */
    private String joinChecksum(String[] checksum){
        return checksum[0]+"$"+checksum[1];
    }
    
    /**
     * protoFields is copied before computeCoreChecksum strips IMAGE rows from fields, so a merge
     * still carries this contact's photo rows.
     */
    private void registerChecksum(List<ContactField> fields, PhotoChecksum protoCheckSumVo) {
        List<ContactField> protoFields = new ArrayList<ContactField>(fields);
        String[] coreCheckSum = computeCoreChecksum(fields);
        // No phone means no core checksum, so the contact is simply kept.
        if(coreCheckSum==null){
            checksumVoMap.put(protoCheckSumVo.rawContactId, protoCheckSumVo);
            voIdMap.put(protoCheckSumVo, Integer.valueOf(protoCheckSumVo.rawContactId));
        }else{
            String coreCheckSumCode = joinChecksum(coreCheckSum);
            Integer targetCId = coreChecksumIds.get(coreCheckSumCode);
            // A match merges this contact into the earlier one; the earlier contact's recomputed
            // checksum replaces its map entry, and this contact is not registered.
            if(targetCId!=null){
                List<ContactField> newFields = mergeInto(protoFields,targetCId);
                if(newFields!=null){
                    PhotoChecksum checkSumVo = buildChecksumVo(newFields);
                    checksumVoMap.put(checkSumVo.rawContactId,checkSumVo);
                    voIdMap.put(checkSumVo,Integer.valueOf(checkSumVo.rawContactId));
                    if(!coreChecksumCodes.contains(coreCheckSumCode)){
                        coreChecksumCodes.add(coreCheckSumCode);
                    }
                    return ;
                }
            }
            // Reached when there is no earlier owner or the merge returned null because the target
            // loaded no fields; this contact then becomes the owner of the core code.
            coreChecksumIds.put(coreCheckSumCode, protoCheckSumVo.rawContactId);
            checksumVoMap.put(protoCheckSumVo.rawContactId, protoCheckSumVo);
            voIdMap.put(protoCheckSumVo, Integer.valueOf(protoCheckSumVo.rawContactId));
        }
    }
    
    public Integer findContactIdByCore(String coreCheckSumCode){
        return coreChecksumIds.get(coreCheckSumCode);
    }
    
    /**
     * Returns null when the fields contain no usable phone; removes IMAGE entries from the passed
     * list as a side effect.
     */
    public String buildChecksumKey(List<ContactField> fields){
        String[] checksum = computeCoreChecksum(fields);
        return checksum==null?null:joinChecksum(checksum);
    }

    private String[] computeCoreChecksum(List<ContactField> fields){
        removeImageFields(fields);
        String checksumStr = buildPhoneNameKey(fields);
        // A null key from buildPhoneNameKey counts as blank, so a contact without a phone yields
        // null.
        return isBlank(checksumStr)?null:ChecksumUtils.computeChecksums(checksumStr);
    }
    
    /**
     * 只用NAME和PHONE字段拼接核心checksum串，没有电话字段时返回null
     */
    private String buildPhoneNameKey(List<ContactField> fields) {
        // Uses only NAME and PHONE rows, as mimeType:value lines without the type, in
        // fieldComparator order, and returns null unless a non-blank phone is present. Example:
        // NAME Ann and PHONE 555 give NAME:Ann and PHONE:555 on two lines.
        List<ContactField> checkFileds = new ArrayList<ContactField>(fields);
        Collections.sort(checkFileds,fieldComparator);
        boolean ifindPhone = false;
        StringBuilder sb = new StringBuilder();
        for (ContactField field : checkFileds) {
            if("NAME".equals(field.mimeType)||"PHONE".equals(field.mimeType)){
                String val = field.toString();
                if (!isBlank(val) && !FieldValues.isEmptyValue(field.value)) {
                    if("PHONE".equals(field.mimeType)){
                        ifindPhone = true;
                    }
                    sb.append(field.mimeType).append(":");
                    if (field.value != null) {
                        sb.append(field.toString());
                    }
                    sb.append('\n');
                }
            }
        }
        return ifindPhone?sb.toString():null;
    }
    
    private void removeImageFields(List<ContactField> fields){
        for(int i=fields.size()-1; i>=0; i--){
            ContactField field = fields.get(i);
            if("IMAGE".equals(field.mimeType)){
                fields.remove(i);
            }
        }
    }
    
    /**
     * Copies the source fields the target lacks onto the target and deletes the source; NAME and
     * NICKNAME rows are never copied. Returns the target's field list including the additions, or
     * null when the target has no fields.
     */
    private List<ContactField> mergeInto(List<ContactField> fromFields,int targetContactId){
        int srouceContactId = fromFields.get(0).rawContactId;
        int sourceStared = fromFields.get(0)==null?0:fromFields.get(0).priority;
        ContactDetail targetContact = loadContact(targetContactId);
        List<ContactField> toFields = targetContact.fields;
        if(toFields.size()==0)return null;
        
        String targetServerId = toFields.get(0)==null?null:toFields.get(0).sourceId;
        int targetStared = toFields.get(0)==null?0:toFields.get(0).priority;
        List<ContactField> addFields = new ArrayList<ContactField>();
        for (ContactField fromField : fromFields) {
            if("NAME".equalsIgnoreCase(fromField.mimeType)||"NICKNAME".equalsIgnoreCase(fromField.mimeType))continue;
            boolean ifind = false;
            for(ContactField toField : toFields){
                if(toField.mimeType!=null
                        &&toField.value!=null
                        &&fromField.value!=null
                        &&toField.mimeType.equals(fromField.mimeType)){
                    // Matching needs equal mime types and non-null values on both sides: any
                    // target IMAGE matches a source IMAGE, EVENT rows must also share a type, and
                    // other rows compare their text case-insensitively.
                    if("IMAGE".equals(toField.mimeType)){
                        ifind=true;
                    }else if("EVENT".equals(toField.mimeType)){
                        if(fromField.type!=null
                                &&fromField.type.equals(toField.type)
                                &&fromField.toString().equalsIgnoreCase(toField.toString())){
                            ifind=true;
                        }
                    }else if(toField.toString().equalsIgnoreCase(fromField.toString())){
                        ifind=true;
                    }
                    if(ifind)break;
                }
            }
            // Unmatched rows are re-pointed at the target's id, source id and priority so they are
            // inserted into the target.
            if(!ifind){
                fromField.rawContactId = targetContactId;
                fromField.sourceId = targetServerId;
                fromField.priority = targetStared;
                addFields.add(fromField);
            }
        }
        boolean updateStarred = false;
        // version holds the target's starred flag, set in loadContact, so the target is starred
        // when that flag is 0 and the source's first row has priority 1.
        if(targetContact.version==0&&sourceStared==1)updateStarred = true;
        return applyMerge(targetContactId,srouceContactId,addFields,toFields,updateStarred);
    }
    
    /**
     * Fills a ContactDetail for one raw contact from the data source; if no record matches, its
     * field list stays empty.
     */
    private ContactDetail loadContact(int targetContactId){
        final ContactDetail contact = new ContactDetail();
        dataSource.visitRecordListsWhere(new ContactDataOperator.ContactRecordListVisitor() {
            @Override
            public boolean visit(RawContact rawContact, List<ContactData> datas, int cur, int total) {
                contact.rawContactId = rawContact.id;
                // version carries the starred flag and accountName the source id; mergeInto reads
                // version as starred.
                contact.version = rawContact.starred;
                contact.accountName = rawContact.sourceId;
                for(ContactData data : datas){
                    ContactField field = ContactField.fromData(data);
                    if(field!=null){
                        contact.fields.add(field);
                    }
                }
                // Returning false, as FieldCollector does on cancellation, stops the visit after
                // this record.
                return false;
            }
        }, String.valueOf(targetContactId));
        return contact;
    }
    
    /**
     * Unlike full duplicates, a merge is applied at once: the inserts, the optional starred update
     * and the source's delete go in one batch.
     */
    private List<ContactField> applyMerge(int targetContactId,int srouceContactId,List<ContactField> addFields,List<ContactField> toFields,boolean updateStarred){
        ArrayList<android.content.ContentProviderOperation> ops = new ArrayList<android.content.ContentProviderOperation>();
        if(addFields.size()>0){
            ContactDetail c = new ContactDetail();
            c.rawContactId = targetContactId;
            c.fields.addAll(addFields);
            dataSource.addRawContactOps(ops, c);
            // Appending to toFields lets the caller recompute the target's checksum over its
            // merged fields.
            toFields.addAll(addFields);
        }
        if(updateStarred){
            RawContact rc =  new RawContact();
            rc.id =targetContactId;
            rc.starred = 1;
            ops.add(dataSource.updateOperation(rc, "starred"));
        }
        LogUtil2.logDebug("deleteContact","checksum like merge contactid:"+srouceContactId);
        ContactUtils.appendContactOps(dataSource, ops, srouceContactId);
        deletedContactIds.add(Integer.valueOf(srouceContactId));
        applyOps(ops);
        return toFields;
    }
    
    /**
     * photoCount here is 1 if any IMAGE row exists and 0 otherwise, unlike processCollected, which
     * passes the number of photo rows.
     */
    private PhotoChecksum buildChecksumVo(List<ContactField> fields){
        RawContact rawContact = ContactUtils.toRawContact(fields.get(0));
        int photos = 0;
        for(ContactField e : fields){
            if("IMAGE".equals(e.mimeType)){
                photos = 1;
                break;
            }
        }
        String[] checksum = computeChecksum(rawContact, fields);
        return PhotoChecksum.fromRawContact(rawContact, checksum, photos);
    }
    
    /**
     * Throws CancellationException before touching the provider. The cast needs an ArrayList,
     * which every caller here passes. The list is cleared on success and on failure; a failure is
     * only printed and yields null.
     */
    private android.content.ContentProviderResult[] applyOps(List<android.content.ContentProviderOperation> ops) {
        checkCancelled();
        if (ops != null && ops.size() > 0) {
            try {
                android.content.ContentProviderResult[] contentProviderResults = context.getContentResolver().applyBatch("com.android.contacts", (ArrayList<android.content.ContentProviderOperation>) ops);
                ops.clear();
                return contentProviderResults;
            } catch (Exception e) {
                e.printStackTrace();
                ops.clear();
                return null;
            }
        } else {
            return null;
        }
    }
    
 // 如果被cancel ，按contract这里的查询/操作，会抛一个CancellationException 
    public void checkCancelled(){
        if(parentTask!=null&&parentTask.isCancelled()){
            throw new CancellationException();
        }
    }
    
    /**
     * Splits into chunks of at most 100 operations. Example: 250 ops give divisor 2 and mod 50, so
     * ranges 0-99, 100-199 and 200-249 are applied, while exactly 100 goes through the single-call
     * branch. Chunks are copies, so ops itself is cleared only in that single-call branch.
     */
    protected void applyInBatches(List<android.content.ContentProviderOperation> ops){
        int opsLength = ops.size();
        if(opsLength>0){
            if (opsLength > 100) {
                int mod = opsLength % 100;
                int divisor = opsLength / 100;
                for (int i = 0; i < divisor; i++) {
                    applyOps(new ArrayList<android.content.ContentProviderOperation>(
                            ops.subList(i * 100, (i+1) * 100)));
                }                        
                if (mod > 0) {
                    applyOps(new ArrayList<android.content.ContentProviderOperation>(
                            ops.subList(divisor * 100, opsLength)));
                }
            } else {
                applyOps(ops);
            }
        }
    }
    
    /**
     * Accumulates rows of the current raw contact in the shared fields and photos lists and hands
     * each completed contact to processCollected.
     */
    private class FieldCollector implements ContactDataOperator.ContactEntryVisitor {
        private List<ContactField> fields;
        private List<ContactField> photos;

        private FieldCollector(List<ContactField> fields,
                List<ContactField> photos) {
        	
            this.fields = fields;
            this.photos = photos;
        }

        @Override
        public boolean visit(ContactData entry, int cur, int total){
            if(parentTask!=null&&parentTask.isCancelled()){
                throw new CancellationException();
            }

            ContactField field = ContactField.fromData(entry);
            // Rows that cannot become a field are logged and skipped without counting toward the
            // contact or progress.
            if (field == null) {
            	Log.d("TaskContactAdapter", "Unknown client field:" + entry);
            	return true;
            } else {
            	ContactField last = (fields.size() == 0? null: fields.get(fields.size()-1));
            	// A new raw contact id means the previous contact is complete: it is processed,
            	// then the lists restart with this row.
            	if (last != null && field.rawContactId != last.rawContactId) {
                    processCollected(fields,photos);
                    fields.clear();
                    fields.add(field);
                    photos.clear();
                    if ("IMAGE".equals(field.mimeType)) {
                        photos.add(field);
                    }
                } else {
                    if ("IMAGE".equals(field.mimeType)) {
                        photos.add(field);
                    }
                    fields.add(field);
                }
	            // Progress is reported 1-based, as cur + 1 of total.
	            if(progressListener!=null){
	                progressListener.onProgress(cur + 1, total, null);
	            }
	            // Returning false ends the scan when cancellation arrives mid-visit.
	            if(parentTask!=null&&parentTask.isCancelled()){
	                return false;
	            }
	            return true;
            }
        }
    }
    
    public void setProgressListener(ProgressListener2 stepProgressListener) {
        this.progressListener = stepProgressListener;
    }
    
    /**
     * checksumMap holds the kept contacts by raw contact id; checksumCodes lists full checksum
     * codes seen more than once plus core codes that triggered merges.
     */
    public static class SyncResult{
        
        public Map<Integer,PhotoChecksum> checksumMap;
        public List<String> checksumCodes;
    }
    
    /**
     * True for null, empty, or all whitespace per Character.isWhitespace; three spaces give true,
     * a space-padded x gives false.
     */
    public static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if ((Character.isWhitespace(str.charAt(i)) == false)) {
                return false;
            }
        }
        return true;
    }
}
