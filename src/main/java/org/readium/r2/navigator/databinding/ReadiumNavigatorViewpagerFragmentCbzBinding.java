/*
 * Binds the readium_navigator_viewpager_fragment_cbz layout, a ConstraintLayout root holding a
 * PhotoView, to typed fields. Inflation and binding follow one path: inflate detached, add to the
 * parent only when asked, then bind finds the image view by id. The field named coordinatorLayout
 * is the ConstraintLayout root itself, not a separate child.
 */
package org.readium.r2.navigator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;

import org.readium.r2.navigator.R;

public final class ReadiumNavigatorViewpagerFragmentCbzBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout coordinatorLayout;

  @NonNull
  public final PhotoView imageView;

  private ReadiumNavigatorViewpagerFragmentCbzBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout coordinatorLayout, @NonNull PhotoView imageView) {
    this.rootView = rootView;
    this.coordinatorLayout = coordinatorLayout;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadiumNavigatorViewpagerFragmentCbzBinding inflate(
      @NonNull LayoutInflater inflater) {
    // This overload has no parent, so the root it returns is unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadiumNavigatorViewpagerFragmentCbzBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.readium_navigator_viewpager_fragment_cbz, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadiumNavigatorViewpagerFragmentCbzBinding bind(@NonNull View rootView) {
    // The root must be a ConstraintLayout; any other root fails this cast with ClassCastException
    // before the image lookup runs.
    ConstraintLayout coordinatorLayout = (ConstraintLayout) rootView;

    int id = R.id.imageView;
    PhotoView imageView = ViewBindings.findChildViewById(rootView, id);
    // The absent image view is reported by its resource name instead of leaving a null field.
    if (imageView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ReadiumNavigatorViewpagerFragmentCbzBinding((ConstraintLayout) rootView,
        coordinatorLayout, imageView);
  }
}
