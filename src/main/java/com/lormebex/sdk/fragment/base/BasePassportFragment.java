/*
 * Empty support Fragment base that the passport screens extend; it adds no behavior of its own.
 */
package com.lormebex.sdk.fragment.base;

import android.support.v4.app.Fragment;

public class BasePassportFragment extends Fragment {
    private static final String TAG = "Gump Passort in BasePassportFragment";

    public BasePassportFragment() {
    }

}
