/*
 * Shared base for background services. onCreate wires in the application core, the SystemManager
 * and the current user, then runs User.initUser on that user. Subclasses must call super.onCreate
 * before touching container or systemFacade, since those fields are set only there.
 */
package com.norsato.zhongyun.ui.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.norsato.zhongyun.AppCore;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.user.User;

/**
 * 公共Service
 */
public class BaseService extends Service {

    protected Context appContext;
    protected AppCore container;
    public SystemManager systemFacade;
    protected User currentUser;
    /**
     * Set after the platform's onDestroy; BaseAsyncTask reads it to drop results that arrive once
     * the service is gone.
     */
    private boolean destroyed = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        appContext = this.getApplicationContext();
        container = ((BuyApplication) getApplication()).getCore();
        systemFacade = (SystemManager) container.getComponent(SystemManager.class);
        currentUser = systemFacade.getUser();
        // The result of initUser is not checked, so creation carries on whether or not the user
        // check ran.
        User.initUser(currentUser, container, systemFacade);
    }

    protected final boolean isUserSyncable() {
        // Re-reads the user on each call so a login or logout since onCreate is seen; the chief
        // account never counts as syncable.
        currentUser = systemFacade.getUser();
        return currentUser != null && !currentUser.isChief();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    protected final boolean isDestroyed() {
        return destroyed;
    }

    protected abstract class BaseAsyncTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
        }

        @Override
        @SuppressWarnings({"unchecked"})
        protected void onPostExecute(Object result) {
            // A subclass's doInBackground must return a Boolean or null because of this cast; a
            // cancelled task, a destroyed service or a null result returns at once.
            Boolean success = (Boolean) result;
            if (isCancelled() || isDestroyed() || success == null) {
                return;
            }
            success.booleanValue();
        }
    }
}
