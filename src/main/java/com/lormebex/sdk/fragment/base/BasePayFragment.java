/*
 * Base for payment fragments, giving subclasses one helper that opens a WebFragment in the host
 * activity's "container" view.
 */
package com.lormebex.sdk.fragment.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.lormebex.sdk.Constants;
import com.lormebex.sdk.fragment.pay.WebFragment;
import com.lormebex.sdk.utils.ResUtil;

public class BasePayFragment extends Fragment {

    private static final String TAG = "Gump Payment in BasePayFragment";

    public BasePayFragment() {
    }

    /**
     * Puts url into the WebFragment's arguments under Constants.Keys.URL and swaps it into
     * "container"; the back-stack entry lets Back return to this screen.
     */
    protected void gotoWeb(String tag, String title, String url) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        WebFragment fragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString(Constants.Keys.URL, url);
        fragment.setArguments(bundle);
        ft.replace(ResUtil.getId(getActivity(), "container"), fragment).commit();
    }

}
