package com.module.callrecorder.task;

import android.os.AsyncTask;

import com.module.callrecorder.util.AppUtils;

import java.io.File;

public class FileRenameTask extends AsyncTask<String, String, Void> {

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Expects three params: phone number, path and filter. A filter whose comma-separated entries
     * include the number deletes the file. Otherwise every "xxx_" in the path becomes the number
     * plus "_"; for example, "xxx_1.mp3" with "0101" gives "0101_1.mp3".
     */
    @Override
    protected Void doInBackground(String... params) {
        String number = params[0];
        String path = params[1];
        String filter = params[2];
        File file = new File(path);

        if(AppUtils.isFiltered(filter, number)){
            file.delete();
        }else{
            if(file.exists()){
                StringBuilder sb = new StringBuilder(number);
                sb.append("_");
                file.renameTo(new File(path.replace("xxx_", sb.toString())));
            }
        }

        return null;
    }

    protected void handleResult(Void result){}

    @Override
    protected void onPostExecute(Void result) {
        handleResult(result);
    }
}
