/*
 * Exposes the Activity behind the object that implements it.
 */
package com.fensatec.protocol;

import android.app.Activity;

public interface IFNActivity {
    Activity getActivity();
}
