package com.lenovo.leos.cloud.lcp.sync.task.factory;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.AppSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.download.AppRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.c.a.calllog.CalllogBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.c.a.calllog.CalllogRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskId;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.BaseTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.ContactBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.photo.ContactRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task.DocDownloadTask;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task.DocUploadTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.backup.upload.MmsBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.restore.MmsRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.upload.ImageBatchUploadTask;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.upload.PhotoRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task.SettingBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task.SettingRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.wificonf.WifiConfSync;

/**
 * 同步任务工厂
 */
public class TaskFactory extends TaskScheduler {

    @Override
    protected SyncTask createTask(TaskId taskId) {
        return resolveTask(taskId); // 生成任务类的入口
    }


    /**
     * The three checks are separate ifs, not else-if, so if a TaskId matched more than one kind,
     * the later check would win. If nothing matches, task stays null and submit rejects it in
     * requireTask.
     */
    protected BaseTask resolveTask(TaskId taskId) {
        BaseTask task = null;
        if (taskId instanceof TaskId.BackupTaskId) {
            task = createCloudTask(taskId); // 备份类任务
        }
        if (taskId instanceof TaskId.RestoreTaskId) {
            task = createLocalTask(taskId); // 恢复类任务
        }
        if (taskId instanceof TaskId.SyncTaskId) {
            task = createConfigTask(taskId); // 同步类任务
        }
        return task;
    }

    /**
     * Backup ids are matched with equals against each BackupTaskId constant. An id with no branch
     * here returns null.
     */
    private BaseTask createCloudTask(TaskId taskId) {
        BaseTask task = null;
        if (TaskId.BackupTaskId.CONTACT.equals(taskId)) {
            task = new ContactBackupTask();
        } else if (TaskId.BackupTaskId.CALLLOG.equals(taskId)) {
            task = new CalllogBackupTask();
        } else if (TaskId.BackupTaskId.SMS.equals(taskId)) {
            // SMS backup and SMS restore both build SmsBackupDispatcher and differ only by the
            // taskId passed in.
            task = new com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.task.SmsBackupDispatcher(taskId);
        } else if (TaskId.BackupTaskId.MMS.equals(taskId)) {
            task = new MmsBackupTask();
        } else if (TaskId.BackupTaskId.SETTING.equals(taskId)) {
            task = new SettingBackupTask();
        } else if (TaskId.BackupTaskId.CALENDAR.equals(taskId)) {
            // Calendar builds a new SyncModuleFactory on each call. Backup takes the event module,
            // restore the reminder module, and sync the birthday module.
            task = new com.lenovo.leos.cloud.lcp.sync.modules.calendar.SyncModuleFactory().createEventModule();
        } else if (TaskId.BackupTaskId.APP.equals(taskId)) {
            task = new AppSyncTask();
        } else if (TaskId.BackupTaskId.DOC.equals(taskId)) {
            task = new DocUploadTask();
        } else if (TaskId.BackupTaskId.PHOTO.equals(taskId)) {
            task = new ImageBatchUploadTask();
        }
        return task;
    }

    /**
     * Restore ids are matched the same way as backup ids. An unlisted RestoreTaskId returns null.
     */
    private BaseTask createLocalTask(TaskId taskId) {
        BaseTask task = null;
        if (TaskId.RestoreTaskId.CONTACT.equals(taskId)) {
            task = new ContactRestoreTask();
        } else if (TaskId.RestoreTaskId.CALLLOG.equals(taskId)) {
            task = new CalllogRestoreTask();
        } else if (TaskId.RestoreTaskId.SMS.equals(taskId)) {
            task = new com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.task.SmsBackupDispatcher(taskId);
        } else if (TaskId.RestoreTaskId.MMS.equals(taskId)) {
            task = new MmsRestoreTask();
        } else if (TaskId.RestoreTaskId.SETTING.equals(taskId)) {
            task = new SettingRestoreTask();
        } else if (TaskId.RestoreTaskId.CALENDAR.equals(taskId)) {
            task = new com.lenovo.leos.cloud.lcp.sync.modules.calendar.SyncModuleFactory().createReminderModule();
        } else if (TaskId.RestoreTaskId.APP.equals(taskId)) {
            task = new AppRestoreTask();
        } else if (TaskId.RestoreTaskId.PHOTO.equals(taskId)) {
            task = new PhotoRestoreTask();
        } else if (TaskId.RestoreTaskId.DOC.equals(taskId)) {
            task = new DocDownloadTask();
        }
        return task;
    }

    private BaseTask createConfigTask(TaskId taskId) {
        BaseTask task = null;
        // This cast only holds because resolveTask calls this method after its instanceof
        // SyncTaskId check. Calling it with any other TaskId throws ClassCastException.
        TaskId.SyncTaskId taskType = (TaskId.SyncTaskId) taskId;
        switch (taskType) {
            case CONTACT:
                task = new ContactSyncTask(); // 联系人
                break;
            case CALENDAR:
                task = new com.lenovo.leos.cloud.lcp.sync.modules.calendar.SyncModuleFactory().createBirthdayModule();
                break;
            case WIFICONF:
                task = new WifiConfSync(); //Wi-Fi
                break;
            // SyncTaskId constants not listed here give null, which submit turns into
            // UnsupportedSyncTaskException.
            default:
                break;
        }
        return task;
    }
}
