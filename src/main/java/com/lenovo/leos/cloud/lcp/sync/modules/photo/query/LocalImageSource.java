/*
 * Reads images from the device's external MediaStore and turns each row into an ImageInfo tagged
 * with its backup state. There are three queries: the "-1" pseudo-album of images outside a fixed
 * set of camera and picture folder names, a real album by bucket id, and a timeline of images
 * inside those folders within a date range. All three skip files of 10240 bytes or less. Each
 * query builds the full list, refreshes the thumbnail map, then cuts a page from it in memory, so
 * every page call rereads the whole result.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.query;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.data.ImageSource;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ChooserCache;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.entity.DateRange;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.entity.PhotoChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoFileHelper;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地图片数据
 *
 */
public class LocalImageSource implements ImageSource {
	
	/**
	 * Chosen once when the class loads, so a later locale change does not alter the label.
	 */
	private static final String OTHER_LABEL = DeviceUtil.isChineseLocale() ? "其他" : "Other";
	
	private static final Uri IMAGE_URI = Media.EXTERNAL_CONTENT_URI;
	
	/**
	 * toImageInfo reads this projection by position, so inserting or reordering columns shifts the
	 * value every field receives.
	 */
	private static final String[] IMAGE_PROJECTION = new String[] {
			Media._ID, // 0
			Media.MIME_TYPE, //1
			Media.TITLE, //2
			Media.DATA, //3
			Media.DATE_TAKEN, //4
			Media.BUCKET_DISPLAY_NAME,//5
			Media.BUCKET_ID,//6
			Media.DATE_ADDED,//7
			Media.DATE_MODIFIED,  //8
			Media.DESCRIPTION, //9
			Media.DISPLAY_NAME,
			Media.IS_PRIVATE,
			Media.LATITUDE,
			Media.LONGITUDE,
			Media.MINI_THUMB_MAGIC,
			Media.ORIENTATION,
			Media.PICASA_ID,
			Media.SIZE,
	};
	
	private static final String[] THUMBNAIL_PROJECTION = new String[] {
			Thumbnails._ID,			// 0
			Thumbnails.DATA,		// 1
			Thumbnails.IMAGE_ID
	};
	
	private Context context = null;
	
	private ChecksumDao backupStore = null;
	
	/**
	 * Rebuilt from scratch on each cacheThumbnailPaths call.
	 */
	private Map<Long, String> thumbnailPaths = null;	// imageId -> thumbnailPath
	
	private ChooserSyncer chooserSync;
	
	public LocalImageSource(){
	    context = ContextUtil.getContext();
		backupStore = new ChecksumDao();
		chooserSync = new ChooserSyncer();
	}
	
	/**
	 * Copies cursor columns by index into a new ImageInfo and derives remoteId and remotePath from
	 * the helper hashes. When symbol, the host id, is non-empty, backupState becomes 1 if the
	 * checksum record for the image's size key has isBackup 1. It also becomes 1 if ChooserCache
	 * holds a non-zero id for the image's cache key under that host. A found checksum record also
	 * supplies originalAdler. With an empty symbol no lookups run and backupState is left as
	 * constructed.
	 */
	private ImageInfo toImageInfo(Cursor cursor, String symbol) {
		ImageInfo vo = new ImageInfo();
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
		vo.lastModified = cursor.getLong(15);
		vo.size = cursor.getLong(17);
		vo.remoteId = PhotoFileHelper.hashStringKey(PhotoFileHelper.buildImageFileName(vo));
		vo.remotePath = PhotoFileHelper.computeKeyHash(vo.dataPath);
		
		if (!TextUtils.isEmpty(symbol)) {
			Boolean isBackup = false;
			PhotoChecksum imageVO = backupStore.findOneByUid(PhotoFileHelper.buildImageSizeKey(vo));
			if (imageVO != null) {
				isBackup = imageVO.isBackup == 1 ? true : false;
				vo.originalAdler = imageVO.originalAdler;
			}
			// 从数据库中获取该图片
			Long sid = ChooserCache.getImageIdByKey(context, PhotoFileHelper.imageCacheKey(vo), symbol);
			if ((isBackup!= null && isBackup) || (sid != null && sid != 0)) {
						
				vo.backupState = 1;
			}
		}
		return vo;
	}
	
	private void cacheThumbnailPaths(){
		thumbnailPaths = new HashMap<Long, String>();
		Cursor cursor = context.getContentResolver().query(Thumbnails.EXTERNAL_CONTENT_URI, THUMBNAIL_PROJECTION, null, null, null);
		if(cursor != null){
			while(cursor.moveToNext()){
				String path = cursor.getString(1);
				long imageId = cursor.getLong(2);
				// A later thumbnail row for the same image id overwrites an earlier one.
				thumbnailPaths.put(Long.valueOf(imageId), path);
			}
			cursor.close();
		}
	}
	
	@Override
	public List<ImageInfo> getSortedAlbumImagesPage(String albumKey, int pageNum,
			int pageSize) {
		// A null key returns null rather than an empty list.
		if (albumKey == null) return null;
		
		List<ImageInfo> volist = new ArrayList<ImageInfo>();
		// "-1" selects the catch-all album: its images get bucketName "-1" and the localized
		// OTHER_LABEL in place of their own bucket values.
		if("-1".equals(albumKey)){
			Cursor cursor = context.getContentResolver().query(IMAGE_URI, IMAGE_PROJECTION, "bucket_display_name not in (  'Pictures' ,'pictures' , 'Camera','camera', '相机', '相机拍摄', 'Photo', 'photo', 'DCIM' , 'dcim' ) AND _size > 10240", null, "date_modified desc");
			if (cursor != null) {
			    String userName = AppIdentity.getHostId();
				while(cursor.moveToNext()){
					ImageInfo vo = toImageInfo(cursor,userName);
					vo.bucketName = "-1";
					vo.location = OTHER_LABEL; // 保存标签名=>根据当前本地化返回标签名
					volist.add(vo);
				}
				// Reorders the date-descending rows with ImageInfoComparator, which is the only
				// difference from getAlbumImagesPage.
				Collections.sort(volist, new ImageInfo.ImageInfoComparator());
				cursor.close();
			}
		}else {
			Cursor cursor = context.getContentResolver().query(IMAGE_URI, IMAGE_PROJECTION, 
					"bucket_id= ? AND _size > 10240", 
					new String[]{ albumKey }, "date_modified desc");
			if (cursor != null) {
			    String userName = AppIdentity.getHostId();
				while(cursor.moveToNext()){
					ImageInfo vo = toImageInfo(cursor,userName);
					volist.add(vo);
				}
				Collections.sort(volist, new ImageInfo.ImageInfoComparator());
				cursor.close();
			}
		}
		cacheThumbnailPaths();
		
		// pageNum is an offset, not a page index. With pageNum 20, pageSize 10 and 25 images, the
		// end clamps from 30 to 25 and entries 20 to 24 are returned. A pageNum beyond the list
		// size makes subList throw IndexOutOfBoundsException.
		int nextPageStart = pageNum + pageSize;
		int nextPageEnd = nextPageStart;
		if (nextPageEnd >= volist.size()) {
			nextPageEnd = volist.size();
		}
		
		// pageSize 0 returns the whole list; otherwise the result is a view backed by volist.
		return pageSize == 0 ? volist : volist.subList(pageNum, nextPageEnd);
	}
	@Override
	public List<ImageInfo> getAlbumImagesPage(String albumKey, int pageNum, int pageSize) {
		if (albumKey == null) return null;

		List<ImageInfo> volist = new ArrayList<ImageInfo>();
		if("-1".equals(albumKey)){
			Cursor cursor = context.getContentResolver().query(IMAGE_URI, IMAGE_PROJECTION, "bucket_display_name not in (  'Pictures' ,'pictures' , 'Camera','camera', '相机', '相机拍摄', 'Photo', 'photo', 'DCIM' , 'dcim' ) AND _size > 10240", null, "date_modified desc");
			if (cursor != null) {
			    String userName = AppIdentity.getHostId();
				while(cursor.moveToNext()){
					ImageInfo vo = toImageInfo(cursor,userName);
					vo.bucketName = "-1";
					vo.location = OTHER_LABEL; // 保存标签名=>根据当前本地化返回标签名
					volist.add(vo);
				}
				cursor.close();
			}
		}else {
			Cursor cursor = context.getContentResolver().query(IMAGE_URI, IMAGE_PROJECTION, 
					"bucket_id= ? AND _size > 10240", 
					new String[]{ albumKey }, "date_modified desc");
			if (cursor != null) {
				String userName = AppIdentity.getHostId();
				while(cursor.moveToNext()){
					ImageInfo vo = toImageInfo(cursor,userName);
					volist.add(vo);
				}
				cursor.close();
			}
		}
		cacheThumbnailPaths();
		
		int nextPageStart = pageNum + pageSize;
		int nextPageEnd = nextPageStart;
		if (nextPageEnd >= volist.size()) {
			nextPageEnd = volist.size();
		}
		
		return pageSize == 0 ? volist : volist.subList(pageNum, nextPageEnd);
	}
	
	@Override
	public List<ImageInfo> getAlbumImages(String albumKey){
		// Passing pageSize 0 makes the page logic return every image of the album.
		return getAlbumImagesPage(albumKey, 0, 0);
	}
	
	@Override
	public List<ImageInfo> getTimelineImagesPage(String timeline, int pageNum, int pageSize) {
		if (timeline == null) return null;
		
		// The DateRange start and end are concatenated into the selection and compared strictly,
		// so images modified exactly at either bound are excluded.
		DateRange timelineObj = new DateRange(timeline);
		// This folder list is the complement of the "-1" album's list, and paths containing
		// LesyncDownload are left out.
		String where = "bucket_display_name in (  'Pictures' ,'pictures' , 'Camera','camera', '相机', '相机拍摄', 'Photo', 'photo', 'DCIM' , 'dcim' ) " +
				" AND _data not like '%LesyncDownload%' AND _size > 10240";
		List<ImageInfo> volist = new ArrayList<ImageInfo>();
		Cursor cursor = context.getContentResolver().query(IMAGE_URI, IMAGE_PROJECTION, 
				"date_modified > " + timelineObj.start + " AND date_modified < " + timelineObj.end + " AND " + where,
				null, "date_modified desc");
		if (cursor != null) {
            String userName = AppIdentity.getHostId();
			while(cursor.moveToNext()){
				ImageInfo vo = toImageInfo(cursor,userName);
				setTimelineFields(timeline, vo);
				volist.add(vo);
			}
			cursor.close();
		}
		cacheThumbnailPaths();
		
		int nextPageStart = pageNum + pageSize;
		int nextPageEnd = nextPageStart;
		if (nextPageEnd >= volist.size()) {
			nextPageEnd = volist.size();
		}
		return pageSize == 0 ? volist : volist.subList(pageNum, nextPageEnd);
	}
	
	/**
	 * Timeline images take the timeline string as both bucketName and location, replacing the
	 * values read from the cursor.
	 */
	private void setTimelineFields(String timeline, ImageInfo vo) {
		vo.bucketName = timeline;
		vo.location = timeline;
	}
	
}
