/*
 * Ordered list of name/value pairs that ConnectionManager turns into either a query string or a
 * UTF-8 form body. Pairs keep insertion order, and duplicate names stay as separate entries.
 */
package com.obnonor.android.connection;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class Params {
	/**
	 * This field is package-visible and getParamList returns it live, so changes made through that
	 * list change this object.
	 */
	List<NameValuePair> paramList;

	public Params() {
		paramList = new ArrayList<NameValuePair>();
	}

	public Params(int size) {
		paramList = new ArrayList<NameValuePair>(size);
	}

	/**
	 * Copies the pair references into a new list, so later adds to either Params do not affect the
	 * other.
	 */
	public Params(Params source) {
		paramList = new ArrayList<NameValuePair>(source.size());
		paramList.addAll(source.getParamList());
	}

	public Params(Collection<? extends NameValuePair> params) {
		paramList = new ArrayList<NameValuePair>(params.size());
		paramList.addAll(params);
	}

	public int size() {
		return paramList.size();
	}

	public NameValuePair get(int location) {
		return paramList.get(location);
	}

	public void add(String name, String value) {
		paramList.add(new BasicNameValuePair(name, value));
	}

	public void add(Collection<? extends NameValuePair> params) {
		paramList.addAll(params);
	}

	public void add(Params params) {
		paramList.addAll(params.getParamList());
	}

	public List<NameValuePair> getParamList() {
		return paramList;
	}

	/**
	 * Form-encodes every pair as UTF-8 for a POST body; the declared exception comes from the
	 * charset name.
	 */
	public UrlEncodedFormEntity getHttpPostParams()
			throws UnsupportedEncodingException {
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramList,
				"UTF-8");
		return entity;
	}

	/**
	 * Builds "?name=value&..." with each value passed through fixURL and names left as they are.
	 * Example: (q, "a b"), (n, "1") gives "?q=a%20b&n=1". Empty params give an empty string, and a
	 * null value makes fixURL throw NullPointerException.
	 */
	public String getHttpGetParams() {
		StringBuffer queryStringBuffer = new StringBuffer();
		int numOfParams = this.size();
		if (numOfParams > 0) {
			queryStringBuffer.append("?");
			for (int i = 0; i < numOfParams; i++) {
				queryStringBuffer.append(this.get(i).getName());
				queryStringBuffer.append("=");
				queryStringBuffer.append(URLGenerator.fixURL(this.get(i).getValue()));
				if (i < numOfParams - 1) {
					queryStringBuffer.append("&");
				}
			}
		}
		return queryStringBuffer.toString();
	}
}
