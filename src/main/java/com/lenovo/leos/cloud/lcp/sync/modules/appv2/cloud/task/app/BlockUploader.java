/*
 * Entry point that turns an input pipe and metadata headers into block upload tasks and wraps them
 * in an UploadFuture.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.app;

import com.lenovo.leos.cloud.lcp.auth.UploadFuture;
import com.lenovo.leos.cloud.lcp.transfer.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.transfer.segment.TransferTask;

import java.util.List;
import java.util.Map;

/**
 * 提供分块上传文件的功能。
 */
public class BlockUploader {

	public static BlockUploader create() {
		return new BlockUploader();
	}

	private BlockUploader() {
	}

	public UploadFuture upload(InputPipe inputPipe, Map<String, String> headers) {
		final UploadFuture future;

		try {
			BlockUploadOperator operator = BlockUploadOperator.create(headers);
			List<TransferTask> multiTasks = operator.createTasks(inputPipe); // 创建分块上传任务
			future = new UploadFuture(null, multiTasks);
		} catch (Exception e) {
			// Any exception while creating tasks, including the zero-length check, is returned as
			// a failed future instead of being thrown.
			return UploadFuture.failed(e);
		}
		return future;
	}
}
