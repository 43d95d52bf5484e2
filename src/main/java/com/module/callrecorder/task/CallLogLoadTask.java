/*
 * Builds the list of call recordings off the main thread by scanning the recording folder and
 * matching each file to its CallDatabase record by full path. Records are created for files not
 * yet known, and old unlocked recordings are pruned according to the auto-delete preference.
 * doInBackground does the file and database work, and onPostExecute hands the resulting list to
 * the ListCallback on the main thread.
 */
package com.module.callrecorder.task;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.module.callrecorder.callback.ListCallback;
import com.module.callrecorder.config.AppConstants;
import com.module.callrecorder.config.Preferences;
import com.module.callrecorder.data.CallLogData;
import com.module.callrecorder.database.CallDatabase;
import com.module.callrecorder.util.AppContext;
import com.module.callrecorder.util.AppUtils;
import com.module.callrecorder.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CallLogLoadTask extends AsyncTask<Void, String, ArrayList<CallLogData>> {

    private ListCallback listener = null;

    public CallLogLoadTask(ListCallback callback){
        listener = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ArrayList<CallLogData> doInBackground(Void... params) {
        ArrayList<CallLogData> listItems = new ArrayList<>();

        ArrayList<String> deletedList = new ArrayList<>();
        long currentTime = System.currentTimeMillis();

        // File.list returns null when the folder is missing or cannot be read; the caller then
        // gets an empty list rather than null.
        String[] fileList = new File(AppConstants.recordingDir).list();
        if(null == fileList){
            AppUtils.logDebug("[doInBackground] DIR LIST IS NULL");
            return listItems;
        }

        for(String fileName : fileList){
            String tempPath = AppConstants.recordingDir + "/" + fileName;

            // A record found by path is reused as it is, and only its stored start time feeds the
            // age check below.
            CallLogData data = CallDatabase.getInstance().findCall(tempPath);

            boolean isInserted = false;
            long startTime = 0;

            if(data == null){
                // Name fields split on "_": [0] phone number, [1] call type, [2] start time in
                // milliseconds. Names with fewer than four parts are skipped and not stored.
                String[] splitedNames = fileName.split("_");
                if(splitedNames.length < 4){
                    continue;
                }

                long fileSize = new File(tempPath).length();
                // Empty or vanished files are skipped and never stored.
                if(fileSize <= 0){
                    continue;
                }

                isInserted = true;

                data = new CallLogData();
                data.setCallType(splitedNames[1]);
                data.setPhoneNumber(splitedNames[0]);
                data.setFilePath(tempPath);
                data.setFileSize(fileSize);
                data.setLock(0);
                data.setMemo("");

                // A duration that cannot be read is logged and left unset; the record is still
                // kept.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(tempPath);
                    data.setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                }catch(Exception e){
                    AppUtils.logError("[onResult] Exception = "+e);
                }
                try {
                    mmr.release();
                }catch(IOException e){
                    AppUtils.logError("[onResult] IOException = "+e);
                }

                try {
                    // A start time that is not a number drops the file from both the list and the
                    // database, though the file stays on disk.
                    startTime = Long.parseLong(splitedNames[2]);
                    data.setStartTime(startTime);
                }catch(NumberFormatException ne){
                    AppUtils.logError("[loadCallRecordingsFromDir] NumberFormatException = "+ne);
                    continue;
                }catch(Exception e){
                    AppUtils.logError("[loadCallRecordingsFromDir] Exception = "+e);
                    continue;
                }
            }else{
                startTime = data.getStartTime();
            }

            // Only unlocked entries (lock 0) are auto-deleted; files added above are always unlocked.
            if(data.getLock() == 0){
                int autoDelete = Preferences.getAudioAutoDelete(AppContext.getContext());
                if(autoDelete != 0) {
                    int addDay = 0;
                    if(autoDelete == 1){
                        addDay = 3;
                    }else if(autoDelete == 2){
                        addDay = 7;
                    }else if(autoDelete == 3){
                        addDay = 14;
                    }else if(autoDelete == 4){
                        addDay = 30;
                    }
                    // Worked example: setting 2 gives 7 days, so the cutoff is now minus 7 ×
                    // 86,400,000 = 604,800,000 ms, and a recording that started before that is
                    // deleted.
                    long saveTime = currentTime - (DateUtils.DAY_IN_MILLIS * addDay);
                    if(saveTime > startTime){
                        // The file leaves the list even when delete fails; the database row is
                        // removed, by start time, only when the file is actually gone.
                        if(new File(tempPath).delete()) {
                            deletedList.add(tempPath);
                            CallDatabase.getInstance().deleteCallLog(startTime);
                        }
                        continue;
                    }
                }
            }

            // New records are inserted only after passing the age check, so a file deleted above
            // never reaches the database.
            if(isInserted) CallDatabase.getInstance().addCall(data);
            listItems.add(data);
        }

        // Deleted paths are passed to FileUtils once, after the loop, as a single array.
        if(deletedList.size() > 0) FileUtils.deleteFilesByPath(AppContext.getContext(), deletedList.toArray(new String[deletedList.size()]));

        return listItems;
    }

    /**
     * Progress hook for subclasses; nothing here calls publishProgress, so it runs only if a
     * subclass does.
     */
    protected void handleProgress(String... params) {}

    @Override
    protected void onProgressUpdate(String[] params) {
        handleProgress(params);
    }

    protected void notifyLoaded(ArrayList<CallLogData> result){
        // Runs on the main thread through onPostExecute; a null callback simply drops the result.
        if(listener != null) listener.onListLoaded(result);
    }

    @Override
    protected void onPostExecute(ArrayList<CallLogData> result) {
        notifyLoaded(result);
    }
}
