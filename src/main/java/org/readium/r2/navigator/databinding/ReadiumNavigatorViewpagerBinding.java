/*
 * Binds the readium_navigator_viewpager layout, a ConstraintLayout root holding an R2ViewPager, to
 * typed fields. inflate creates the tree detached, optionally adds the root to the parent, and
 * delegates to bind, which finds the pager by id. The constraint field is the root view itself, so
 * constraint and getRoot return the same object.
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

import org.readium.r2.navigator.R;
import org.readium.r2.navigator.pager.R2ViewPager;

public final class ReadiumNavigatorViewpagerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout constraint;

  @NonNull
  public final R2ViewPager resourcePager;

  private ReadiumNavigatorViewpagerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constraint, @NonNull R2ViewPager resourcePager) {
    this.rootView = rootView;
    this.constraint = constraint;
    this.resourcePager = resourcePager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReadiumNavigatorViewpagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReadiumNavigatorViewpagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView afterwards makes the returned root the layout's own
    // root. With attachToParent true and a null parent, the call fails at addView.
    View root = inflater.inflate(R.layout.readium_navigator_viewpager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReadiumNavigatorViewpagerBinding bind(@NonNull View rootView) {
    ConstraintLayout constraint = (ConstraintLayout) rootView;

    int id = R.id.resourcePager;
    R2ViewPager resourcePager = ViewBindings.findChildViewById(rootView, id);
    // Without the pager no binding is built, and the exception text names resourcePager by its
    // resource name.
    if (resourcePager == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ReadiumNavigatorViewpagerBinding((ConstraintLayout) rootView, constraint,
        resourcePager);
  }
}
