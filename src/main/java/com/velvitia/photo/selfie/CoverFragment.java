/*
 * Inflates one of four cover layouts, picked by an index that setCoverIndex must set before the
 * view is created; the fragment keeps no other state.
 */
package com.velvitia.photo.selfie;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.util.Logger;

public class CoverFragment extends Fragment {
    int coverIndex = -1;

    public void setCoverIndex(int coverIndex) {
        this.coverIndex = coverIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int resId;
        // Index 1, 2 and 3 pick the second to fourth cover layouts; any other value falls back to
        // the first layout, including the initial -1 left when setCoverIndex is never called.
        switch (coverIndex) {
            case 1:
                resId = R.layout.fragment_cover2;
                break;
            case 2:
                resId = R.layout.fragment_cover3;
                break;
            case 3:
                resId = R.layout.fragment_cover4;
                break;
            default:
                resId = R.layout.fragment_cover1;
                break;
        }

        Logger.debugFormat("CoverFragment index [%d]", coverIndex);

        return (ViewGroup) inflater.inflate(resId, container, false);
    }
}
