/*
 * Binds the five looked-up views of the activity_gallery layout to final fields: an empty-state
 * button and container, a RecyclerView grid, a progress bar and a toolbar. inflate builds the
 * layout and forwards its root to bind. bind searches below the root in a fixed order and either
 * constructs the binding or throws, naming the first id it could not find. getRoot then returns
 * the LinearLayout root for use as the content view.
 */
package app.dalrelia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.dalrelia.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class ActivityGalleryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnEmpty;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final RecyclerView grid;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * The constructor is private and only bind calls it, after all five lookups succeeded, so each
   * field holds a found view and is never reassigned.
   */
  private ActivityGalleryBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnEmpty, @NonNull LinearLayout empty, @NonNull RecyclerView grid,
      @NonNull ProgressBar progress, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnEmpty = btnEmpty;
    this.empty = empty;
    this.grid = grid;
    this.progress = progress;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, the root is added to parent after inflation and before binding,
   * so parent must be non-null in that case.
   */
  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGalleryBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnEmpty;
      // findChildViewById is generic, so this assignment casts the found view. A view with this id
      // but another class throws ClassCastException instead of reaching the error path, and the
      // same holds for every lookup below.
      MaterialButton btnEmpty = ViewBindings.findChildViewById(rootView, id);
      if (btnEmpty == null) {
        break missingId;
      }

      id = R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.grid;
      RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast has no check of its own, so a root that is not a LinearLayout fails here
      // even after every lookup has succeeded.
      return new ActivityGalleryBinding((LinearLayout) rootView, btnEmpty, empty, grid, progress,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
