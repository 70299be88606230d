/*
 * Builds Apache HttpClient requests from a method keyword, a URL and a JSONObject of parameters,
 * sends them and returns the response entity. tryOpenUrl dispatches on the keyword to a helper
 * that shapes the request as a query-string GET, a GET streamed to a file, a form POST, a
 * raw-string POST or a multipart upload, and each helper hands its request to execute. execute
 * adds a User-Agent header, gets the client from TaurenHttpClient using the stored Context, and
 * makes up to two attempts when an IOException occurs. A reply other than 200 becomes a
 * RestHttpException that carries the status code and the body text.
 */
package com.zalravia.hutu.Http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TaurenHttpHelper
{
    private final static String TAG = "TaurenHttpHelper";
    /**
     * Number of attempts execute makes: with 2, the first IOException is retried and the second is
     * rethrown as HttpException.
     */
    private static final int TRY_NUM = 2;
	/**
	 * Context handed to TaurenHttpClient.getHttpClient on every attempt.
	 */
	private Context mContex;

	public TaurenHttpHelper(Context contex)
	{
		mContex = contex;
	}

	/**
	 * Recognised keywords are GET, DOWNLOAD, POST, UPLOAD, MULTIPART and POST_STRING; any other
	 * value sends nothing and returns null, and DOWNLOAD also returns null because the body is
	 * written to a file.
	 */
	public HttpEntity tryOpenUrl(String method, String url, JSONObject jsonData)
			throws RestHttpException, HttpException
	{
	    Log.d(TAG, "url="+url);
        Log.d(TAG, ">>>send:"+jsonData);
        
		HttpEntity entity = null;

		if (method.equals("GET"))
		{
			entity = doGet(TaurenHttpUtils.buildURL(url, jsonData));
		}
		else if (method.equals("DOWNLOAD"))
		{
			// The download path travels inside jsonData but must not appear in the query string,
			// so it is removed before buildURL and put back afterwards, and the caller's object
			// still holds it after the call.
			String dataPath = JsonUtils.getFromJSON(jsonData, "DownloadPath").toString();
			jsonData.remove("DownloadPath");
			String downloadURL = TaurenHttpUtils.buildURL(url, jsonData);
			JsonUtils.putToJson(jsonData, "DownloadPath", dataPath);
			doGetToFile(downloadURL, dataPath);
		}
		else if (method.equals("POST"))
		{
			entity = doPost(url, jsonData);
		}
		else if (method.equals("UPLOAD"))
		{
			// Same remove, build, restore pattern as DOWNLOAD, applied to both the local file path
			// and the multipart field name; the remaining keys become query parameters, and no
			// form fields go in the body because params is passed as null.
			String dataPath = JsonUtils.getFromJSON(jsonData, "dataPath").toString();
			String dataKey = JsonUtils.getFromJSON(jsonData, "dataKey").toString();
			jsonData.remove("dataPath");
			jsonData.remove("dataKey");
			String uploadURL = TaurenHttpUtils.buildURL(url, jsonData);
			JsonUtils.putToJson(jsonData, "dataPath", dataPath);
			JsonUtils.putToJson(jsonData, "dataKey", dataKey);
			entity = doUploadFile(uploadURL, dataPath, dataKey, null);
		}
		else if (method.equals("MULTIPART"))
			entity = doPostMultipart(url, jsonData, null, "");
		else if (method.equals("POST_STRING"))
			entity = doPostString(url, jsonData.toString());
		return entity;
	}

	private HttpEntity doGet(String url) throws RestHttpException, HttpException
	{
		Log.i("doGet", "url=" + url);
		HttpGet request = new HttpGet(url);
		return execute(request);
	}

	private void doGetToFile(String url, String outPath) throws RestHttpException, HttpException
	{
		Log.i("doGetToFile", "url=" + url + " outPath=" + outPath);
		HttpGet request = new HttpGet(url);
		try
		{
			HttpEntity entity = execute(request);
			// A missing file is created together with its parent directories; an existing file is
			// overwritten from the start because FileOutputStream opens without append.
			File outFile = new File(outPath);
			if (!outFile.exists())
			{
				outFile.getParentFile().mkdirs();
				outFile.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(outFile);
			try
			{
				entity.writeTo(fos);
			}
			finally
			{
				// Closing in finally releases the file even when writeTo fails partway; that
				// IOException is then rethrown as HttpException.
				fos.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new HttpException("IOException " + e.toString());
		}
	}

	private HttpEntity doPost(String url, JSONObject params) throws RestHttpException, HttpException
	{
		Log.i("doPost", "url=" + url);
		HttpPost request = new HttpPost(url);
		// parameters
		if (params != null)
		{
			// Each JSON value is flattened with toString, so a nested object or array is sent as
			// its JSON text in a single form field.
			List<NameValuePair> parameters = makeJsonToNameValuePair(params);
			HttpEntity entity = null;
			try
			{
				entity = new UrlEncodedFormEntity(parameters, "utf8");
			}
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
			// Copies the form entity's url-encoded Content-Type header onto the request itself.
			request.addHeader(entity.getContentType());
			request.setEntity(entity);
		}

		return execute(request);
	}
	
    private HttpEntity doPostString(String url, String params) throws RestHttpException, HttpException
    {
        HttpPost request = new HttpPost(url);
        // parameters
        StringEntity entity = null;
        try
        {
            // The string is sent verbatim as the body, encoded as UTF-8.
            entity = new StringEntity(params, "utf-8");
        }
        catch (java.nio.charset.UnsupportedCharsetException e)
        {
            e.printStackTrace();
        }
        // Only requests to the update URL get the JSON content type and the extra version and
        // device-model headers; other URLs get none of these headers.
        if (url.equals(TaurenSettings.UPDATE_URL))
        {
            request.addHeader("Content-Type", "application/json");
            request.addHeader("TVersion", "9");
            request.addHeader("Phone-Model", android.os.Build.MODEL);
        }
        request.setEntity(entity);
        return execute(request);
    }
    

	/**
	 * imageData may be a file path String, sent as a JPEG file part, or a Bitmap, compressed in
	 * memory to JPEG at quality 100 and named image.jpg; any other value, including the null that
	 * tryOpenUrl passes, adds only the parameter fields.
	 */
	private HttpEntity doPostMultipart(String url, JSONObject params, Object imageData, String key)
			throws RestHttpException, HttpException
	{
		Log.i("doPostMultipart", "url=" + url);
		HttpPost request = new HttpPost(url);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		// add parameter
		List<NameValuePair> parameters = makeJsonToNameValuePair(params);
		for (NameValuePair kv : parameters)
			multipartAddKV(reqEntity, kv.getName(), kv.getValue());
		// check imageData type
		if (String.class.isInstance(imageData))
		{
			FileBody bin = new FileBody(new File((String) imageData), "image/jpeg");
			reqEntity.addPart(key, bin);
		}
		else if (Bitmap.class.isInstance(imageData))
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Bitmap image = (Bitmap) imageData;
			image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();
			reqEntity.addPart(key, new ByteArrayBody(data, "image.jpg"));

		}
		request.setEntity(reqEntity);
		return execute(request);
	}

	/**
	 * Multipart POST of one file under the field key, plus optional text fields from params; a
	 * null filePath sends only the fields, and a null params sends only the file.
	 */
	public HttpEntity doUploadFile(String url, String filePath, String key, JSONObject params)
			throws RestHttpException, HttpException
	{
		Log.i("doUploadFile", "url=" + url);
		HttpPost request = new HttpPost(url);
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		// add parameter
		if (params != null)
		{
			List<NameValuePair> parameters = makeJsonToNameValuePair(params);
			for (NameValuePair kv : parameters)
				multipartAddKV(reqEntity, kv.getName(), kv.getValue());
		}
		// add file
		if (filePath != null)
		{
			FileBody bin = new FileBody(new File(filePath));
			reqEntity.addPart(key, bin);
		}

		request.setEntity(reqEntity);
		return execute(request);

	}

	/**
	 * Every attempt reuses the same request object. A 200 returns the entity unread, for the
	 * caller to consume; any other status reads the body into a string and throws
	 * RestHttpException, which is not retried because only IOException is caught.
	 */
	private HttpEntity execute(HttpRequestBase request) throws RestHttpException, HttpException
	{
		final String UA = "TaurenHttpHelper";
		// Added once per call, before the loop, so retries do not add the header again.
		request.addHeader("User-Agent", UA);

        for (int j = 0; j < TRY_NUM; j++)
        {  
            try
            {
    			HttpResponse resp = TaurenHttpClient.getHttpClient(mContex).execute(request);
    			StatusLine status = resp.getStatusLine();
    			int statusCode = status.getStatusCode();
    			
    			Log.i(TAG, "response=" + resp);
    			Log.i(TAG, "statusCode=" + statusCode);
    			Log.i(TAG, "toString=" + status.toString());
    			
    			// Logs every response header at info level.
    			Header[] headers = resp.getAllHeaders();
    			for(int i=0; i<headers.length; i++)
    			    Log.i(TAG, "header: name="+headers[i].getName() + " value="+ headers[i].getValue());
    			HttpEntity entity = resp.getEntity();
    			Log.i(TAG, "entity=" + entity);
    
    			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
    			    return entity;

			    String response = EntityUtils.toString(entity);
			    Log.e(TAG, "http errorcode: " + resp.getStatusLine().getStatusCode() + " response: " + response);
			    throw new RestHttpException(resp.getStatusLine().getStatusCode(), response);
			    
            }
            catch (IOException e)
            {
                // Any attempt before the last moves on to the next one; the last IOException is
                // printed and rethrown as HttpException.
                if (j < TRY_NUM - 1)
                {                    
                    continue;                    
                }
                e.printStackTrace();
                throw new HttpException("IOException " + e.toString());                
            }
                   
        }
        return null;
    }

	private static void multipartAddKV(MultipartEntity reqEntity, String key, String value)
	{
		StringBody body = null;
		try
		{
			// Each value becomes a UTF-8 text part, so non-ASCII field values keep their
			// characters.
			body = new StringBody(value, Charset.forName("utf-8"));
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		reqEntity.addPart(key, body);
	}

	private static List<NameValuePair> makeJsonToNameValuePair(JSONObject json)
	{
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// Keys are visited in the JSONObject's own iteration order; a key whose get fails is
		// skipped after its stack trace is printed, so the list can be shorter than the object.
		for (Iterator<?> it = json.keys(); it.hasNext();)
		{
			try
			{
				String key = it.next().toString();
				String value = json.get(key).toString();
				list.add(new BasicNameValuePair(key, value));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Thrown by execute for any status other than 200; the message joins the two fields with a
	 * colon, for example status 404 with body Not Found gives "404:Not Found".
	 */
	public static class RestHttpException extends Exception
	{
		private static final long serialVersionUID = 1L;
		public int statusCode;
		public String responseBody;

		public RestHttpException(int statusCode, String responseBody)
		{
			super(statusCode + ":" + responseBody);
			this.statusCode = statusCode;
			this.responseBody = responseBody;
		}
	}

	/**
	 * Checked exception that carries only a detail message.
	 */
	public static class BadRequestException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public BadRequestException(String detailMessage)
		{
			super(detailMessage);
		}
	}
}
