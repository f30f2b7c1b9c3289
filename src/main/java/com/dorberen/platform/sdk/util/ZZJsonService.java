/*
 * Keeps a queue of pending web requests in a private app file, one request per line, stored as
 * path, separator, JSON. save adds its argument at the tail and takes the head, while buffer puts
 * its argument at the head, so the request it is given is the next one save returns. Both methods
 * read the whole file into memory and then rewrite it. The context is static and shared by every
 * instance, so one instance must be constructed before reset or any other call.
 */
package com.dorberen.platform.sdk.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ZZJsonService {
    /**
     * Splits a stored line back into path and JSON in save; String.split reads it as a regex, and
     * it matches only itself because it has no special characters.
     */
    private static final String seperator = "----00000----";
    private static final String JSON_FILE = "DORBEREN_JSON";
    private static Context context = null;

    public ZZJsonService(Context context){
        ZZJsonService.context = context;
    }

    /**
     * Worked example: if the file holds A and B, save(C) leaves B and C in the file and returns A.
     * With a null argument it only dequeues; on an empty file with null it writes an empty file
     * and returns null.
     */
    public ZZWebRequest save(ZZWebRequest request){
        String result = null;
        ArrayList<String> lines = new ArrayList<String>();
        Log.d("ZZJsonService", "Reading previous file to get all previously unsent requests");
        try {
            FileInputStream inputStream = context.openFileInput(JSON_FILE);
            if ( inputStream != null ) {
                InputStreamReader inputreader = new InputStreamReader(inputStream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String tmp = "";
                while ((tmp = buffreader.readLine()) != null)lines.add(tmp);
                buffreader.close();
                inputreader.close();
                inputStream.close();
            }
        } catch (Exception e) {
            Log.d("ZZJsonService", "Error. The file may not exist");
        }
        try {
            Log.d("ZZJsonService", "Have "+lines.size());
            if (request!=null) {

                lines.add(request.getPath()+seperator+request.getJson());
                Log.d("ZZJsonService", "Adding After" + request);
            }

            Log.d("ZZJsonService", "Removing the 1st item");
            // The head is taken after the new request is appended, so a lone request on an empty
            // queue is returned at once and never kept in the file.
            if (lines.size()>0) result = lines.remove(0);

            // Rewrite the file with the remaining requests
            FileOutputStream outputStream = context.openFileOutput(JSON_FILE, Context.MODE_PRIVATE);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
            for (String tline : lines) {
                writer.write(tline);
                writer.newLine();
            }
            writer.close();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result!=null) {
            // Index 0 is the path and index 1 the JSON, matching the order in which the line was
            // written.
            String[] split = result.split(seperator);
            return new ZZWebRequest(split[0], split[1]);
        }
        else return null;
    }

    /**
     * Prepends rather than appends: with B and C queued, buffer(D) leaves D, B, C, so the next
     * save returns D.
     */
    public void buffer(ZZWebRequest request){
        try {
            // Opening the file to append creates it when it does not exist yet, so nothing is lost.
            context.openFileOutput(JSON_FILE, Context.MODE_APPEND).close();
            FileInputStream inputStream = context.openFileInput(JSON_FILE);
            if ( inputStream != null ) {
                InputStreamReader inputreader = new InputStreamReader(inputStream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String tmp = "";
                ArrayList<String> lines = new ArrayList<String>();
                Log.d("ZZJsonService", "About to buffer" + request);

                lines.add(request.getPath()+seperator+request.getJson());
                while ((tmp = buffreader.readLine()) != null)lines.add(tmp);
                Log.d("ZZJsonService", "Have "+lines.size());


                // Every line is already held in memory, so dropping the file before rewriting it
                // loses nothing unless the write below fails.
                context.deleteFile(JSON_FILE);
                FileOutputStream outputStream = context.openFileOutput(JSON_FILE, Context.MODE_PRIVATE);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
                for (String tline : lines) {
                    writer.write(tline);
                    writer.newLine();
                }
                writer.close();
                outputStream.close();

                buffreader.close();
                inputreader.close();
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the queue, using the context set by the most recent constructor call.
     */
    public static void reset() {
        context.deleteFile(JSON_FILE);
    }
}
