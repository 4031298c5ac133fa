/*
 * Wraps the settings screen layout so callers reach its toolbar, scroll area, content column,
 * reset button and seven section containers through typed fields instead of repeated id lookups.
 * Either inflate overload builds the view tree and passes it to bind, which resolves every
 * required child once and fails fast if any is absent. The instance only holds references; it does
 * not own or change the views. getRoot hands back the same top-level view that the root field
 * points to.
 */
package app.dalrelia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.dalrelia.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

/** Dalrelia 设置页根布局绑定（重置按钮/设置区块/关于）。 */
public final class ActivitySettingsBinding implements ViewBinding {
    /**
     * Backs getRoot; after bind it is the very object stored in root.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton btnReset;

    @NonNull
    public final LinearLayout content;

    /**
     * Not found by id: bind casts the top-level view itself, so this field and getRoot always
     * refer to one view.
     */
    @NonNull
    public final LinearLayout root;

    @NonNull
    public final NestedScrollView scroll;

    @NonNull
    public final LinearLayout secAbout;

    @NonNull
    public final LinearLayout secAlarm;

    @NonNull
    public final LinearLayout secCapture;

    @NonNull
    public final LinearLayout secImage;

    @NonNull
    public final LinearLayout secIsotherm;

    @NonNull
    public final LinearLayout secMeasure;

    @NonNull
    public final LinearLayout secScreen;

    @NonNull
    public final MaterialToolbar toolbar;

    /**
     * Only reached from bind once every lookup has succeeded, which is what lets every field be
     * marked non-null.
     */
    private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnReset,
            @NonNull LinearLayout content, @NonNull LinearLayout root, @NonNull NestedScrollView scroll,
            @NonNull LinearLayout secAbout, @NonNull LinearLayout secAlarm, @NonNull LinearLayout secCapture,
            @NonNull LinearLayout secImage, @NonNull LinearLayout secIsotherm, @NonNull LinearLayout secMeasure,
            @NonNull LinearLayout secScreen, @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.btnReset = btnReset;
        this.content = content;
        this.root = root;
        this.scroll = scroll;
        this.secAbout = secAbout;
        this.secAlarm = secAlarm;
        this.secCapture = secCapture;
        this.secImage = secImage;
        this.secIsotherm = secIsotherm;
        this.secMeasure = secMeasure;
        this.secScreen = secScreen;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, layout parameters declared on the layout's root element are not resolved
        // against any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The layout is always inflated detached and added by hand afterwards, so passing
        // attachToParent true with a null parent fails at addView with a NullPointerException.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        // Set before each lookup so that, when a lookup breaks out of the block, it still names
        // the view that was missing.
        int id;
        // Any break skips the return below and falls through to the throw, so at most one missing
        // view is reported: the first absent one in this lookup order.
        missingId:
        {
            id = R.id.btnReset;
            // findChildViewById searches the views below rootView for the id and returns null when
            // none matches, which triggers the break.
            MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
            if (btnReset == null) {
                break missingId;
            }

            id = R.id.content;
            LinearLayout content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout's top element is not a LinearLayout.
            LinearLayout root = (LinearLayout) rootView;

            id = R.id.scroll;
            NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
            if (scroll == null) {
                break missingId;
            }

            id = R.id.secAbout;
            LinearLayout secAbout = ViewBindings.findChildViewById(rootView, id);
            if (secAbout == null) {
                break missingId;
            }

            id = R.id.secAlarm;
            LinearLayout secAlarm = ViewBindings.findChildViewById(rootView, id);
            if (secAlarm == null) {
                break missingId;
            }

            id = R.id.secCapture;
            LinearLayout secCapture = ViewBindings.findChildViewById(rootView, id);
            if (secCapture == null) {
                break missingId;
            }

            id = R.id.secImage;
            LinearLayout secImage = ViewBindings.findChildViewById(rootView, id);
            if (secImage == null) {
                break missingId;
            }

            id = R.id.secIsotherm;
            LinearLayout secIsotherm = ViewBindings.findChildViewById(rootView, id);
            if (secIsotherm == null) {
                break missingId;
            }

            id = R.id.secMeasure;
            LinearLayout secMeasure = ViewBindings.findChildViewById(rootView, id);
            if (secMeasure == null) {
                break missingId;
            }

            id = R.id.secScreen;
            LinearLayout secScreen = ViewBindings.findChildViewById(rootView, id);
            if (secScreen == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            return new ActivitySettingsBinding((LinearLayout) rootView, btnReset, content, root, scroll, secAbout,
                    secAlarm, secCapture, secImage, secIsotherm, secMeasure, secScreen, toolbar);
        }
        // getResourceName turns the numeric id into a readable package:type/name string, so a
        // missing toolbar yields a message ending in id/toolbar.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
