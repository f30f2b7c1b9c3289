/*
 * Sends one HTTP request off the UI thread and hands the response text to a callback. The
 * constructors default the method to POST and can turn any object into the JSON body with Gson.
 * doInBackground resolves the URL, adds the app id header, writes the body for POST and reads the
 * reply as text. If the host is unknown or the connection times out, the service's bufferRequest
 * receives the path and body; other errors are only logged. Any null result means no callback.
 */
package com.dorberen.platform.sdk;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.dorberen.platform.sdk.util.ZZWebRequest;
import com.dorberen.platform.sdk.util.DorberenCallback;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class WebAsyncTask extends AsyncTask<Void,Void,String> {
    private String path;
    private String json;
    private String method;
    private Dorberen service;
    private DorberenCallback callback;


    /**
     * Any request built without an explicit method is sent as POST.
     */
    WebAsyncTask(Dorberen service, String path, String json , DorberenCallback callback){
        this(service,path,json,"POST",callback);
    }

    /**
     * Serialises the object before delegating, so a map holding a=1 becomes the body {"a":1}.
     */
    WebAsyncTask(Dorberen service, String path, Object json , DorberenCallback callback){
        this(service,path,new Gson().toJson(json),callback);
    }

    WebAsyncTask(Dorberen service,String path,String json,String method,DorberenCallback callback){
        this.service = service;
        this.path = path;
        this.json = json;
        this.method = method;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;

        try {
            URL url;
            if(this.path.startsWith("http")){
                url = new URL(this.path);
            }
            else{
                url = new URL(Configuration.getAPIBaseURL() + this.path);
            }

            Log.d("WebAsyncTask.doInBackground","Fetching from: " + url.toString() + " :" + this.method);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(this.method);
            Log.d("WebAsyncTask.doInBackground","Adding Authorization");
            connection.setRequestProperty("X-Api-Key", this.service.getAppId());
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // Only the connect phase is bounded here: 30000 ms, or 30 s. A timeout raises
            // SocketTimeoutException, which is buffered below.
            connection.setConnectTimeout(30000);
            if(this.method.equalsIgnoreCase("POST")) {
                // A POST with no body returns before anything is sent, so no callback runs;
                // finally still disconnects.
                if (json == null) {
                    return null;
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The header counts the bytes of the same default-charset encoding that is written
                // below, so length and body agree.
                connection.setRequestProperty("Content-Length", "" + this.json.getBytes().length);
                connection.setRequestProperty("Content-Language", "en-US");
                Log.d("WebAsyncTask.doInBackground", "Sending" + this.json);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(json.getBytes());
                wr.flush();
                wr.close();
            }

            Log.d("WebAsyncTask.doInBackground", "HttpURLConnection: " + connection.toString());
            Log.d("WebAsyncTask.doInBackground","Response code: " +  connection.getResponseCode());
            // HttpURLConnection throws IOException here for error status codes, so those replies
            // end in the logging branch and yield null.
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuffer response = new StringBuffer();
            String line;
            // readLine drops line terminators and each line gets '\r' back, so a reply "a\nb" is
            // returned as "a\rb\r".
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();
            Log.d("WebAsyncTask.doInBackground", "Response: " + response);
            return response.toString();
        }
        catch( IOException ie){
            // Only these two exceptions are treated as being offline, and the request's path and
            // JSON are kept through the service for a later send.
            if(ie instanceof UnknownHostException ||
                ie instanceof SocketTimeoutException
            ) {
                //Not connected yet
                Log.d("WebAsyncTask.doInBackground", "Not connected so saving data for future");
                this.service.bufferRequest(new ZZWebRequest(this.path,this.json));
            }
            else {
                Log.e("WebAsyncTask.doInBackground IOException", ie.toString());
            }
            return null;
        }
        catch(Exception e){
            Log.e("WebAsyncTask.doInBackground Exception",e.toString());
            return null;
        }
        finally {
            // Runs on every exit, including the early return for a missing POST body.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String response){
        Log.e("WebAsyncTask.onPostExecute","Got response" + response);
        // AsyncTask calls this on the main thread; the service and raw response text go to the
        // callback only when both are non-null.
        if(response != null && callback != null){
            callback.callback(this.service,response);
        }
    }
}
