/*
 * Builds the concrete task object for a SyncDataType each time TaskScheduler.submit asks for one.
 * resolveTask picks a helper by which nested type the id belongs to: SyncDataCategory,
 * SyncDataKind or SyncTaskType. That helper then maps the specific constant to one task class. A
 * fresh instance is created on every call. An id that no helper handles yields null, which the
 * scheduler rejects. The SMS constant of both the category and the kind map to the same class, and
 * it is the only one whose constructor receives the id itself.
 */
package com.lenovo.leos.cloud.lcp.sync.task.factory;

import com.lenovo.leos.cloud.lcp.sync.modules.c.a.calllog.CalllogBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.c.a.calllog.CalllogRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task.DocDownloadTask;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task.DocUploadTask;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.upload.ImageBatchUploadTask;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.upload.PhotoRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.backup.upload.MmsBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.restore.MmsRestoreTask;

/**
 * 同步任务工厂
 */
public class TaskFactory extends TaskScheduler {

    /**
     * submit calls this hook once per submission, after its duplicate check passes. So every
     * submit gets a new task object, and task objects are never reused.
     */
    @Override
    protected SyncTask createTask(SyncDataType taskId) {
        return resolveTask(taskId); // 生成任务类的入口
    }


    /**
     * The three checks are separate ifs, not else-if, so if a SyncDataType matched more than one kind,
     * the later check would win. If nothing matches, task stays null and submit rejects it in
     * requireTask.
     */
    protected AbstractSyncTask resolveTask(SyncDataType taskId) {
        AbstractSyncTask task = null;
        if (taskId instanceof SyncDataType.SyncDataCategory) {
            task = createCloudTask(taskId); // 备份类任务
        }
        if (taskId instanceof SyncDataType.SyncDataKind) {
            task = createLocalTask(taskId); // 恢复类任务
        }
        if (taskId instanceof SyncDataType.SyncTaskType) {
            task = createConfigTask(taskId); // 同步类任务
        }
        return task;
    }

    /**
     * Compares the id against each SyncDataCategory constant in turn. The calendar category gets
     * the event module from a new SyncModuleFactory. A category not listed leaves task null.
     */
    private AbstractSyncTask createCloudTask(SyncDataType taskId) {
        AbstractSyncTask task = null;
        if (SyncDataType.SyncDataCategory.CONTACT.equals(taskId)) {
            task = new com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.ContactBackupTask();
        } else if (SyncDataType.SyncDataCategory.CALLLOG.equals(taskId)) {
            task = new CalllogBackupTask();
        } else if (SyncDataType.SyncDataCategory.SMS.equals(taskId)) {
            // The same class is built in createLocalTask for SyncDataKind.SMS; passing the id is
            // the only way the two instances differ here.
            task = new com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.task.SmsBackupDispatcher(taskId);
        } else if (SyncDataType.SyncDataCategory.MMS.equals(taskId)) {
            task = new MmsBackupTask();
        } else if (SyncDataType.SyncDataCategory.SETTING.equals(taskId)) {
            task = new com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task.SettingBackupTask();
        } else if (SyncDataType.SyncDataCategory.CALENDAR.equals(taskId)) {
            task = new com.lenovo.leos.cloud.lcp.sync.modules.calendar.SyncModuleFactory().createEventModule();
        } else if (SyncDataType.SyncDataCategory.APP.equals(taskId)) {
            task = new com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.app.AppBackupTask();
        } else if (SyncDataType.SyncDataCategory.DOC.equals(taskId)) {
            task = new DocUploadTask();
        } else if (SyncDataType.SyncDataCategory.PHOTO.equals(taskId)) {
            task = new ImageBatchUploadTask();
        }
        return task;
    }

    /**
     * Follows the same pattern as createCloudTask, but for SyncDataKind constants. Here the
     * calendar kind gets the reminder module from a new SyncModuleFactory. An unlisted kind
     * returns null.
     */
    private AbstractSyncTask createLocalTask(SyncDataType taskId) {
        AbstractSyncTask task = null;
        if (SyncDataType.SyncDataKind.CONTACT.equals(taskId)) {
            task = new com.lenovo.leos.cloud.lcp.sync.modules.contact.photo.ContactRestoreTask();
        } else if (SyncDataType.SyncDataKind.CALLLOG.equals(taskId)) {
            task = new CalllogRestoreTask();
        } else if (SyncDataType.SyncDataKind.SMS.equals(taskId)) {
            task = new com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.task.SmsBackupDispatcher(taskId);
        } else if (SyncDataType.SyncDataKind.MMS.equals(taskId)) {
            task = new MmsRestoreTask();
        } else if (SyncDataType.SyncDataKind.SETTING.equals(taskId)) {
            task = new com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task.SettingRestoreTask();
        } else if (SyncDataType.SyncDataKind.CALENDAR.equals(taskId)) {
            task = new com.lenovo.leos.cloud.lcp.sync.modules.calendar.SyncModuleFactory().createReminderModule();
        } else if (SyncDataType.SyncDataKind.APP.equals(taskId)) {
            task = new com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.download.AppRestoreTask();
        } else if (SyncDataType.SyncDataKind.PHOTO.equals(taskId)) {
            task = new PhotoRestoreTask();
        } else if (SyncDataType.SyncDataKind.DOC.equals(taskId)) {
            task = new DocDownloadTask();
        }
        return task;
    }

    /**
     * Only CONTACT, CALENDAR and WIFICONF produce a task, with calendar giving the birthday
     * module. Any other SyncTaskType reaches default and returns null, which requireTask turns
     * into UnsupportedSyncTaskException.
     */
    private AbstractSyncTask createConfigTask(SyncDataType taskId) {
        AbstractSyncTask task = null;
        // This cast only holds because resolveTask calls this method after its instanceof
        // SyncTaskId check. Calling it with any other SyncDataType throws ClassCastException.
        SyncDataType.SyncTaskType taskType = (SyncDataType.SyncTaskType) taskId;
        switch (taskType) {
            case CONTACT:
                task = new com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.task.ContactSyncTask();
                break;
            case CALENDAR:
                task = new com.lenovo.leos.cloud.lcp.sync.modules.calendar.SyncModuleFactory().createBirthdayModule();
                break;
            case WIFICONF:
                task = new com.lenovo.leos.cloud.lcp.sync.modules.wificonf.WifiConfSync();
                break;
            default:
                break;
        }
        return task;
    }
}
