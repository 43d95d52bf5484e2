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
     * Expects three params: file type, path and name. A name whose comma-separated entries include
     * the type deletes the file. Otherwise every "xxx_" in the path becomes the type plus "_"; for
     * example, "xxx_1.mp3" with "in" gives "in_1.mp3".
     */
    @Override
    protected Void doInBackground(String... params) {
        String fileType = params[0];
        String path = params[1];
        String name = params[2];
        File file = new File(path);

        if(AppUtils.isFiltered(name, fileType)){
            file.delete();
        }else{
            if(file.exists()){
                StringBuilder sb = new StringBuilder(fileType);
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
