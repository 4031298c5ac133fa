/*
 * Binds the activity_about layout's views to final fields. inflate builds the layout and always
 * hands its root to bind. bind looks up six ids among the root's descendants and casts the root
 * itself, then passes everything to the private constructor. If any lookup fails, bind throws
 * before an instance exists. Callers then use getRoot as the content view and reach the toolbar,
 * text views and content container through the public fields.
 */
package app.dalrelia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.dalrelia.R;

import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityAboutBinding implements ViewBinding {
  /**
   * This is the same object as the public root field, because both come from casting the view
   * passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView linkGithub;

  @NonNull
  public final TextView linkMail;

  @NonNull
  public final TextView linkWeb;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView version;

  private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout content,
      @NonNull TextView linkGithub, @NonNull TextView linkMail, @NonNull TextView linkWeb,
      @NonNull LinearLayout root, @NonNull MaterialToolbar toolbar, @NonNull TextView version) {
    this.rootView = rootView;
    this.content = content;
    this.linkGithub = linkGithub;
    this.linkMail = linkMail;
    this.linkWeb = linkWeb;
    this.root = root;
    this.toolbar = toolbar;
    this.version = version;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater only with attachToRoot false, so it can shape the root's
   * layout parameters without attaching it. Attaching is a separate addView call, so
   * attachToParent true needs a non-null parent.
   */
  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.linkGithub;
      TextView linkGithub = ViewBindings.findChildViewById(rootView, id);
      if (linkGithub == null) {
        break missingId;
      }

      id = R.id.linkMail;
      TextView linkMail = ViewBindings.findChildViewById(rootView, id);
      if (linkMail == null) {
        break missingId;
      }

      id = R.id.linkWeb;
      TextView linkWeb = ViewBindings.findChildViewById(rootView, id);
      if (linkWeb == null) {
        break missingId;
      }

      // The root is cast, not looked up, so it can never be the missing view. A root that is not a
      // LinearLayout throws ClassCastException here instead.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      return new ActivityAboutBinding((LinearLayout) rootView, content, linkGithub, linkMail,
          linkWeb, root, toolbar, version);
    }
    // Example: if linkMail is absent, id still holds R.id.linkMail when the break lands here, so
    // the message names it, and linkWeb, toolbar and version are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
