/*
 * Loads a page from the saved server root in a WebView. When that page starts a download, it
 * fetches the file in the background to external storage and hands it to any app that views PDFs.
 * onCreate builds the base address from the LOGINDATA preferences, loads one fixed request and
 * registers a listener that starts a DownloadPDF task per download. The task streams the response
 * to disk, then fires a view intent, falling back to toasts and a store link when nothing can
 * handle it.
 */
package com.symenex.icup.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.symenex.icup.android.multi.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PdfActivity extends Activity {
	private WebView webView;
	/**
	 * Base address set in onCreate: the saved root plus a trailing slash; with no root saved it is
	 * just "/".
	 */
	public String URL = "";
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zzz_pronta_disponibilita_preparazioni);
        webView = (WebView) findViewById(R.id.prepWeb);
        // A plain WebViewClient keeps links and redirects loading inside this WebView rather than
        // in a browser.
        webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
        SharedPreferences preferenze_ente = getSharedPreferences("LOGINDATA", Context.MODE_PRIVATE);
		URL = preferenze_ente.getString("root", "") + "/";
		// The query string is fixed, so every opening of this activity requests the same document.
		webView.loadUrl(URL +
				"VISPRDISP.pgm?isJson=S&task=apri_pdf&rrn=000001434&cusl=000010&mcodb=00058&mcods=0000084&VCDESP=0035659");
		// WebView does not download files itself; without this listener the PDF response would go
		// nowhere.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// A new task per download, since an AsyncTask instance can run only once; three
				// arguments are passed but only the URL is read.
				DownloadPDF downloadPDF = new DownloadPDF(PdfActivity.this);
				downloadPDF.execute(url, userAgent, contentDisposition);
			}
		});
    }
/**
 * Non-static inner class, so it calls the enclosing activity's runOnUiThread,
 * getApplicationContext and startActivity directly.
 */
public class DownloadPDF extends AsyncTask<String, Integer, String>{
	
	Context ctx;
	public DownloadPDF(Context contesto) {
		this.ctx = contesto;
	}

	@Override
	protected String doInBackground(String... sUrl) {
	    try{
		URL url = new URL(sUrl[0]);
		// http and https links both give an HttpURLConnection.
		HttpURLConnection httpscon=(HttpURLConnection)url.openConnection(); 
		
		httpscon.setDoOutput(true); 
		
		httpscon.connect(); 
		// The icup folder on external storage, as CallLoadPdf uses: the external viewer can read
		// it, unlike the app's private directories.
		File myDir = new File(Environment.getExternalStorageDirectory(), "icup");
		myDir.mkdirs();
      
		// Every download writes over the same tmp.pdf in that folder.
		File fileWithinMyDir = new File(myDir, "tmp.pdf");
		FileOutputStream output = new FileOutputStream(fileWithinMyDir);
        InputStream input = new BufferedInputStream(httpscon.getInputStream());
		
	    // Copies in 1024-byte chunks until read returns -1 at end of stream.
	    byte buffer[] = new byte[1024];
	    long total = 0;
	    int count;
	    while ((count = input.read(buffer)) != -1) {
            total += count;
            output.write(buffer, 0, count);
        }
        httpscon.disconnect(); 

        output.flush();

        // closing streams
        output.close();
        input.close();

        try{
			String pdf = myDir.getPath() + "/" + "tmp.pdf";
	    	Intent intentUrl = new Intent(Intent.ACTION_VIEW);
    		intentUrl.setDataAndType(Uri.fromFile(new File(pdf)), "application/pdf");
    		intentUrl.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		// Launched from the background thread through ctx; the intent only names the file, so
    		// the viewer must be able to read external storage.
    		ctx.startActivity(intentUrl);
			
    	}
		catch (ActivityNotFoundException e) {
			// toasts must be shown on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),"Nessun visualizzatore PDF installato", Toast.LENGTH_LONG).show();
				}
			});
    		// If no viewer exists, opens the store listing of a PDF reader; if no store app
    		// handles market links either, only a second toast appears.
    		Uri uri = Uri.parse("market://details?id=com.adobe.reader&hl=it");
    		Intent DownloadViewer = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(DownloadViewer);
			} catch (ActivityNotFoundException e1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ctx, "Google Play non è installato;", Toast.LENGTH_LONG).show();
					}
				});
			}

		}  
        
    }
    catch (MalformedURLException e){ 
    	// Failures are only logged: no toast is shown and no viewer opens.
    	e.printStackTrace(); 
    } 
    catch (IOException e) { 
    	e.printStackTrace(); 
    }
		// Always null, and onPostExecute does nothing beyond the default.
		return null;
	}
	
	@Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    }
}
}
