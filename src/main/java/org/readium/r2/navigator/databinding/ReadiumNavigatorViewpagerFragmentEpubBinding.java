/*
 * Binds the readium_navigator_viewpager_fragment_epub layout, a CoordinatorLayout root holding one
 * R2WebView, to typed fields. inflate creates the tree detached, attaches it on request and
 * delegates to bind. Unlike the ConstraintLayout bindings, the root is exposed only through
 * getRoot, and it is cast only after the web view lookup succeeds.
 */
package org.readium.r2.navigator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.readium.r2.navigator.R;
import org.readium.r2.navigator.R2WebView;

public final class ReadiumNavigatorViewpagerFragmentEpubBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final R2WebView webView;

  private ReadiumNavigatorViewpagerFragmentEpubBinding(@NonNull CoordinatorLayout rootView,
      @NonNull R2WebView webView) {
    this.rootView = rootView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadiumNavigatorViewpagerFragmentEpubBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadiumNavigatorViewpagerFragmentEpubBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.readium_navigator_viewpager_fragment_epub, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadiumNavigatorViewpagerFragmentEpubBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block sends any failed lookup to one shared error path. id keeps the id of the
    // absent view, which here can only be R.id.webView.
    missingId: {
      id = R.id.webView;
      R2WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ReadiumNavigatorViewpagerFragmentEpubBinding((CoordinatorLayout) rootView,
          webView);
    }
    // getResourceName turns the integer id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
