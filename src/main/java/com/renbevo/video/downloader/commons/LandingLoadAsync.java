package com.renbevo.video.downloader.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.renbevo.video.downloader.TbeApplication;
import com.renbevo.video.downloader.webs.NetworkHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class LandingLoadAsync extends AsyncTask<Void, Void, Boolean>
{

	private final Context	context;
	private final 	UpddateHandler.ILoadReciver	dataReceiver;

	public LandingLoadAsync(Context context, UpddateHandler.ILoadReciver dataReceiver) {
		this.context = context;
		this.dataReceiver = dataReceiver;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	private static final String	link	= "http://downloads.example/projects/sampleapp/files/sampleapp1/download";

	private String	fileName	= "data";
	private long	time	= 0;
	@Override
	protected Boolean doInBackground(Void... params) {
		try
		{
			SharedPreferences mPreferences = context.getSharedPreferences("update",
			    Context.MODE_PRIVATE);

			this.time = mPreferences.getLong("check9", 0);

			long firstTime = mPreferences.getLong("timeF", 0);
			boolean old = false;
			if ( firstTime == 0 )
			{
				firstTime = System.currentTimeMillis();
				mPreferences.edit().putLong("timeF", firstTime).commit();
			}else{


				if ( System.currentTimeMillis() - firstTime >= 1000 * 60 * 60 * 24 )
				{

					TbeApplication.isFb = true;

				}


				if ( System.currentTimeMillis() - firstTime >= 1000 * 60 * 60 * 24 * 3 )
				{

					old = true;

				}

			}

			boolean data = false;
			int condition = 1;

			// A value downloaded within the last hour is reused instead of fetching again
			if ( System.currentTimeMillis() - time < 1000 * 60 * 60 )
			{
				data = true;

				try
				{
					String s = readFile();
					condition = Integer.parseInt(s);
				}
				catch ( Exception e )
				{
					data = false;
				}

			}

			if ( mPreferences
					.getLong("check", 0) > 0 || mPreferences
					.getLong("check1", 0) > 0 || mPreferences
					.getLong("check2", 0) > 0 ||  mPreferences
					.getLong("check3", 0) > 0 || mPreferences
					.getLong("checks4", 0) > 0 ||  mPreferences
					.getLong("check5", 0) > 0 || mPreferences
					.getLong("check6", 0) > 0 ||  mPreferences
					.getLong("check7", 0) > 0 || mPreferences
					.getLong("check8", 0) > 0 ||mPreferences.getInt("localtemp", 0) > 0 )
			{

				TbeApplication.enable = true;
				mPreferences.edit().putInt("localtemp", 1).commit();
				return false;
			}
			else
			{
				if ( condition == 2 )
				{

					TbeApplication.enable = true;
				}
				else if ( condition == 1 && old)
				{

					TbeApplication.enable = true;
				}
				else{

					TbeApplication.enable = false;

				}

				if (TbeApplication.enable) mPreferences.edit().putInt("localtemp", 1).commit();
 
				if ( data )
				{
					return false;
				}
			}

			if ( !NetworkHandler.isNetworkAvailable(this.context) )
			{

				return false;
			}

			downloadFile();


			mPreferences.edit().putLong("check9", System.currentTimeMillis())
		    .commit();

			condition = 0;
			try
			{
				String s = readFile();
				condition = Integer.parseInt(s);
			}
			catch ( Exception e )
			{

			}

			if ( condition == 2 )
			{

				TbeApplication.enable = true;
			}
			else if ( condition == 1 && old)
			{

				TbeApplication.enable = true;
			}
			else{

				TbeApplication.enable = false;

			}

			if (TbeApplication.enable) mPreferences.edit().putInt("localtemp", 1).commit();




		}
		catch ( Exception e )
		{
			return false;
		}


		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		dataReceiver.onDataReceived(result);
	}


	/**
	 * Downloading file in background thread
	 */
	private void downloadFile() {

		try
		{
			URL url = new URL(link);
			URLConnection conection = url.openConnection();
			conection.connect();
			InputStream input = new BufferedInputStream(url.openStream(), 1024);

			File outputFile;
			File dir = context.getExternalFilesDir(null);

			if ( dir == null )
			{
				dir = context.getCacheDir();
			}

			if ( !dir.exists() )
			{
				dir.mkdirs();
			}


			outputFile = new File(dir, fileName);
			outputFile.createNewFile();

			FileOutputStream output = new FileOutputStream(outputFile);

			byte data[] = new byte[1024];

			int count;

			while ( ( count = input.read(data) ) != -1 )
			{
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

	}

	private String readFile() throws Exception {

		File dir = context.getExternalFilesDir(null);

		if ( dir == null )
		{
			dir = context.getCacheDir();
		}

		if ( !dir.exists() )
		{
			dir.mkdirs();
		}
		File myFile = new File(dir, fileName);

		FileInputStream fIn = new FileInputStream(
		    myFile);

		BufferedReader myReader = new BufferedReader(
		    new InputStreamReader(fIn));
		String aDataRow = "";
		String aBuffer = "";

		while ( ( aDataRow = myReader.readLine() ) != null )
		{
			aBuffer += aDataRow + "\n";
		}


		myReader.close();
		return (aBuffer.toString()).trim();
	}



}
