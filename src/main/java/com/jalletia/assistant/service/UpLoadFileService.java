/*
 * Bound service whose binder uploads a file in the background and reports back through the
 * caller's Handler. startUpload stores the Handler and path; a worker thread then reads the whole
 * file into memory and passes its name, its bytes and the binder itself to the active Assistant's
 * sendTakeFileMsg. The binder is handed over as the progress callback, and its
 * onUploadFileProgress and onConnectError each post a Message to that Handler; onConnectError is
 * also called when reading or sending throws.
 */
package com.jalletia.assistant.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.jalletia.assistant.Assistant;

import java.io.File;
import java.io.FileInputStream;

public class UpLoadFileService extends Service {
	private UpLoadBinder binder = new UpLoadBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private class UpLoadBinder extends Binder implements
			Assistant.IUploadFileProgressHandler {
		/**
		 * Shared by every upload on this binder, so a later startUpload sends all later progress
		 * and error messages to its own Handler.
		 */
		private Handler handler;
		private String filePath;
		/**
		 * Message codes written into Message.what: 0 for progress, 1 for an error.
		 */
		protected int UPDATE_PROGRESS = 0;
		protected int UPDATE_ERROR = 1;

		/**
		 * Returns at once; reading and sending happen on a new thread, and an exception there
		 * reaches the caller's Handler as an error message.
		 */
		public void startUpload(Handler handler, String filePath) {
			this.handler = handler;
			this.filePath = filePath;

			Thread tStartUpload = new Thread() {
				public void run() {
					Assistant ass = Assistant.getActiveAssistant();
					try {
						byte[] arrData = getBytesFromFile(filePath);
						File file = new File(filePath);
						ass.sendTakeFileMsg(file.getName(), arrData,UpLoadBinder.this);
					} catch (Exception e) {
						e.printStackTrace();
						onConnectError(e);
					}
				}
			};
			tStartUpload.start();
		}

		public byte[] getBytesFromFile(String fileName) throws Exception {
			FileInputStream stream = new FileInputStream(fileName);
			int length = stream.available();
			byte[] arrData = new byte[length];
			stream.read(arrData);
			stream.close();
			return arrData;
		}

		
		/**
		 * arg1 holds the total and arg2 the amount sent so far; startUpload must have set handler
		 * before this is called.
		 */
		public void onUploadFileProgress(int nAll, int nHasUploaded) {
			Message msg = handler.obtainMessage();
			msg.what = UPDATE_PROGRESS;
			msg.arg1 = nAll;
			msg.arg2 = nHasUploaded;

			msg.sendToTarget();
		}
		
		/**
		 * Only the error code is sent; the exception itself is not passed on.
		 */
		public void onConnectError(Exception eX) {
			Message msg = handler.obtainMessage();
			msg.what = UPDATE_ERROR;
			msg.sendToTarget();
		}
	}
}
