/*
 * Shows a cover layout whose stacked images take turns through timed fades while the fragment is
 * visible. onCreateView inflates the layout, keeps it in rootView and starts a Handler loop. Each
 * tick calls advance, which walks a step counter through that layout's sequence of fade-ins and
 * hides, then a fade-out back to the first image. setUserVisibleHint restarts the sequence from
 * the first image when the fragment is shown and removes pending ticks when it is hidden.
 * onDestroyView drops the handler, and setCoverIndex has to be called before the view is created.
 */
package com.velvitia.photo.selfie;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.util.AnimUtil;
import com.velvitia.base.util.Logger;

public class CoverHandlerFragment extends Fragment {
    /**
     * Only 1 selects the second layout and its five-step sequence; any other value, -1 included,
     * selects the first layout and its six-step sequence.
     */
    int coverIndex = -1;

    ViewGroup rootView = null;
    /**
     * Holds the last setUserVisibleHint value; while it is false, ticks are neither scheduled nor
     * acted on.
     */
    boolean visible = false;

    Handler handler = null;
    /**
     * Position in the current sequence, 0..4 for the second layout and 0..5 for the first, reset
     * to 0 whenever the images are reset.
     */
    int step = 0;
    /**
     * Gap between steps; a full cycle takes 5 × 1700 = 8500 ms on the second layout and 6 × 1700 =
     * 10200 ms on the first.
     */
    static final int DELAY_MS = 1700;

    public void setCoverIndex(int coverIndex) {
        this.coverIndex = coverIndex;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int resId;
        switch (coverIndex) {
            case 1:
                resId = R.layout.fragment_cover2;
                break;
            default:
                resId = R.layout.fragment_cover1;
                break;
        }

        Logger.debugFormat("CoverHandlerFragment index [%d]", coverIndex);
        ViewGroup rv = (ViewGroup) inflater.inflate(resId, container, false);
        rootView = rv;
        setupViews(rv);

        return rv;
    }

    private void setupViews(ViewGroup rv) {
        resetImages();

        // A no-argument Handler binds to the looper of the thread running onCreateView, the main
        // thread, so ticks may touch views.
        handler = new Handler();
        // If the fragment is not visible yet, nothing is posted here, and the loop starts later
        // from setUserVisibleHint(true).
        scheduleNext();
    }

    private void resetImages() {
        switch (coverIndex) {
            case 1:
                showOnly(R.id.fc2_iv_1, R.id.fc2_iv_2, R.id.fc2_iv_3, R.id.fc2_iv_4);
                break;
            default:
                showOnly(R.id.fc1_iv_1, R.id.fc1_iv_2, R.id.fc1_iv_3, R.id.fc1_iv_4, R.id.fc1_iv_5);
                break;
        }
    }

    /**
     * Shows the first id and hides every remaining one, and resets step so the next tick starts
     * the sequence at its first step; before the view exists it does nothing.
     */
    private void showOnly(int visibleResId, int... inVisibleResIds) {
        if (rootView != null) {
            step = 0;
            rootView.findViewById(visibleResId).setVisibility(View.VISIBLE);
            for (int i = 0; i < inVisibleResIds.length; i++) {
                rootView.findViewById(inVisibleResIds[i]).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;

        // handler is null before onCreateView and after onDestroyView, so at those times a hint
        // change only updates visible.
        if (handler != null) {
            if (isVisibleToUser) {
                resetImages();
                scheduleNext();
            } else {
                // A null token removes every pending callback and message, which stops the
                // self-reposting loop.
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    private void scheduleNext() {
        if (visible && handler != null && rootView != null) {
            // Reposts itself after each advance, so one scheduled runnable keeps the cycle going
            // until it is removed.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    advance();
                    handler.postDelayed(this, DELAY_MS);
                }
            };
            handler.postDelayed(runnable, DELAY_MS);
        }
    }

    /**
     * Step 0 fades in image 2; steps 1 and 2 hide the image two back and fade in the next one;
     * step 3 hides image 3 and leaves image 4; step 4 fades image 4 out while showing image 1
     * again, and step then wraps from 5 to 0.
     */
    private void advanceCover2() {
        switch(step) {
            case 0:
                animateView(R.id.fc2_iv_2, true);
                break;
            case 1:
                rootView.findViewById(R.id.fc2_iv_1).setVisibility(View.GONE);
                animateView(R.id.fc2_iv_3, true);
                break;
            case 2:
                rootView.findViewById(R.id.fc2_iv_2).setVisibility(View.GONE);
                animateView(R.id.fc2_iv_4, true);
                break;
            case 3:
                rootView.findViewById(R.id.fc2_iv_3).setVisibility(View.GONE);
                break;
            case 4:
                animateView(R.id.fc2_iv_4, false);
                rootView.findViewById(R.id.fc2_iv_1).setVisibility(View.VISIBLE);
                break;
        }
        step++;
        if (step > 4) {
            step = 0;
        }
    }

    /**
     * Steps 0 to 3 fade in images 2 to 5, one per step, and steps 1 to 4 hide the image two back.
     * Step 5 fades image 5 out and shows image 1 again, and step then wraps from 6 to 0.
     */
    private void advanceCover1() {
        switch(step) {
            case 0:
                animateView(R.id.fc1_iv_2, true);
                break;
            case 1:
                rootView.findViewById(R.id.fc1_iv_1).setVisibility(View.GONE);
                animateView(R.id.fc1_iv_3, true);
                break;
            case 2:
                rootView.findViewById(R.id.fc1_iv_2).setVisibility(View.GONE);
                animateView(R.id.fc1_iv_4, true);
                break;
            case 3:
                rootView.findViewById(R.id.fc1_iv_3).setVisibility(View.GONE);
                animateView(R.id.fc1_iv_5, true);
                break;
            case 4:
                rootView.findViewById(R.id.fc1_iv_4).setVisibility(View.GONE);
                break;
            case 5:
                animateView(R.id.fc1_iv_5, false);
                rootView.findViewById(R.id.fc1_iv_1).setVisibility(View.VISIBLE);
                break;
        }
        step++;
        if (step > 5) {
            step = 0;
        }
    }

    private void advance() {
        // A tick that still runs after the fragment is hidden or has lost its view changes neither
        // the images nor step.
        if (visible && rootView != null) {
            switch (coverIndex) {
                case 1:
                    advanceCover2();
                    break;
                default:
                    advanceCover1();
                    break;
            }
        }
    }

    private void animateView(int resId, boolean fadeIn) {
        // Without an attached activity there is no context for the fade, so the view stays as it
        // is while step still advances.
        if (rootView != null && getActivity() != null) {
            View view = rootView.findViewById(resId);
            AnimUtil.fade(view, getActivity().getApplicationContext(), fadeIn);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling handler also makes later setUserVisibleHint calls skip rescheduling until a new
        // view is created.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
