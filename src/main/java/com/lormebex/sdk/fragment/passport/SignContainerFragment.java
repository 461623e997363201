package com.lormebex.sdk.fragment.passport;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormebex.sdk.fragment.base.BasePassportFragment;
import com.lormebex.sdk.utils.ResUtil;

/**
 * Hosts a SignInFragment in its "login_root" view through the child fragment manager, where the
 * sign-in screens replace each other as in ContainerActivity.
 */
@Deprecated
public class SignContainerFragment extends BasePassportFragment {

    private SignInFragment signChoiceFragment;

    public static final String FRAGMENT_TAG = "sign_container";

    public SignContainerFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResUtil.getLayoutId(getActivity(), "fragment_container"), container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child is added only on first creation. After a restore the child manager brings back
        // the existing child, found by its tag.
        if (savedInstanceState == null) { //第一次的创建
            signChoiceFragment = new SignInFragment();
            getChildFragmentManager().beginTransaction().add(ResUtil.getId(getActivity(), "login_root"), signChoiceFragment, SignInFragment.FRAGMENT_TAG).commit();
        } else {
            signChoiceFragment = (SignInFragment) getChildFragmentManager().findFragmentByTag(SignInFragment.FRAGMENT_TAG);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the child.
        signChoiceFragment.onActivityResult(requestCode, resultCode, data);
    }

}
