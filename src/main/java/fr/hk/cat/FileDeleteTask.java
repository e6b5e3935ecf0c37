package fr.hk.cat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute on a background thread, then reports on the main
 * thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No path gives false. A path counts as deleted when delete succeeds or the file is
        // already gone, so a missing file is no failure.
        boolean deleted = paths.length>0;
        for (String path : paths) {
            File f = new File(path);
            deleted &= f.delete() || !f.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback!=null) {
            callback.onDeleted(deleted);
        }
    }
}
