package com.galnoren.tdb.task;

/**
 * Base of the app's background tasks: string arguments in, a result string out ("success",
 * "error" or the server's message).
 */
public abstract class AsyncTask extends android.os.AsyncTask<String, Integer, String> {

	@Override
	public abstract String doInBackground(String... params);
}
