/*
 * Binds the readium_navigator_fragment_fxllayout_double layout, an R2FXLLayout root holding two
 * R2BasicWebView children, to typed fields. Both inflate overloads funnel into bind, and bind can
 * also take a root that was inflated elsewhere. bind throws a NullPointerException naming the
 * first id it cannot find, so a returned binding has every field set.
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

public final class ReadiumNavigatorFragmentFxllayoutDoubleBinding implements ViewBinding {
  @NonNull
  private final R2FXLLayout rootView;

  @NonNull
  public final R2BasicWebView firstWebView;

  @NonNull
  public final R2FXLLayout r2FXLLayout;

  @NonNull
  public final R2BasicWebView secondWebView;

  private ReadiumNavigatorFragmentFxllayoutDoubleBinding(@NonNull R2FXLLayout rootView,
      @NonNull R2BasicWebView firstWebView, @NonNull R2FXLLayout r2FXLLayout,
      @NonNull R2BasicWebView secondWebView) {
    this.rootView = rootView;
    this.firstWebView = firstWebView;
    this.r2FXLLayout = r2FXLLayout;
    this.secondWebView = secondWebView;
  }

  @Override
  @NonNull
  public R2FXLLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadiumNavigatorFragmentFxllayoutDoubleBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadiumNavigatorFragmentFxllayoutDoubleBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching, and the view is added by hand afterwards, so
    // bind receives the layout's own root rather than the parent. Passing attachToParent true
    // therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.readium_navigator_fragment_fxllayout_double, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadiumNavigatorFragmentFxllayoutDoubleBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so breaking out leaves id pointing at the absent
    // view. For example, if secondWebView is missing, the message names R.id.secondWebView.
    missingId: {
      id = R.id.firstWebView;
      R2BasicWebView firstWebView = ViewBindings.findChildViewById(rootView, id);
      if (firstWebView == null) {
        break missingId;
      }

      // The root itself serves as the r2FXLLayout field. The cast throws ClassCastException if the
      // root is not an R2FXLLayout.
      R2FXLLayout r2FXLLayout = (R2FXLLayout) rootView;

      id = R.id.secondWebView;
      R2BasicWebView secondWebView = ViewBindings.findChildViewById(rootView, id);
      if (secondWebView == null) {
        break missingId;
      }

      return new ReadiumNavigatorFragmentFxllayoutDoubleBinding((R2FXLLayout) rootView, firstWebView,
          r2FXLLayout, secondWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
