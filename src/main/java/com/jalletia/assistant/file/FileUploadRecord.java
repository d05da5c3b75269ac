package com.jalletia.assistant.file;

import java.io.Serializable;

/**
 * One queued upload: the file's path and whether it is finished (1) or not (0).
 */
public class FileUploadRecord implements Serializable {
	/**
	 * A fixed id keeps records that were serialized earlier readable, as long as the fields stay
	 * the same.
	 */
	private static final long serialVersionUID = 1L;
	private String filePath;
	private int isFinish;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getIsFinish() {
		return isFinish;
	}

	public void setIsFinish(int isFinish) {
		this.isFinish = isFinish;
	}
}
