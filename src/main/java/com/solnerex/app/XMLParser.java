package com.solnerex.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches XML from the server and reads values from it.
 */
public class XMLParser {

	/**
	 * Posts the parameters form-encoded to the url and returns the answer, or null on a failure.
	 */
	public String getXmlFromUrl(String url, List<NameValuePair> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair pair : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
				body.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = c.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();

			InputStream is = c.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses the XML; null if it can't be read.
	 */
	public Document getDomElement(String xml) {
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			return db.parse(is);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Text of the first element named tag below item, at any depth; "" if there is none.
	 */
	public String getValue(Element item, String tag) {
		NodeList n = item.getElementsByTagName(tag);
		return getElementValue(n.item(0));
	}

	/**
	 * Text of the first direct child element of item named tag; "" if there is none.
	 */
	public String getChildValue(Element item, String tag) {
		for (Node child = item.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && tag.equals(child.getNodeName())) {
				return getElementValue(child);
			}
		}
		return "";
	}

	private String getElementValue(Node elem) {
		if (elem == null || elem.getTextContent().length() == 0) {
			return "";
		}
		return elem.getTextContent();
	}
}
