// Stand-in for the Facebook SDK's GraphRequestAsyncTask (not the SDK): runs a request in the
// background and gives its response to the request's callback on the UI thread.
package com.facebook;

import android.os.AsyncTask;

public class GraphRequestAsyncTask extends AsyncTask<Void, Void, GraphResponse> {
	private final GraphRequest request;

	public GraphRequestAsyncTask(GraphRequest request) {
		this.request = request;
	}

	@Override
	protected GraphResponse doInBackground(Void... params) {
		return request.executeAndWait();
	}

	@Override
	protected void onPostExecute(GraphResponse response) {
		if (request.getCallback() != null)
			request.getCallback().onCompleted(response);
	}
}
