/*
 * Connects the ISocialNetwork interface to the Facebook SDK for three actions: logging in
 * (connect), posting to the user's feed (share) and checking whether the user likes a page
 * (checkLike). Each result is sent as a HashMap to a callback stored in a static field by
 * createImpl, together with the caller's "opaq" token. Pending work is kept in shared static
 * state: mIsConnect marks a connect in progress and a non-null mShareMsg marks a share in
 * progress. mStatusCallback.postEvent resolves both once the SDK reports a login outcome.
 * createImpl must run first, and onStart must run before onActivityResult can pass login results
 * on. The token, user id and email from a successful connect are saved in SharedPreferences.
 */
package com.dalbelio.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dalbelio.socialnetwork.ISocialNetwork;
import com.dalbelio.socialnetwork.ISocialNetworkCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl implements ISocialNetwork
{
    /**
     * Saved values are read under this preferences name. Changing it makes any previously stored
     * token, id and email invisible.
     */
    private static final String PREFERENCES_NAME = "facebookImpl_0.2";

    public static final String FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
    public static final String FACEBOOK_USER_ID = "facebookUserId";
    public static final String FACEBOOK_USER_MAIL = "facebookMailId";

    /**
     * Holds the permissions this process has already asked for. It is static, so all instances
     * share it. share checks it so it asks for publish_actions only once, and disconnect empties
     * it.
     */
    public static HashSet<String> bagPermission = new HashSet<String>();
    
    private final String Permission_porfile = "public_profile";
    private final String Permission_actions = "publish_actions";
    private final String Permission_mail = "email";

    private Activity mParentActivity = null;
    
    /**
     * This is the caller's token that is echoed back as "opaq" in connect and share results.
     * checkLike uses the separate mOpaqueLike, so a like check does not overwrite it.
     */
    private static long mOpaque;
    private static long mOpaqueLike;
    
    /**
     * Holds the raw JSON share message. A non-null value means a share is waiting for login to
     * finish.
     */
    private static String mShareMsg = null;
    
    /**
     * Set by connect and cleared by connectCallback, so each connect reports its result at most
     * once.
     */
    private static boolean mIsConnect = false;

    private static final String TAG = "FacebookImpl";
    static void Log(String info)
    {
        // Writes every message at error level under the FacebookImpl tag.
        android.util.Log.e(TAG, info);
    }

    private CallbackManager callbackManager;
    
    public static ISocialNetworkCallback connectFacebookCallback = null;
    public static ISocialNetworkCallback checkLikeFacebookCallback = null;
    public static ISocialNetworkCallback shareFacebookCallback = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Sends login activity results to the SDK, which passes them to mStatusCallback. Any
    	// exception is caught, including the case where onStart has not yet created
    	// callbackManager.
    	try{
             callbackManager.onActivityResult(requestCode, resultCode, data);
    	}catch(Exception e){
            e.printStackTrace();
    	}
    }
    
    @Override
    public void onResume(String facebookAppId)
    {
        // With a null app id, no activation event is logged.
        if (facebookAppId != null)
            AppEventsLogger.activateApp(mParentActivity, facebookAppId);
    }

    @Override
    public void onStart()
    {
        // A new CallbackManager is created on each start and mStatusCallback is registered with
        // it. onActivityResult needs this to have happened first.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, mStatusCallback);
    }

    @Override
    public void onStop()
    {
    	AppEventsLogger.deactivateApp(mParentActivity);
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }

	@Override
	public void createImpl(HashMap<String, Object> args)
	{
		// Every later call uses mParentActivity for UI-thread posts, preferences and login
		// screens, so this must run before any of them.
		mParentActivity = (Activity)args.get("mActivity");
        connectFacebookCallback = (ISocialNetworkCallback)args.get("connectFacebookCallback");
        checkLikeFacebookCallback = (ISocialNetworkCallback)args.get("checkLikeFacebookCallback");
        shareFacebookCallback = (ISocialNetworkCallback)args.get("shareFacebookCallback");

        FacebookSdk.sdkInitialize(mParentActivity.getApplicationContext());
	}

	/**
	 * Asks the Graph API for me/likes/<id> on the UI thread. A non-empty "data" array counts as
	 * liked. Any request error, missing field or parse failure reports not liked, with an empty
	 * message.
	 */
	private void checkLikeAuth(final String link) {
        mParentActivity.runOnUiThread(new Runnable() {
            public void run() {
                GraphRequest.Callback requestCallback = new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error == null) {
                            JSONObject graphResponse = response.getJSONObject();
                            try {
                                JSONArray data = graphResponse.getJSONArray("data");
                                if (data.length() != 0)
                                    successfulLike();
                                else
                                    errorLike("");
                            } catch (Exception e) {
                                errorLike("");
                            }
                        } else
                            errorLike("");
                    }
                };

                String fqlQuery = "me/likes/"+link;
                Bundle params = new Bundle();
                // The current token is passed both as the request's token and as an explicit
                // access_token parameter.
                params.putString("access_token", AccessToken.getCurrentAccessToken().getToken());
                GraphRequest request =
                        new GraphRequest(AccessToken.getCurrentAccessToken(), fqlQuery, params, HttpMethod.GET, requestCallback);
                GraphRequestAsyncTask task = new GraphRequestAsyncTask(request);
                task.execute();
            }
        });
    }

    /**
     * Reports a failed or negative like check using the token saved by checkLike.
     */
    private void errorLike(String msg) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("isLike", false);
        data.put("opaq", mOpaqueLike);
        data.put("msg", msg);
        checkLikeFacebookCallback.callback(data);
    }

    /**
     * Static, so static code such as successfulShare's counterpart can call it. It reports the
     * token from the last connect or share.
     */
    public static void errorShare() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("isShare", false);
        data.put("opaq", getOpaque());
        shareFacebookCallback.callback(data);
    }

    private void getUserId(long opaque) {
        // The Runnable runs at once on the calling thread. Only the Graph request itself runs in
        // the background.
        new Runnable() {
            public void run() {
                //make request to the /me API
                GraphRequest.Callback requestCallback = new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error == null) {
                            JSONObject graphResponse = response.getJSONObject();
                            try {
                                String id = graphResponse.getString("id");
                                String mail = "";
                                // Email is optional: if it is absent or null the mail stays "",
                                // and only a missing id counts as failure.
                                if ( !graphResponse.isNull("email") )
                                    mail = graphResponse.getString("email");
                                connectCallback(id, mail);
                            } catch (Exception e) {
                                // An empty id tells connectCallback that the fetch failed, which
                                // leads it to report failure and disconnect.
                                connectCallback("", "");
                            }
                        } else
                            connectCallback("", "");
                    }
                };

                String idQuery = "/me";
                Bundle params = new Bundle();
                // Only the id and email fields are requested from /me.
                params.putString("fields", "id,email");
                GraphRequest request =
                        new GraphRequest(AccessToken.getCurrentAccessToken(), idQuery, params, HttpMethod.GET, requestCallback);
                GraphRequestAsyncTask task = new GraphRequestAsyncTask(request);
                task.execute();
            }
        }.run();

    }

    /**
     * The single login listener for connect and share. Each outcome ends in postEvent, which
     * decides what the pending request needs.
     */
    private final FacebookCallback mStatusCallback = new FacebookCallback<LoginResult>()
    {
    	
        @Override
        public void onCancel()
        {
            // A cancel with no token fails. A cancel with a token that already grants
            // public_profile counts as success. A token without public_profile posts nothing, so
            // any pending request stays open.
            if (AccessToken.getCurrentAccessToken() == null)
                postEvent(false);
            else {
                Set<String> per_profile = AccessToken.getCurrentAccessToken().getPermissions();
                if(per_profile.contains(Permission_porfile)){
                    postEvent(true);
                }
            }
        }

        @Override
        public void onError(FacebookException e)
        {
            Log(e.toString());
            postEvent(false);
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            // The result argument is never read, which lets connect call this with null when a
            // session already exists.
            Set<String> per_deny = AccessToken.getCurrentAccessToken().getDeclinedPermissions();
            Set<String> per_profile = AccessToken.getCurrentAccessToken().getPermissions();
            postEvent(true);
        }

        // delivers the login outcome to a pending connect or share request
        void postEvent(boolean isConnect)
        {
            Log("postEvent = "+isConnect);
            // Both branches can run in one call. After connectAndShare, mIsConnect and mShareMsg
            // are both set, so a successful login fetches the user id and then shares.
            if(mIsConnect){
                if (isConnect)
                    getUserId(mOpaque);
                else{
                    connectCallback("", "");
                }
            }
            if (isSharing()) {
                if (isConnect){
                    // share may ask for publish permission, which starts another login. That login
                    // comes back here with the message still pending.
                    share(mOpaque, getShareMsg(), null);
                } else{
                    // The message is cleared first so that isSharing is false when the error is
                    // reported.
                    setShareMsg(null);
                    errorShare();
                }
            }
        }
    };

    @Override
    public void connect(long opaque, ISocialNetworkCallback callback)
    {
        // The callback argument is not stored. Results go through connectFacebookCallback, which
        // is set in createImpl.
        mOpaque = opaque;
        mIsConnect = true;
        // True means a session already exists. It then counts as a successful login, with no
        // login screen.
        boolean hasSession = AccessToken.getCurrentAccessToken() != null && isConnect() ;
        if (hasSession) {
            mStatusCallback.onSuccess(null);
            return;
        }
        // Asks only for the email read permission. The outcome arrives in mStatusCallback.
        bagPermission.add(Permission_mail);
        LoginManager.getInstance().logInWithReadPermissions(mParentActivity, Arrays.asList(new String[] {Permission_mail}));
    }

    @Override
    public void disconnect()
    {
        // Passing null through settingSet removes each saved value, so isConnect returns false
        // afterwards.
        LoginManager.getInstance().logOut();
        settingSet(FACEBOOK_ACCESS_TOKEN, null);
        settingSet(FACEBOOK_USER_ID, null);
        settingSet(FACEBOOK_USER_MAIL, null);
        bagPermission.clear();
    }

    public static long getOpaque()
    {
        return mOpaque;
    }
    public boolean isConnect()
    {
            // settingGet returns "" for a missing key, so an unsaved token also counts as not
            // connected.
            String token = settingGet(FACEBOOK_ACCESS_TOKEN);
            return token != null && !token.isEmpty();
    }
    public boolean isSharing()
    {
            return mShareMsg != null;
    }
    public void connectCallback(final String id, final String mail) {
        // Only the first result after a connect gets through, because the flag is cleared here.
        if (mIsConnect) {
            mIsConnect = false;
            mParentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("opaq", mOpaque);

                    // Success needs both a non-empty id and a non-empty current token. Only then
                    // are the three values saved and reported with isConnect true.
                    if (!id.equals("")) {
                        String token = null;
                        try {
                            token = AccessToken.getCurrentAccessToken().getToken();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (token != null && !token.equals("")) {
                            settingSet(FACEBOOK_ACCESS_TOKEN, token);
                            settingSet(FACEBOOK_USER_ID, id);
                            settingSet(FACEBOOK_USER_MAIL, mail);
                            data.put("isConnect", true);
                            data.put("accessToken", token);
                            data.put("id", id);
                            data.put("mail", mail);
                            connectFacebookCallback.callback(data);
                            return;
                        }
                    }
                    // On failure the map holds only "opaq", with no "isConnect" key. disconnect
                    // then clears the session and the saved values.
                    connectFacebookCallback.callback(data);
                    disconnect();
                }
            });
        }
    }

    /**
     * First tries real JSON. "picture" is optional, while a missing "link" or "message" sends
     * control to the string-splitting fallback. Any entry already added stays in the map.
     */
    public static HashMap<String, String> parseInJava(String message_raw) {
        HashMap<String, String> map = new HashMap<String, String>();

        try {
            JSONObject json = new JSONObject(message_raw);
            try {
                map.put("picture", json.getString("picture"));
            }catch (JSONException e){
                Log("not picture in json mes");
            }
            map.put("link", json.getString("link"));
            map.put("message", json.getString("message"));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Example: the string { "link" : "L", "message" : "M" } is trimmed to link" : "L",
                // "message" : "M. It is split on ", " into two pairs, and each pair is split on "
                // : ", giving [link, L, message, M], which yields link=L and message=M.
                message_raw = message_raw.replace("{ \"", "");
                message_raw = message_raw.replace("\" }", "");
                ArrayList<String> keysAndValues = new ArrayList<String>();
                ArrayList<String> pairList = new ArrayList<String>();
                pairList.addAll(Arrays.asList(message_raw.split("\", \"")));
                for (int i = 0; i < pairList.size(); i++) {
                    keysAndValues.addAll(Arrays.asList(pairList.get(i).split("\" : \"")));
                }
                // An odd number of tokens makes get(i + 1) throw. The catch below keeps the pairs
                // added so far.
                for (int i = 0; i < keysAndValues.size(); i += 2) {
                    String value = keysAndValues.get(i + 1);
                    String key = keysAndValues.get(i);
                    map.put(key, value);
                }
            }catch (Exception e1){
                e1.printStackTrace();
            }
        }
        return map;
    }

    public static String getShareMsg(){
        return mShareMsg;
    }
    public static void setShareMsg(String mesage){
        mShareMsg = mesage;
    }

    /**
     * Reports a positive like check using the token saved by checkLike.
     */
    private void successfulLike() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("isLike", true);
        data.put("opaq", mOpaqueLike);
        checkLikeFacebookCallback.callback(data);
    }

    /**
     * Reports a successful feed post using the token from the last connect or share.
     */
    public static void successfulShare() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("isShare", true);
        data.put("opaq", getOpaque());
        shareFacebookCallback.callback(data);
    }

    @Override
    public void connectAndShare(long opaque, String message, ISocialNetworkCallback callback) {
        // The message is stored before connecting so that postEvent sees isSharing after login and
        // goes on to share.
        setShareMsg(message);
        connect(opaque, callback);
    }

    @Override
    public synchronized void share(final long opaque, final String message, ISocialNetworkCallback callback) {
        setShareMsg(message);
        mOpaque = opaque;
        // publish_actions is requested only if this process has not asked for it yet and the
        // current session has neither granted nor declined it. If there is no session, the code
        // goes straight to posting.
        if (!bagPermission.contains(Permission_actions)) {
            AccessToken session = AccessToken.getCurrentAccessToken();
            if (session != null) {
                Set<String> per_deny = session.getDeclinedPermissions();
                Set<String> per_profile = session.getPermissions();
                if (!per_deny.contains(Permission_actions)
                        && !per_profile.contains(Permission_actions)) {

                    // The permission login starts about 2 seconds later on the UI thread. The post
                    // itself happens when postEvent calls share again, and by then bagPermission
                    // lets it through.
                    new AddPermission(new Runnable() {
                        public void run() {
                            bagPermission.add(Permission_actions);
                            LoginManager.getInstance().logInWithPublishPermissions(mParentActivity, Arrays.asList(new String[]{Permission_actions}));
                        }

                    }).execute();
                    return;
                }
            }
        }

        mParentActivity.runOnUiThread(new Runnable() {
            public void run() {
                HashMap<String, String> me;
                String mes_raw = getShareMsg();
                String picture = null;
                String link = null;
                String message = null;
                try {
                    me = parseInJava(mes_raw);
                    picture = me.get("picture");
                    link = me.get("link");
                    message = me.get("message");
                } catch (Exception e) {
                    Log("Faild parse json message mes=" + mes_raw + "\n\n message=" + message + "\n picture=" + picture + "\n link=" + link);
                    e.printStackTrace();
                }
                // The message is cleared before posting so that a later login does not post it
                // again.
                setShareMsg(null);
                // "picture" is optional when parsing but required here. If any of the three values
                // is missing, the share fails.
                if (message != null && picture != null && link != null) {
                    GraphRequest.Callback requestCallback = new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            FacebookRequestError error = response.getError();
                            if (error == null) {
                                successfulShare();
                            } else {
                                Log("share: " + error.getRequestResult());
                                errorShare();
                            }
                        }
                    };

                    Bundle params = new Bundle();
                    params.putString("message", message);
                    params.putString("picture", picture);
                    params.putString("link", link);
                    String feed = "/me/feed";

                    GraphRequest request =
                            new GraphRequest(AccessToken.getCurrentAccessToken(), feed, params, HttpMethod.POST, requestCallback);
                    GraphRequestAsyncTask task = new GraphRequestAsyncTask(request);
                    task.execute();
                } else {
                    Log("error parse json message 2");
                    errorShare();
                }
            }
        });
    }

    public void settingSet(String key, String value){
        // A null or empty value removes the key rather than storing it. commit writes the change
        // synchronously.
        SharedPreferences sp = mParentActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (value == null || value.isEmpty())
            editor.remove(key);
        else
            editor.putString(key, value);
        editor.commit();
    }

    public String settingGet(String key){
        SharedPreferences sp = mParentActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Missing keys read as "".
        return sp.getString(key, "");
    }

    /**
     * Waits 2 seconds on a background thread, then runs the given task on the UI thread in
     * onPostExecute.
     */
    class AddPermission extends AsyncTask<Void, Void, String> {
        private Runnable task;
        AddPermission(Runnable task) {
            this.task = task;
        }
        @Override
        protected String doInBackground(Void... params) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(final String res) {
            task.run();
        }
    }

    @Override
    public void checkLike(long opaque, String link) {
        // Saved separately from mOpaque so that a like check does not change the token a pending
        // connect or share will report.
        mOpaqueLike = opaque;
        final String page = link;
        // Works in two requests: a GET on the given link resolves its id, then checkLikeAuth
        // checks whether the user likes that id. A failure in this first step reports "invalid
        // link".
        mParentActivity.runOnUiThread(new Runnable() {
            public void run() {
                GraphRequest.Callback requestCallback = new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error == null) {

                            JSONObject graphResponse = response.getJSONObject();
                            String id = "";
                            try {
                                id = graphResponse.getString("id");
                                checkLikeAuth(id);
                            } catch (Exception e) {
                                qErrorLike();
                            }
                        } else
                            qErrorLike();
                    }

                    private void qErrorLike() {
                        errorLike("invalid link");
                    }
                };


                // The link is used directly as the Graph path, with no extra parameters.
                GraphRequest request =
                        new GraphRequest(AccessToken.getCurrentAccessToken(), page, null, HttpMethod.GET, requestCallback);
                GraphRequestAsyncTask task = new GraphRequestAsyncTask(request);
                task.execute();
            }


        });
    }
}
