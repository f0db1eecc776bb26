/*
 * Saves and loads one Java-serialized object per file in the app's private storage, naming the
 * file by the given string. Both operations run in an AsyncTask and report back on the UI thread
 * through optional listeners. The listener fields are read when a task finishes, not when it
 * starts. A read yields null if the file is missing or can't be deserialized, and a write reports
 * false on any IO failure.
 */
package com.norbelor.second.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectPersistenceStore<T> {

	/**
	 * One listener of each kind is shared by every call on this instance, so concurrent reads all
	 * report to the same callback.
	 */
	private ReadCompleteListener readListener;
	private WriteCompleteListener writelistener;

	public void setReadListener(ReadCompleteListener readListener) {
		this.readListener = readListener;
	}
	
	public void setWritelistener(WriteCompleteListener writelistener) {
		this.writelistener = writelistener;
	}

	public void readObjectFromFile(final Context context,final String className) {
		AsyncTask<Object, T, T> readObjectTask = new AsyncTask<Object, T, T>() {

			@SuppressWarnings("unchecked")
			@Override
			protected T doInBackground(Object... params) {

				T objectToRead = null;

				try {

					FileInputStream fis = context.openFileInput(className);
					try {
						ObjectInputStream is = new ObjectInputStream(fis);
						try {
							// Because T is erased, this cast checks nothing; a file holding
							// another type fails only where the caller uses the object.
							objectToRead = (T) is.readObject();
						} finally {
							is.close();
						}
					} finally {
						fis.close();
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				return objectToRead;
			}

			@Override
			protected void onPostExecute(T object) {
				super.onPostExecute(object);
				if (readListener != null) {
					readListener.onReadComplete(object);
				}
			}

		};
		// From Honeycomb on, the thread pool lets several reads and writes run in parallel instead
		// of queuing on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			readObjectTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			readObjectTask.execute();
		}
	}

	public void saveObjectToFile(final Context context,T object) {
		// The file is named after the object's simple class name; for example, an object of class
		// Cart goes to file "Cart", and reads must pass that same name. The object must be
		// non-null.
		saveObjectToFile(context,object,object.getClass().getSimpleName());
	}
	public void saveObjectToFile(final Context context,T object,final String className) {
		AsyncTask<T, Boolean, Boolean> writeObjectTask = new AsyncTask<T, Boolean, Boolean>() {

			@Override
			protected Boolean doInBackground(T... params) {
				boolean success = true;
				T objectToWrite = params[0];
				try {

					// MODE_PRIVATE replaces any existing file of that name rather than appending.
					FileOutputStream fos = context.openFileOutput(className, Context.MODE_PRIVATE);
					try {
						ObjectOutputStream os = new ObjectOutputStream(fos);
						try {
							os.writeObject(objectToWrite);
						} finally {
							os.close();
						}
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					success = false;
					e.printStackTrace();
				}

				return success;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				if (writelistener != null) {
					writelistener.onWriteComplete(success);
				}
			}

		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			writeObjectTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, object);
		} else {
			writeObjectTask.execute(object);
		}
		
	}

	public interface ReadCompleteListener {
		public void onReadComplete(Object object);
	}

	public interface WriteCompleteListener {
		public void onWriteComplete(Boolean success);
	}
}
