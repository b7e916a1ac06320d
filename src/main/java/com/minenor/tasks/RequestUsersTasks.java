/*
 * Fetches the next page of users of one kind in the background and appends to the caller's list
 * only the entries it does not already hold. The newly added entries are then handed to a callback
 * on the main thread. The caller's list is changed from the worker thread, so it should not be
 * read or changed elsewhere until onFinish runs.
 */
package com.minenor.tasks;

import android.os.AsyncTask;

import com.minenor.managers.UserManager;
import com.minenor.repository.UserRepository;

import java.util.ArrayList;
import java.util.List;

public class RequestUsersTasks extends AsyncTask<Void, Void, Void> {
    private List actualList;
    private List itemsAdded;
    private UserRepository.KIND kind;
    private onFinishTask finishCallBack;


    @Override
    protected Void doInBackground(Void... voids) {

        List list =UserManager.getInstance().nextPageOfUserKind(kind);
        for (Object o : list) {
            // contains relies on the returned objects' equals, and checks only actualList, not
            // itemsAdded, so a repeat inside one page is added twice. Example: actualList [A,B]
            // and page [B,C] give itemsAdded [C] and actualList [A,B,C].
            if (!actualList.contains(o)) {
                itemsAdded.add(o);
            }
        }
        // Appended after the loop, so the contains checks compare only against the list as it
        // stood before this page.
        actualList.addAll(itemsAdded);
        return null;

    }


    public RequestUsersTasks(List users, UserRepository.KIND kind, onFinishTask finishCallBack) {
        this.actualList = users;
        this.itemsAdded = new ArrayList();
        this.kind = kind;
        this.finishCallBack = finishCallBack;
    }

    @Override
    protected void onPostExecute(Void avoid) {
        super.onPostExecute(avoid);
        if (finishCallBack != null) finishCallBack.onFinish(itemsAdded);
    }

    public interface onFinishTask {
        void onFinish(List items);
    }
}
