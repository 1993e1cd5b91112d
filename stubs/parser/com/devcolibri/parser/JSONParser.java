/*
 * Replacement for the outside JSONParser that MainActivity uses and no registry serves: sends a
 * real HTTP request with the params URL-encoded into the query string and parses the answer as a
 * JSONObject; null on any network or JSON failure.
 */
package com.devcolibri.parser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		StringBuilder query = new StringBuilder();
		try {
			for (NameValuePair param : params) {
				query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(param.getName(), "UTF-8"))
						.append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
			connection.setRequestMethod(method);
			try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
				return new JSONObject(in.useDelimiter("\\A").hasNext() ? in.next() : "");
			}
		} catch (IOException | JSONException e) {
			return null;
		}
	}
}
