/*
 * Sends one POST request to the server and parses its XML answer into a DOM Document. Each
 * constructor builds a client identity string from the package info, stores the credentials and
 * the optional lesson and exercise ids, derives a SHA-256 hex hash over them and fills the default
 * parameter list. addParameter can append further parameters before a send method is called.
 * sendRequest joins the action onto a base address read from a system property with a built-in
 * default, fetches through XMLParser and keeps the raw text, the parser and the Document in fields
 * for the getters.
 */
package com.solnerex.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ServerCommunication {
	XMLParser parser;
	private String xml;
	private Document domElement;
	/**
	 * Each constructor extends this to "android;vc:<versionCode>;vn:<versionName>;inst:<first
	 * install time in ms>", e.g. versionCode 12 and versionName "1.2" give
	 * "android;vc:12;vn:1.2;inst:" followed by the time.
	 */
	private String client = "android";
	private String username = "";
	private String password = "";
	/**
	 * 0 means unset: addDefaultParameters then leaves out "l" or "e", while makeHash still
	 * includes the digit "0".
	 */
	private int lessonId = 0;
	private int exerciseId = 0;
	private String hash = "";

	private List<NameValuePair> postParameters;

	public ServerCommunication(PackageInfo pkgInfo) {
		client += ";vc:" + pkgInfo.versionCode;
		client += ";vn:" + pkgInfo.versionName;
		client += ";inst:" + Long.toString(pkgInfo.firstInstallTime);

		// Hash over the client string only, with empty credentials and both ids 0.
		hash = makeHash(client, "", "", 0, 0);
		
		postParameters = new ArrayList<NameValuePair>();

		addDefaultParameters();
	}

	public ServerCommunication(PackageInfo pkgInfo, String username,
			String password) {
		client += ";vc:" + pkgInfo.versionCode;
		client += ";vn:" + pkgInfo.versionName;
		client += ";inst:" + Long.toString(pkgInfo.firstInstallTime);

		this.username = username;
		this.password = password;

		hash = makeHash(client, username, password, 0, 0);
		
		postParameters = new ArrayList<NameValuePair>();

		addDefaultParameters();
	}

	public ServerCommunication(PackageInfo pkgInfo, String username,
			String password, int lessonId) {
		client += ";vc:" + pkgInfo.versionCode;
		client += ";vn:" + pkgInfo.versionName;
		client += ";inst:" + Long.toString(pkgInfo.firstInstallTime);

		this.username = username;
		this.password = password;
		this.lessonId = lessonId;

		hash = makeHash(client, username, password, lessonId, 0);
		
		postParameters = new ArrayList<NameValuePair>();

		addDefaultParameters();
	}

	public ServerCommunication(PackageInfo pkgInfo, String username,
			String password, int lessonId, int exerciseId) {
		client += ";vc:" + pkgInfo.versionCode;
		client += ";vn:" + pkgInfo.versionName;
		client += ";inst:" + Long.toString(pkgInfo.firstInstallTime);

		this.username = username;
		this.password = password;
		this.lessonId = lessonId;
		this.exerciseId = exerciseId;

		hash = makeHash(client, username, password, lessonId, exerciseId);
		
		postParameters = new ArrayList<NameValuePair>();

		addDefaultParameters();
	}
	
	
    public String makeHash(String client, String username, String password, int lessonId, int exerciseId) {

   		// The input joins "1", client, username, password, both ids in decimal and "1f" with no
   		// separators, e.g. lessonId 3 and exerciseId 0 contribute "30".
   		String hashpassword = "1" + client + username + password + Integer.toString(lessonId) + Integer.toString(exerciseId) + "1f";
    	
    	String hash = "";
    	
        try{
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, so any non-ASCII text is hashed in that
            // encoding.
            md.update(hashpassword.getBytes());

            byte byteData[] = md.digest();

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
             sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }

            //convert the byte to hex format method 2
            StringBuffer hexString = new StringBuffer();
            // Each byte is masked to 0..255 and written as two lowercase hex digits, e.g. byte -1
            // gives "ff" and byte 10 gives "0a", so the 32-byte digest yields 64 characters.
            for (int i=0;i<byteData.length;i++) {
               String hex=Integer.toHexString(0xff & byteData[i]);
               if(hex.length()==1) hexString.append('0');
               hexString.append(hex);
            }
            hash = hexString.toString();

        }catch(NoSuchAlgorithmException e1){
           // When the algorithm is missing, the stack trace is printed and the hash stays the
           // empty string.
           e1.printStackTrace();
        }    
        return hash;
    }
	
	public XMLParser getParser() {
		return parser;
	}

	public String getXml() {
		return xml;
	}

	public Document getDomElement() {
		return domElement;
	}

	/**
	 * Adds v, t, c, u and p, then l and e only when above 0, then h; parameters passed to
	 * addParameter come after these.
	 */
	public void addDefaultParameters() {
		postParameters.add(new BasicNameValuePair("v", "1"));
		postParameters.add(new BasicNameValuePair("t", "f"));

		postParameters.add(new BasicNameValuePair("c", this.client));
		postParameters.add(new BasicNameValuePair("u", this.username));
		postParameters.add(new BasicNameValuePair("p", this.password));
		if (this.lessonId > 0) {
			postParameters.add(new BasicNameValuePair("l", Integer
					.toString(this.lessonId)));
		}
		if (this.exerciseId > 0) {
			postParameters.add(new BasicNameValuePair("e", Integer
					.toString(this.exerciseId)));
		}
		postParameters.add(new BasicNameValuePair("h", this.hash));
	}

	public void addParameter(BasicNameValuePair bnvp) {
		postParameters.add(bnvp);
	}

	public Document sendRequest(String action) {
		// Making HTTP request
		parser = new XMLParser();
		// The request carries postParameters as built so far, so each addParameter call must come
		// before this.
		xml = parser.getXmlFromUrl(
				System.getProperty("solnerex.server", "https://server.example/client/") + action,
				postParameters);

		domElement = parser.getDomElement(xml);

		return domElement;
	}

	public Document sendRequest2(String action, final Context context) {
		// Making HTTP request
		parser = new XMLParser();
		xml = parser.getXmlFromUrl(
				System.getProperty("solnerex.server", "https://server.example/client/") + action,
				postParameters);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try {
			// parser settings must be made before the builder is created
			dbf.setCoalescing(true);
			// Entity references are left unexpanded, and adjacent text and CDATA are merged into a
			// single node.
			dbf.setExpandEntityReferences(false);

			DocumentBuilder db = dbf.newDocumentBuilder();

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));

			domElement = db.parse(is);

		} catch (Exception e) {
			// On a parse error the message is shown, and the previously held domElement, null if
			// none, is returned.
			Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
		}

		return domElement;
	}

}
