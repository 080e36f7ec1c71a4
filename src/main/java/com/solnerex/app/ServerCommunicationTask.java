package com.solnerex.app;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

public class ServerCommunicationTask extends AsyncTask<String, Integer, Document> {
	
	/** Gets the server's answer on the UI thread; null if the transfer failed. */
	public interface Listener {
		void onResult(Document doc);
	}
	
	public ArrayList<BasicNameValuePair> commParameters;
	public PackageInfo pkgInfo;
	public Listener listener;
	
    public ServerCommunicationTask(BaseActivity activity, PackageInfo pkgInfo, Listener listener) {
		commParameters = new ArrayList<BasicNameValuePair>();
		this.pkgInfo = pkgInfo;
		this.listener = listener;
    }
	
    public void addParameter(BasicNameValuePair bnvp) {
        commParameters.add(bnvp);
    }

	@Override
	protected Document doInBackground(String... params) {
		// params[0] is the requested action
		String requestType = params[0];
		
		ServerCommunication comm;
		
		// params[1] is the username
		// params[2] is the password
		// params[3] is the lesson id
		// params[4] is the exercise id
    	if(params.length >= 5) {
			comm = new ServerCommunication(pkgInfo, params[1], params[2], Integer.parseInt(params[3]), Integer.parseInt(params[4]));
    	}
    	else if(params.length >= 4) {
			comm = new ServerCommunication(pkgInfo, params[1], params[2], Integer.parseInt(params[3]));
    	}
    	else if(params.length >= 3) {
			comm = new ServerCommunication(pkgInfo, params[1], params[2]);
    	}
    	else {
			comm = new ServerCommunication(pkgInfo);
    	}
		
		// add further specific parameters:
        for(int i=0; i<commParameters.size(); i++) {
        	comm.addParameter(commParameters.get(i));
        }
        
        return comm.sendRequest(requestType);
	}
	
    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Document result) {
        listener.onResult(result);
    }

}
