package com.bumptech.glide;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.velvitia.photo.selfie.PhotoRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide module, in the form Glide's annotation processor would write it: Glide finds it
 * by name and builds every request manager as a PhotoRequestManager, as GlideHelper expects.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set leaves out no module.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode) {
                // Every request manager Glide builds through this factory comes out as a
                // PhotoRequestManager, so code that casts a RequestManager to it depends on this
                // line.
                return new PhotoRequestManager(glide, lifecycle, treeNode);
            }
        };
    }
}
