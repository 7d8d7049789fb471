/*
 * Downloads the file at a URL on a background thread and saves it in an icup folder on external
 * storage under the given name. It then reports the name and a failure flag to an optional
 * delegate on the UI thread. Call setDelegate before execute, since onPostExecute reads mDelegate
 * only once, after doInBackground has recorded any failure in bError.
 */
package com.symenex.icup.android.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CallLoadPdf extends AsyncTask<String, String, Void> {

	String name;
	String fileURL;
	Context ctx;
	Boolean bError = false;
	
	private CallLoadPdfDelegate mDelegate;
	
	public void setDelegate(CallLoadPdfDelegate delegate) {
		this.mDelegate = delegate;
	}
	public interface CallLoadPdfDelegate {
		public void onFinishedDownload(String name,Boolean bError);
	}

	public CallLoadPdf(String fileUrl,String name,Context ctx_param) {
		this.name = name;
		this.fileURL = fileUrl;
		this.ctx = ctx_param;
	}
	
	/**
	 * Copies the stream into memory one byte at a time until read returns -1, so the whole file is
	 * held as one array; an empty stream gives a zero-length array.
	 */
	public static byte[] toByteArrayUsingJava(InputStream is) throws IOException {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    int reads = is.read();
	    while (reads != -1) {
	        baos.write(reads);
	        reads = is.read();
	    }
	    return baos.toByteArray();
	}
	
	@Override
    protected Void doInBackground(String... params) {
        try {
        	URL url =  new URL(fileURL);
            byte[] data = toByteArrayUsingJava(url.openStream());

            // Nothing is written until the download has finished, so a network failure leaves no
            // file. If the folder can't be created, FileOutputStream throws and the catch sets
            // bError.
            File cacheDir = new File(Environment.getExternalStorageDirectory(), "icup");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File file = new File(cacheDir + "/" + name);
            FileOutputStream fileO = new FileOutputStream(file);
            fileO.write(data);
            fileO.close();           
        } catch (Exception e) {
           bError = true;
           e.printStackTrace();
        }
        return null;
    }
	
    protected void onPreExecute() {
        super.onPreExecute();        
    }
    
    protected void onPostExecute(Void result) {
    	if (mDelegate != null) {
			mDelegate.onFinishedDownload(name,bError);
		}
    }
}
