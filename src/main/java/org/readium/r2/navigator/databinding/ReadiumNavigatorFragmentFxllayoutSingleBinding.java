/*
 * Binds the readium_navigator_fragment_fxllayout_single layout, an R2FXLLayout root holding one
 * R2BasicWebView, to typed fields. Both inflate overloads inflate the layout detached, attach it
 * to the parent only on request, then hand the root to bind; bind can also be called on a root
 * inflated elsewhere. The r2FXLLayout field and rootView are the same object.
 */
package org.readium.r2.navigator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.readium.r2.navigator.R;
import org.readium.r2.navigator.R2BasicWebView;
import org.readium.r2.navigator.epub.fxl.R2FXLLayout;

public final class ReadiumNavigatorFragmentFxllayoutSingleBinding implements ViewBinding {
  @NonNull
  private final R2FXLLayout rootView;

  @NonNull
  public final R2FXLLayout r2FXLLayout;

  @NonNull
  public final R2BasicWebView webViewSingle;

  private ReadiumNavigatorFragmentFxllayoutSingleBinding(@NonNull R2FXLLayout rootView,
      @NonNull R2FXLLayout r2FXLLayout, @NonNull R2BasicWebView webViewSingle) {
    this.rootView = rootView;
    this.r2FXLLayout = r2FXLLayout;
    this.webViewSingle = webViewSingle;
  }

  @Override
  @NonNull
  public R2FXLLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadiumNavigatorFragmentFxllayoutSingleBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadiumNavigatorFragmentFxllayoutSingleBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.readium_navigator_fragment_fxllayout_single, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadiumNavigatorFragmentFxllayoutSingleBinding bind(@NonNull View rootView) {
    // Because the cast comes before the lookup, a root of another type fails with
    // ClassCastException before any id is checked.
    R2FXLLayout r2FXLLayout = (R2FXLLayout) rootView;

    int id = R.id.webViewSingle;
    R2BasicWebView webViewSingle = ViewBindings.findChildViewById(rootView, id);
    // A missing webViewSingle stops binding with a NullPointerException whose message carries the
    // resource name from getResourceName, not the raw integer id.
    if (webViewSingle == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ReadiumNavigatorFragmentFxllayoutSingleBinding((R2FXLLayout) rootView,
        r2FXLLayout, webViewSingle);
  }
}
