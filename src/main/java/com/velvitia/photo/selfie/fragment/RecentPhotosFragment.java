/*
 * Four-column grid of recent photos, filled from RecentMediaLoader. The loader starts in onCreate,
 * and its result can arrive before or after the grid exists. onMediaLoaded stores the list and
 * refreshes the grid if it is there, and onCreateView builds the grid from a list already stored.
 * Tapping a photo looks up its stored face data by path and starts the processing activity with
 * it.
 */
package com.velvitia.photo.selfie.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvitia.photo.selfie.GlideHelper;
import com.velvitia.photo.selfie.PhotoRequestManager;
import com.velvitia.photo.selfie.ProcessActivity;
import com.velvitia.photo.selfie.adapter.ItemClickTouchListener;
import com.velvitia.photo.selfie.util.AppConfig;
import com.velvitia.photo.selfie.util.FaceDatabase;
import com.velvitia.photo.selfie.util.UriUtil;

import java.io.File;
import java.util.List;

public class RecentPhotosFragment extends BasePhotoFragment implements LoaderManager.LoaderCallbacks {

    static final String TAG = AppConfig.buildLogTag(RecentPhotosFragment.class);
    PhotoRequestManager requestManager;
    RecyclerView recyclerView;
    List<MediaStoreData> mediaItems = null;

    @Override
    public void onLoadFinished(Loader listLoader, Object data) {
        // Passes the raw-typed callback on to the typed handler.
        onMediaLoaded(listLoader, (List) data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestManager = GlideHelper.with(this);
        // Uses the activity's loader manager with a fixed id, so a recreated fragment reattaches
        // to the same loader rather than starting a new one.
        getActivity().getSupportLoaderManager().initLoader(com.bbteam.photo.selfie.R.id.loader_id_recent_media, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(com.bbteam.photo.selfie.R.layout.fragment_recent, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(com.bbteam.photo.selfie.R.id.fr_recyc_grid);
        GridLayoutManager lLayout = new GridLayoutManager(getActivity(), 4);
        lLayout.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(lLayout);
        // Tells RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        attachItemListener();
        // A list that was loaded before the view existed is shown here.
        if (mediaItems != null) populateAdapter();
        return rootView;
    }

    private void populateAdapter() {
        if (recyclerView != null) {
            RecentPhotosAdapter adapter = new RecentPhotosAdapter(getActivity(), requestManager, mediaItems);
            recyclerView.setAdapter(adapter);
        }
    }

    private void attachItemListener() {
        // No tap handling is attached when the inherited listener is null or there is no grid.
        if (listener == null || recyclerView == null) return;
        recyclerView.addOnItemTouchListener(new ItemClickTouchListener(getActivity(), recyclerView, new ItemClickTouchListener.ItemClickCallback() {
            @Override
            public void onItemLongClick(View view, final int position) {
            }

            @Override
            public void onItemClick(View view, int position) {
                RecentPhotosAdapter adapter = (RecentPhotosAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    MediaStoreData data = adapter.getItemAt(position);
                    if (data != null) {
                        // The item's uri is turned back into a file path, because the face
                        // database is looked up by path.
                        String path = UriUtil.getPath(getActivity(), data.uri);
                        openPhoto(path);
                    }
                }
            }
        }));
    }

    private void confirmRemove(final int position) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(),
                com.bbteam.photo.selfie.R.style.AppCompatAlertDialogStyle);
        builder.setMessage(com.bbteam.photo.selfie.R.string.remove_list);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeFromList(position);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void removeFromList(int position) {
    }

    private void openPhoto(String path) {
        Intent intent = new Intent(getActivity(), ProcessActivity.class);
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");

        FaceDatabase db = new FaceDatabase(getActivity().getApplicationContext());
        db.open();
        Cursor c = db.getFacesByPath(path);
        // When no row matches, detect_face is false and no other extras are added.
        if (c.getCount() == 0 || !c.moveToFirst()) {
            intent.putExtra("detect_face", false);
        } else {
            // Pass the stored face detection data along with the photo
            String data = c.getString(3);
            String extra = c.getString(4);
            int width = c.getInt(5);
            int height = c.getInt(6);
            intent.putExtra("detect_face", true);
            intent.putExtra("data_array", data);
            intent.putExtra("extra_array", extra);
            intent.putExtra("width", width);
            intent.putExtra("height", height);
        }
        // The cursor and the database are closed in both branches before the activity starts.
        c.close();
        db.close();

        getActivity().startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void refreshList() {
        if (recyclerView != null) {
            // A new adapter is built from the current list each time, then notified.
            populateAdapter();
            RecentPhotosAdapter adapter = (RecentPhotosAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int i, Bundle bundle) {
        // The loader opens the face database with the application context.
        return new RecentMediaLoader(getActivity(), getActivity().getApplicationContext());
    }

    public void onMediaLoaded(Loader<List<MediaStoreData>> listLoader, List<MediaStoreData> data) {
        // A null list or a list other than the one shown triggers a refresh.
        boolean change = (data == null || mediaItems == null || !data.equals(mediaItems));
        // The list is stored even when the view does not exist yet, for onCreateView to use.
        mediaItems = data;
        if (change) refreshList();
    }

    @Override
    public void onLoaderReset(Loader listLoader) {
    }
}
