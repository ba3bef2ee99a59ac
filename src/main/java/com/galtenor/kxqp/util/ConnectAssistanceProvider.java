/*
 * A content provider whose call method either forwards an assistant request to another provider or
 * answers an SMS-permission query with show set to false; its query, insert, update and delete
 * methods do nothing. The static callAssistant path gets a client for an authority built from the
 * package name plus a fixed provider suffix. It sends the assistant_call method with a command and
 * an empty argument list, then reports success as a boolean in the returned bundle. When no client
 * can be acquired or the call throws, the request is repeated once through a callback that does no
 * further retry.
 */
package com.galtenor.kxqp.util;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;

public class ConnectAssistanceProvider extends ContentProvider {
	
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
	    Bundle bundle = new Bundle();
	    // An incoming assistant_call is itself forwarded through callAssistant, which releases the
	    // client afterwards.
	    if (TextUtils.equals("assistant_call", method)){
	        boolean result = callAssistant(getContext(), true);
            bundle.putBoolean("extra.assistantcall.result", result);
        }else if (extras != null && TextUtils.equals("method.sms.permission", method)){
            String pkg = extras.getString("pkg");
            boolean isGranted = extras.getBoolean("isGranted", true);
            Log.d("PlatSdkHelper", "call: "+pkg+"\t"+isGranted);
            bundle.putBoolean("show", false);
        }
		return bundle;
	}

	@Override
	public boolean onCreate() {
		// Returning false reports to the platform that the provider did not load successfully.
		return false;
	}

	@Nullable
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Nullable
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Nullable
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	public static boolean callAssistant(Context context, boolean release) {
        // The lambda is the retry: it calls invokeAssistantCall again with no callback, so a
        // failed first attempt leads to exactly one more.
        Bundle result = invokeAssistantCall(context, () -> callAssistantWithoutHandler(context, release), release);
        // A null bundle or a missing key both count as failure, since getBoolean defaults to
        // false.
        return result != null && result.getBoolean("extra.assistantcall.result");
    }
	
	private static Bundle callAssistantWithoutHandler(Context context, boolean release){
	    return invokeAssistantCall(context, null, release);
    }
	
	private static Bundle invokeAssistantCall(Context context, AssistantCallback callback, boolean release){
        Bundle bundle = new Bundle();
        Bundle args = new Bundle();
        // An ArrayList is used because putSerializable needs a Serializable value.
        args.putSerializable("extra.assistantcall.args", new ArrayList<Integer>());
        args.putInt("extra.assistantcall.cmd", 0x70000000);
        ContentProviderClient client = acquireClient(context);
        // acquireClient has already tried twice by this point; the retry still runs when a
        // callback is given, but its result is discarded and false is returned.
        if (client == null){
            Log.d("PlatSdkHelper", "call: null authority "+callback);
            // 重试一次，但本次调用的结果仍为失败
            if (callback != null){
                callback.handle();
            }
            bundle.putBoolean("extra.assistantcall.result", false);
            return bundle;
        }
        if (Build.VERSION.SDK_INT >= 17){
            try {
                // Success is recorded whenever the remote call does not throw, even when it
                // returns null or reports false itself.
                Bundle result = client.call("assistant_call", "", args);
                if (result != null){
                    Log.d("PlatSdkHelper", "call: extra.assistantcall.result\t"+result.get("extra.assistantcall.result"));
                }
                bundle.putBoolean("extra.assistantcall.result", true);
                // The client is released only when release is true; otherwise the caller keeps
                // holding it.
                if (release){
                    client.release();
                }
            } catch (Exception e) {
                Log.e("PlatSdkHelper", "call: " + e);
                if (release){
                    client.release();
                }
                // After an exception the retry's bundle becomes the result; without a callback the
                // returned bundle has no result key, which callAssistant reads as false.
                if (callback != null){
                    return callback.handle();
                }
            }
        }else {
            // ContentProviderClient.call exists only from API 17, so older versions report
            // failure.
            bundle.putBoolean("extra.assistantcall.result", false);
            if (release){
                client.release();
            }
        }
        return bundle;
    }
	
	public static String getAuthority(Context context){
        return PackageUtil.getPackageName(context);
    }
	
    private static ContentProviderClient acquireClient(Context context){
        try {
            String authorities = getAuthority(context)+":com.galtenor.kxqp.app.assist.AssistantProvider";
            ContentProviderClient client;
            // Unstable clients, available from API 16, let this process survive if the remote
            // provider's process dies.
            if (Build.VERSION.SDK_INT >= 16){
                client = context.getContentResolver().acquireUnstableContentProviderClient(authorities);
            }else {
                client = context.getContentResolver().acquireContentProviderClient(authorities);
            }
            // 第一次获取失败时再尝试一次
            if (client == null){
                if (Build.VERSION.SDK_INT >= 16){
                    client = context.getContentResolver().acquireUnstableContentProviderClient(authorities);
                }else {
                    client = context.getContentResolver().acquireContentProviderClient(authorities);
                }
            }
            return client;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public interface AssistantCallback{
		Bundle handle();
	}
}
