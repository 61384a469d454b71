/*
 * Reads videos from the device's external MediaStore into TypedImageInfo records marked with their
 * backup state. One selection, fixed when the class loads, keeps videos in a set of camera,
 * picture and video folder names, outside paths containing LesyncDownload and under the size cap.
 * getAllVideos applies that selection alone, and getTimelineVideos adds a date range to it. Both
 * return the full list without paging and refresh the thumbnail map after reading.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.query;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.Media;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.data.VideoSource;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TypedImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.entity.DateRange;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.entity.PhotoChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoFileHelper;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.DeviceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 本地视频数据
 *
 */
public class LocalVideoSource implements VideoSource{
	
	/**
	 * Fixed at class load from the locale at that moment.
	 */
	private static final String VIDEO_LABEL = DeviceUtil.isChineseLocale() ? "视频" : "Video";
	
	private static final Uri VIDEO_URI = Media.EXTERNAL_CONTENT_URI;
	/**
	 * 1024 * 1024 * 500 is 524,288,000 bytes. It is concatenated into VIDEO_SELECTION during class
	 * initialization, so assigning it later does not change the query.
	 */
	private static long MAX_VIDEO_SIZE = 1024 * 1024 * 500; // 最大同步视频为500M
	/**
	 * Unlike the image queries there is no lower size bound, and the upper bound is strict, so a
	 * video of exactly the cap is excluded.
	 */
	private static final String VIDEO_SELECTION = "bucket_display_name in (  'Pictures' ,'pictures' , 'Camera','camera', '相机', '相机拍摄', 'Photo', 'photo', 'DCIM' , 'dcim' , 'Video', 'video' ) AND _data not like '%LesyncDownload%' AND _size < " + MAX_VIDEO_SIZE;
	/**
	 * toVideoInfo reads these columns by position; here index 15 is SIZE.
	 */
	private static final String[] VIDEO_PROJECTION = new String[] {
			Video.VideoColumns._ID, // 0
			Video.VideoColumns.MIME_TYPE, //1
			Video.VideoColumns.TITLE, //2
			Video.VideoColumns.DATA, //3
			Video.VideoColumns.DATE_TAKEN, //4
			Video.VideoColumns.BUCKET_DISPLAY_NAME,//5
			Video.VideoColumns.BUCKET_ID,//6
			Video.VideoColumns.DATE_ADDED,//7
			Video.VideoColumns.DATE_MODIFIED,  //8 
			Video.VideoColumns.DESCRIPTION, //9
			Video.VideoColumns.DISPLAY_NAME,
			Video.VideoColumns.IS_PRIVATE,
			Video.VideoColumns.LATITUDE,
			Video.VideoColumns.LONGITUDE,
			Video.VideoColumns.MINI_THUMB_MAGIC,
			Video.VideoColumns.SIZE,
	};
	
	private static final String[] THUMBNAIL_PROJECTION = new String[] {
			Thumbnails._ID,			// 0
			Thumbnails.DATA,		// 1
			Thumbnails.VIDEO_ID
	};
	
	private Context context = null;
	
	private ChecksumDao backupStore = null;
	
	private Map<Long, String> thumbnailPaths = null;	// videoId -> thumbnailPath
	
	public LocalVideoSource(){
	    context = ContextUtil.getContext();
		backupStore = new ChecksumDao();
	}
	
	
	@Override
	public List<TypedImageInfo> getTimelineVideos(String timeline) {
		if (timeline == null) return null;
		
		DateRange timelineObj = new DateRange(timeline);
		List<TypedImageInfo> volist = new ArrayList<TypedImageInfo>();
		// The DateRange bounds are concatenated into the selection with strict comparisons, so
		// videos modified exactly at a bound are left out. A null timeline returns null instead.
		Cursor cursor = context.getContentResolver().query(VIDEO_URI, VIDEO_PROJECTION, "date_modified > " + timelineObj.start + " AND date_modified < " + timelineObj.end +" AND "+ VIDEO_SELECTION, null, "date_modified desc");
		if (cursor != null) {
            String userName = AppIdentity.getHostId();
			while(cursor.moveToNext()){
				TypedImageInfo vo = toVideoInfo(cursor,userName);
				// The timeline string replaces bucketName and location for every returned video.
				setTimelineFields(timeline, vo);
				volist.add(vo);
			}
			cursor.close();
		}
		cacheThumbnailPaths();
		
		return volist;
	}
	private void setTimelineFields(String timeline, ImageInfo vo) {
		vo.bucketName = timeline;
		vo.location = timeline;
	}
	@Override
	public List<TypedImageInfo> getAllVideos() throws JSONException, IOException, CancelException {
		List<TypedImageInfo> volist = new ArrayList<TypedImageInfo>();
		Cursor cursor = context.getContentResolver().query(VIDEO_URI, VIDEO_PROJECTION, VIDEO_SELECTION, null, "date_modified desc");
		if (cursor != null) {
            String userName = AppIdentity.getHostId();
			while(cursor.moveToNext()){
				TypedImageInfo vo = toVideoInfo(cursor,userName);
				// All videos are grouped into the "-2" pseudo-album under the localized
				// VIDEO_LABEL.
				vo.bucketName = "-2";
				vo.location = VIDEO_LABEL;
				volist.add(vo);
			}
			cursor.close();
		}
		cacheThumbnailPaths();
		return volist;
	}
	
	/**
	 * Copies cursor columns by index and derives remoteId and remotePath with the same helpers the
	 * image source uses. With a non-empty host id, backupState becomes 1 only when the checksum
	 * record for the size key has isBackup 1, and a found record also supplies originalAdler.
	 * Unlike images, no ChooserCache lookup is made.
	 */
	private TypedImageInfo toVideoInfo(Cursor cursor, String symbol) {
		TypedImageInfo vo = new TypedImageInfo();
		vo.mediaId = cursor.getLong(0);
		vo.cloudPath = cursor.getString(1);
		vo.originalName = cursor.getString(2); // title
		vo.dataPath = cursor.getString(3);
		vo.fileLength = cursor.getLong(4);
		vo.location = cursor.getString(5);
		vo.bucketName = cursor.getString(6);
		vo.dateAdded = cursor.getLong(7);
		vo.dateTaken = cursor.getLong(8);
		vo.mediaUrl = cursor.getString(9);
		vo.size = cursor.getLong(15);
		vo.remoteId = PhotoFileHelper.hashStringKey(PhotoFileHelper.buildImageFileName(vo));
		vo.remotePath = PhotoFileHelper.computeKeyHash(vo.dataPath);
		
		if (!TextUtils.isEmpty(symbol)) {
			Boolean isBackup = false;
			PhotoChecksum imageVO = backupStore.findOneByUid(PhotoFileHelper.buildImageSizeKey(vo));
			if (imageVO != null) {
				isBackup = imageVO.isBackup == 1 ? true : false;
				vo.originalAdler = imageVO.originalAdler;
			}
			if ((isBackup != null && isBackup)) {
				vo.backupState = 1;
			}
		}
		return vo;
	}
	
	private void cacheThumbnailPaths(){
		// Replaces the previous map on every call. Ids come from the thumbnail table's VIDEO_ID
		// column, and a later row for the same id overwrites an earlier one.
		thumbnailPaths = new HashMap<Long, String>();
		Cursor cursor = context.getContentResolver().query(Thumbnails.EXTERNAL_CONTENT_URI, THUMBNAIL_PROJECTION, null, null, null);
		if(cursor != null){
			while(cursor.moveToNext()){
				String path = cursor.getString(1);
				long imageId = cursor.getLong(2);
				thumbnailPaths.put(Long.valueOf(imageId), path);
			}
			cursor.close();
		}
	}
	
	
}
