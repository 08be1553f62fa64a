/*
 * Builds and shows alert dialogs that native code requests through integer ids, and reports button
 * clicks back to native code. The static jni_ methods forward to sManager, the most recently
 * constructed instance. The expected order is createAlertDialog, then setupButton for each button,
 * then showDialog, then deleteDialog. On the first show, the stored description is turned into an
 * AlertDialog on the UI thread and moves from dialogInfoMap to dialogsMap. Clicks, and cancels on
 * dialogs with a neutral button, go to the native onButtonClicked on the GL thread through
 * hgeListener.
 */
package com.valletra.hoh3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.valletra.hge.HgeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DialogsManager {

	private static final String TAG = "DialogsManager";
	/**
	 * Set by each constructor call, so the jni_ entry points always use the last DialogsManager
	 * created.
	 */
	private static DialogsManager sManager;
	
	private Context context;
	private Handler uiThreadHandler;
	private final HgeHelper.HgeHelperListener hgeListener;

	/**
	 * A dialog id lives in dialogInfoMap while it is being described and moves to dialogsMap when
	 * it is first shown. showDialog and deleteDialog change these maps from both the caller's
	 * thread and the UI thread, so they are concurrent maps.
	 */
	private Map<Integer, DialogInfo> dialogInfoMap = new ConcurrentHashMap<Integer, DialogInfo>();
	private Map<Integer, AlertDialog> dialogsMap = new ConcurrentHashMap<Integer, AlertDialog>();
	
	public DialogsManager(Context context, Handler uiThreadHandler,
			HgeHelper.HgeHelperListener hgeListener) {
		this.context = context;
		this.uiThreadHandler = uiThreadHandler;
		this.hgeListener = hgeListener;
		
		DialogsManager.sManager = this;
	}
	
	/**
	 * Only stores a description and touches no UI. An id found in either map is rejected, so an id
	 * can be reused only after deleteDialog has removed it.
	 */
	public void createAlertDialog(final int uniqueDialogId, String title,
			String message) throws Exception {
		Log.d(TAG, "createAlertDialog called, uniqueDialogId: " + uniqueDialogId);
		if (dialogInfoMap.containsKey(uniqueDialogId)) {
			Log.e(TAG, "dialogInfoMap already contains dialog with id: " + uniqueDialogId);
			throw new Exception("dialogInfoMap already contains dialog with id: " + uniqueDialogId);
		}
		else if (dialogsMap.containsKey(uniqueDialogId)) {
			Log.e(TAG, "dialogsMap already contains dialog with id: " + uniqueDialogId);
			throw new Exception("dialogsMap already contains dialog with id: " + uniqueDialogId);
		}
		final DialogInfo dialogInfo = new DialogInfo(uniqueDialogId, title, message);
		dialogInfoMap.put(uniqueDialogId, dialogInfo);
	}
	
	/**
	 * Works only before the first show, because showDialog removes the id from dialogInfoMap. The
	 * buttonId range is checked later, when the dialog is built.
	 */
	public void setupButton(int uniqueDialogId, int buttonId, String buttonTitle) throws Exception {
		Log.d(TAG, String.format("setupButton called, uniqueDialogId: %s, buttonId: %s",
				uniqueDialogId, buttonId));
		final DialogInfo dialogInfo = dialogInfoMap.get(uniqueDialogId);
		if (dialogInfo == null) {
			Log.e(TAG, "dialogInfoMap doesn't contain dialog with id: " + uniqueDialogId);
			throw new Exception("dialogInfoMap doesn't contain dialog with id: " + uniqueDialogId);
		}
		dialogInfo.addButton(buttonId, buttonTitle);
	}
	
	/**
	 * Posts the build-and-show step to the UI thread and blocks the caller for up to 2500 ms. A
	 * build error is rethrown here only if the UI thread recorded it before the wait ended.
	 */
	public void showDialog(final int uniqueDialogId) throws Exception {
		Log.d(TAG, String.format("showDialog called, uniqueDialogId: %s", uniqueDialogId));
		if (!dialogInfoMap.containsKey(uniqueDialogId) && !dialogsMap.containsKey(uniqueDialogId)) {
			Log.e(TAG, "dialogInfoMap and dialogsMap doesn't contain dialog with id: " + uniqueDialogId);
			throw new Exception("dialogInfoMap and dialogsMap doesn't contain dialog with id: " + uniqueDialogId);
		}
		
		final CountDownLatch doneSignal = new CountDownLatch(1);
		// A one-element array lets the anonymous Runnable hand an exception back, since it can
		// capture only final locals.
		final Exception[] buildError = new Exception[1];
		uiThreadHandler.post(new Runnable() {
			public void run() {
				Log.d(TAG, String.format("showDialog running on UI thread, uniqueDialogId: %s", uniqueDialogId));
				AlertDialog dialog = dialogsMap.get(uniqueDialogId);
				if (dialog == null) {
					Log.d(TAG, "showDialog. No created showDialog found, try to create, uniqueDialogId: " + uniqueDialogId);
					// Removing the description means later calls for the same id reuse the stored
					// AlertDialog instead of building it again.
					DialogInfo dialogInfo = dialogInfoMap.remove(uniqueDialogId);

					if (dialogInfo == null) {
						Log.e(TAG, "showDialog cannont create AlertDialog. dialogInfoMap doesn't contain dialog with id: " + uniqueDialogId);
						return;
					}
					try {
						dialog = dialogInfo.buildAlertDialog();
					} catch (Exception ex) {
						// If building fails, for example because of a bad button id, the error is
						// handed back to the caller instead of being thrown on the UI thread.
						buildError[0] = ex;
						doneSignal.countDown();
						return;
					}
					dialogsMap.put(uniqueDialogId, dialog);
					Log.d(TAG, "showDialog. Created AlertDialog, uniqueDialogId: " + uniqueDialogId);
				}
				dialog.show();
				doneSignal.countDown();
			}
		});
		if (!doneSignal.await(2500, TimeUnit.MILLISECONDS)) {
			Log.d(TAG, "showDialog --- WAITING TIMEOUT");
		}
		if (buildError[0] != null) {
			throw buildError[0];
		}
	}
	
	/**
	 * A missing id is a no-op in both maps. The description is dropped on the calling thread, and
	 * the shown dialog is dismissed on the UI thread within a 500 ms wait.
	 */
	public void deleteDialog(final int uniqueDialogId) throws InterruptedException {
		Log.d(TAG, String.format("deleteDialog called, uniqueDialogId: %s", uniqueDialogId));
		if (dialogInfoMap.remove(uniqueDialogId) != null) {
			Log.d(TAG, "deleteDialog. deleted from dialogInfoMap, uniqueDialogId: " + uniqueDialogId);
		}
		
		final CountDownLatch doneSignal = new CountDownLatch(1);
		uiThreadHandler.post(new Runnable() {
			public void run() {
				Log.d(TAG, String.format("deleteDialog running on UI thread, uniqueDialogId: %s", uniqueDialogId));
				AlertDialog dialog = dialogsMap.remove(uniqueDialogId);
				if (dialog != null) {
					dialog.dismiss();
					Log.d(TAG, "deleteDialog. deleted from dialogsMap, uniqueDialogId: " + uniqueDialogId);
				}
				doneSignal.countDown();
			}
		});
		if (!doneSignal.await(500, TimeUnit.MILLISECONDS)) {
			Log.d(TAG, "deleteDialog --- WAITING TIMEOUT");
		}
	}

	private static class DialogButtonInfo {
		private int id;
		private String title;
		
		public DialogButtonInfo(int id, String title) {
			this.id = id;
			this.title = title;
		}
		
		public int getId() {
			return id;
		}
		
		public String getTitle() {
			return title;
		}
	}
	
	/**
	 * Non-static, so buildAlertDialog and the click handlers use the outer context and
	 * hgeListener.
	 */
	private class DialogInfo {
		private final int dialogId;
		private String title;
		private String message;
		/**
		 * Buttons are applied in the order they were added, so a later entry for the same id is
		 * set last.
		 */
		private List<DialogButtonInfo> buttonList = new ArrayList<DialogButtonInfo>();
		
		public DialogInfo(int id, String title, String message) {
			this.dialogId = id;
			this.title = title;
			this.message = message;
		}
		
		public void addButton(int buttonId, String buttonTitle) {
			DialogButtonInfo button = new DialogButtonInfo(buttonId, buttonTitle);
			addButton(button);
		}
		
		public void addButton(DialogButtonInfo buttonInfo) {
			buttonList.add(buttonInfo);
		}
		
		public AlertDialog buildAlertDialog() throws Exception {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message).setTitle(title);
			AlertDialog dialog = builder.create();
			
			for (DialogButtonInfo buttonInfo : buttonList) {
				setupButton(dialog, buttonInfo);
			}
			return dialog;
		}
		
		private void setupButton(AlertDialog dialog, DialogButtonInfo buttonInfo)
				throws Exception {
			final int buttonId = buttonInfo.getId();
			final int whichButton;
			// Native button ids map as 0 to negative, 1 to positive and 2 to neutral. Any other id
			// throws, and showDialog passes that error back to its caller.
			switch (buttonId) {
			case 0:
				whichButton = DialogInterface.BUTTON_NEGATIVE; break;
			case 1:
				whichButton = DialogInterface.BUTTON_POSITIVE; break;
			case 2:
				whichButton = DialogInterface.BUTTON_NEUTRAL; break;
			default:
				throw new Exception("buttonId is out of range: " + buttonId);
			}
			
			dialog.setButton(whichButton, buttonInfo.getTitle(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Log.d(TAG, "Dialog onClick, dialogId: " + dialogId + ", buttonId: " + buttonId);
					// onClick runs on the UI thread, and the native callback is queued on the GL
					// thread instead of running here.
					hgeListener.runOnGLThread(new Runnable() {
						public void run() {
							onButtonClicked(dialogId, buttonId);
						}
					});
					Log.d(TAG, "Dialog onClick finished");
				}
			});
			
			// A cancel, for example from the back key, is reported the same way as pressing the
			// neutral button, with buttonId 2.
			if (whichButton == DialogInterface.BUTTON_NEUTRAL) {
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Log.d(TAG, "Dialog onCancel, dialogId: " + dialogId);
						hgeListener.runOnGLThread(new Runnable() {
							public void run() {
								onButtonClicked(dialogId, buttonId);
							}
						});
					}
				});
			}
		}
		
	} // DialogInfo
	
	/**
	 * sManager must already be set by a constructor call before native code uses any jni_ method.
	 */
	public static void jni_createAlertDialog(int uniqueDialogId, String title,
			String message) throws Exception {
		sManager.createAlertDialog(uniqueDialogId, title, message);
	}
	
	public static void jni_setupButton(int uniqueDialogId, int buttonId, String buttonTitle)
			throws Exception
	{
		sManager.setupButton(uniqueDialogId, buttonId, buttonTitle);
	}
	
	public static void jni_showDialog(int uniqueDialogId) throws Exception {
		sManager.showDialog(uniqueDialogId);
	}
	
	public static void jni_deleteDialog(int uniqueDialogId) throws InterruptedException {
		sManager.deleteDialog(uniqueDialogId);
	}
	
	/**
	 * Called only from Runnables handed to hgeListener.runOnGLThread, so it runs on the GL thread.
	 */
	private native void onButtonClicked(int dialogId, int buttonId);

}
