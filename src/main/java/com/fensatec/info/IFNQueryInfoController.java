/*
 * Three query entry points, each given the calling activity and a QueryParams. All return void, so
 * results reach the caller only through the callback carried in QueryParams.
 */
package com.fensatec.info;

import android.app.Activity;

/**
 * Answers the queries FNQueryInfoManager cannot answer itself. Registered through
 * FNQueryInfoManager.registerController; results go to the QueryParams callback.
 */
public interface IFNQueryInfoController {
    void getFbFriends(Activity activity, QueryParams params);

    void getShareInfo(Activity activity, QueryParams params);

    void queryInviteInfo(Activity activity, QueryParams params);
}
