/*
 * Base for the gallery tab fragments. It holds the tab position and the shared MediaPagerAdapter,
 * both set by the pager adapter when it creates a fragment. It declares refresh() so subclasses
 * can reload from that adapter, and it offers two helpers that launch activities for a file path
 * or a media URI.
 */
package com.velvitia.photo.selfie.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.bbteam.photo.selfie.R;
import com.velvitia.photo.selfie.HamGallery;
import com.velvitia.photo.selfie.HamPhotos;
import com.velvitia.photo.selfie.ProcessActivity;
import com.velvitia.photo.selfie.util.UriUtil;

import java.io.File;

public abstract class BaseGalleryFragment extends Fragment {
    /**
     * -1 until setPosition is called.
     */
    int position = -1;
    MediaPagerAdapter pagerAdapter = null;

    public abstract void refresh();

    public void setPosition(int position) {
        this.position = position;
    }

    protected void openProcessActivity(String path) {
        Intent intent = new Intent(getActivity(), ProcessActivity.class);
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        getActivity().startActivity(intent);
    }

    protected void openHamPhotos(int type, Uri uri, String bucket) {
        // The content URI is turned into a file path first; when that gives null, a dialog reports
        // an unsupported format and nothing is launched.
        String directory = UriUtil.getPath(getActivity(), uri);
        if(directory == null) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setMessage(R.string.unsupport_format);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                }
            });
            builder.show();
            return;
        }

        Intent intent = new Intent(getActivity(), HamPhotos.class);
        intent.putExtra("g_type", type);
        intent.putExtra("g_path", directory);
        intent.putExtra("g_bucket", bucket);
        // Started from the activity, so the request code reaches the activity's onActivityResult,
        // not this fragment's.
        getActivity().startActivityForResult(intent, HamGallery.REQUEST_CODE_PICK);
        // Zero for both animation resources turns off the transition into HamPhotos.
        getActivity().overridePendingTransition(0, 0);
    }

    public void setPagerAdapter(MediaPagerAdapter adapter) {
        this.pagerAdapter = adapter;
    }
}
