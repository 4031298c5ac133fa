/*
 * Binds the viewer screen's layout to one typed field per required child view, so callers can
 * reach each view without repeated ID lookups. Control runs from either inflate overload, which
 * builds the tree from the activity_viewer layout, into bind. bind looks up every required child
 * of the root by resource ID and passes them all to the private constructor. An instance therefore
 * exists only once every lookup has succeeded. If any view is absent, bind throws a
 * NullPointerException naming the first missing ID, in lookup order, and no binding is returned.
 */
package app.dalrelia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.dalrelia.R;
import app.dalrelia.gallery.PaletteBarView;
import app.dalrelia.gallery.ViewerImageView;
import app.dalrelia.ui.tools.ToolsOverlayView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

/**
 * Holds final references into a single inflated view tree; the binding does not create or change
 * views after construction, it only exposes the ones bind found.
 */
public final class ActivityViewerBinding implements ViewBinding {
  /**
   * Holds the same object bind received, already cast to CoordinatorLayout; kept private and
   * reached only through getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final ImageButton btnExport;

  @NonNull
  public final MaterialButton btnReset;

  @NonNull
  public final ImageButton btnShare;

  @NonNull
  public final LinearLayout controls;

  /**
   * The three buttons dn0, dn1 and dn2 are bound as separate fields as well as through this group,
   * so callers can use either the group or a single button.
   */
  @NonNull
  public final MaterialButtonToggleGroup denoiseGroup;

  @NonNull
  public final MaterialButton dn0;

  @NonNull
  public final MaterialButton dn1;

  @NonNull
  public final MaterialButton dn2;

  @NonNull
  public final ViewerImageView image;

  @NonNull
  public final MaterialButton isoAbove;

  @NonNull
  public final MaterialButton isoBelow;

  @NonNull
  public final MaterialButton isoBetween;

  @NonNull
  public final LinearLayout isoBox;

  @NonNull
  public final LinearLayout isoColors;

  @NonNull
  public final TextView isoFraction;

  /**
   * isoAbove, isoBelow and isoBetween are also bound as their own fields alongside this group.
   */
  @NonNull
  public final MaterialButtonToggleGroup isoModeGroup;

  @NonNull
  public final TextView lblIsoA;

  @NonNull
  public final TextView noData;

  @NonNull
  public final ChipGroup paletteChips;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout rowEdge;

  @NonNull
  public final LinearLayout rowIsoB;

  @NonNull
  public final PaletteBarView scaleBar;

  @NonNull
  public final NestedScrollView sheet;

  @NonNull
  public final LinearLayout sheetContent;

  /**
   * Each slider here has a TextView of matching suffix (valEdge, valIsoA, valIsoB, valLevel,
   * valSpan); the binding stores them independently and does not link their values.
   */
  @NonNull
  public final Slider slEdge;

  @NonNull
  public final Slider slIsoA;

  @NonNull
  public final Slider slIsoB;

  @NonNull
  public final Slider slLevel;

  @NonNull
  public final Slider slSpan;

  @NonNull
  public final FrameLayout stage;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final MaterialSwitch swAuto;

  @NonNull
  public final MaterialSwitch swEdges;

  @NonNull
  public final MaterialSwitch swInvert;

  @NonNull
  public final MaterialSwitch swIso;

  @NonNull
  public final MaterialSwitch swIsoKeep;

  @NonNull
  public final MaterialSwitch swMarkers;

  @NonNull
  public final TextView title;

  /**
   * toolLine, toolNone, toolPoints and toolRect are bound both through this group and as
   * individual fields.
   */
  @NonNull
  public final MaterialButtonToggleGroup toolGroup;

  @NonNull
  public final MaterialButton toolLine;

  @NonNull
  public final MaterialButton toolNone;

  @NonNull
  public final MaterialButton toolPoints;

  @NonNull
  public final MaterialButton toolRect;

  @NonNull
  public final ToolsOverlayView tools;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView valEdge;

  @NonNull
  public final TextView valIsoA;

  @NonNull
  public final TextView valIsoB;

  @NonNull
  public final TextView valLevel;

  @NonNull
  public final TextView valSpan;

  /**
   * Private, so bind is the only way to build an instance, and each argument has been null-checked
   * there. Many parameters share a type (for example, eleven TextViews and six MaterialSwitches),
   * so if the argument order in bind drifts from this parameter order, the code still compiles but
   * wires the wrong view to a field.
   */
  private ActivityViewerBinding(@NonNull CoordinatorLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnDelete, @NonNull ImageButton btnExport, @NonNull MaterialButton btnReset,
      @NonNull ImageButton btnShare, @NonNull LinearLayout controls,
      @NonNull MaterialButtonToggleGroup denoiseGroup, @NonNull MaterialButton dn0, @NonNull MaterialButton dn1,
      @NonNull MaterialButton dn2, @NonNull ViewerImageView image, @NonNull MaterialButton isoAbove,
      @NonNull MaterialButton isoBelow, @NonNull MaterialButton isoBetween, @NonNull LinearLayout isoBox,
      @NonNull LinearLayout isoColors, @NonNull TextView isoFraction,
      @NonNull MaterialButtonToggleGroup isoModeGroup, @NonNull TextView lblIsoA, @NonNull TextView noData,
      @NonNull ChipGroup paletteChips, @NonNull ProgressBar progress, @NonNull LinearLayout rowEdge,
      @NonNull LinearLayout rowIsoB, @NonNull PaletteBarView scaleBar, @NonNull NestedScrollView sheet,
      @NonNull LinearLayout sheetContent, @NonNull Slider slEdge, @NonNull Slider slIsoA,
      @NonNull Slider slIsoB, @NonNull Slider slLevel, @NonNull Slider slSpan, @NonNull FrameLayout stage,
      @NonNull TextView subtitle, @NonNull MaterialSwitch swAuto, @NonNull MaterialSwitch swEdges,
      @NonNull MaterialSwitch swInvert, @NonNull MaterialSwitch swIso, @NonNull MaterialSwitch swIsoKeep,
      @NonNull MaterialSwitch swMarkers, @NonNull TextView title,
      @NonNull MaterialButtonToggleGroup toolGroup, @NonNull MaterialButton toolLine,
      @NonNull MaterialButton toolNone, @NonNull MaterialButton toolPoints, @NonNull MaterialButton toolRect,
      @NonNull ToolsOverlayView tools, @NonNull LinearLayout topBar, @NonNull TextView valEdge,
      @NonNull TextView valIsoA, @NonNull TextView valIsoB, @NonNull TextView valLevel,
      @NonNull TextView valSpan) {
    // Plain assignments with no checks of their own; the non-null guarantee comes entirely from
    // bind.
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDelete = btnDelete;
    this.btnExport = btnExport;
    this.btnReset = btnReset;
    this.btnShare = btnShare;
    this.controls = controls;
    this.denoiseGroup = denoiseGroup;
    this.dn0 = dn0;
    this.dn1 = dn1;
    this.dn2 = dn2;
    this.image = image;
    this.isoAbove = isoAbove;
    this.isoBelow = isoBelow;
    this.isoBetween = isoBetween;
    this.isoBox = isoBox;
    this.isoColors = isoColors;
    this.isoFraction = isoFraction;
    this.isoModeGroup = isoModeGroup;
    this.lblIsoA = lblIsoA;
    this.noData = noData;
    this.paletteChips = paletteChips;
    this.progress = progress;
    this.rowEdge = rowEdge;
    this.rowIsoB = rowIsoB;
    this.scaleBar = scaleBar;
    this.sheet = sheet;
    this.sheetContent = sheetContent;
    this.slEdge = slEdge;
    this.slIsoA = slIsoA;
    this.slIsoB = slIsoB;
    this.slLevel = slLevel;
    this.slSpan = slSpan;
    this.stage = stage;
    this.subtitle = subtitle;
    this.swAuto = swAuto;
    this.swEdges = swEdges;
    this.swInvert = swInvert;
    this.swIso = swIso;
    this.swIsoKeep = swIsoKeep;
    this.swMarkers = swMarkers;
    this.title = title;
    this.toolGroup = toolGroup;
    this.toolLine = toolLine;
    this.toolNone = toolNone;
    this.toolPoints = toolPoints;
    this.toolRect = toolRect;
    this.tools = tools;
    this.topBar = topBar;
    this.valEdge = valEdge;
    this.valIsoA = valIsoA;
    this.valIsoB = valIsoB;
    this.valLevel = valLevel;
    this.valSpan = valSpan;
  }

  /**
   * Narrows the ViewBinding return type to CoordinatorLayout, so callers get the concrete root
   * without a cast, for example to pass to Activity.setContentView.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload for inflating a detached tree.
   */
  @NonNull
  public static ActivityViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout parameters are not resolved against any
    // container, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root rather than the
    // parent; a non-null parent is still used to generate layout parameters for that root.
    View root = inflater.inflate(R.layout.activity_viewer, parent, false);
    // Attaching is done manually so that root remains the layout root for bind. A true flag with a
    // null parent throws NullPointerException at addView, so callers must supply a parent whenever
    // they ask to attach.
    if (attachToParent) {
      // The view is attached before bind runs, so if bind then throws, the view stays in the
      // parent.
      parent.addView(root);
    }
    // Shares all lookup and error handling with callers that inflated the tree themselves.
    return bind(root);
  }

  /**
   * Accepts a tree built elsewhere, so long as it carries every required ID. The root must be a
   * CoordinatorLayout; otherwise the cast at construction throws ClassCastException, and it does
   * so only after all child lookups have passed.
   */
  @NonNull
  public static ActivityViewerBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out with its ID so the error can name it.
    int id;
    // The block can only end in two ways: by returning a full binding or by breaking out. A break
    // skips the return and falls through to the throw below, so no partly filled binding can ever
    // escape.
    missingId: {
      id = R.id.btnBack;
      // findChildViewById is generic, so its result is assigned to the declared type without an
      // explicit cast. A view that has this ID but an incompatible class throws ClassCastException
      // here rather than triggering the missing-ID path.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // Lookups run in a fixed order and stop at the first null, so a layout missing several views
      // reports only the earliest one in this sequence.
      id = R.id.btnDelete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnExport;
      ImageButton btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.btnReset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnShare;
      ImageButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.controls;
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.denoiseGroup;
      MaterialButtonToggleGroup denoiseGroup = ViewBindings.findChildViewById(rootView, id);
      if (denoiseGroup == null) {
        break missingId;
      }

      id = R.id.dn0;
      MaterialButton dn0 = ViewBindings.findChildViewById(rootView, id);
      if (dn0 == null) {
        break missingId;
      }

      id = R.id.dn1;
      MaterialButton dn1 = ViewBindings.findChildViewById(rootView, id);
      if (dn1 == null) {
        break missingId;
      }

      id = R.id.dn2;
      MaterialButton dn2 = ViewBindings.findChildViewById(rootView, id);
      if (dn2 == null) {
        break missingId;
      }

      // Custom view classes are found the same way; the view with this ID must be a
      // ViewerImageView or a subclass of it.
      id = R.id.image;
      ViewerImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.isoAbove;
      MaterialButton isoAbove = ViewBindings.findChildViewById(rootView, id);
      if (isoAbove == null) {
        break missingId;
      }

      id = R.id.isoBelow;
      MaterialButton isoBelow = ViewBindings.findChildViewById(rootView, id);
      if (isoBelow == null) {
        break missingId;
      }

      id = R.id.isoBetween;
      MaterialButton isoBetween = ViewBindings.findChildViewById(rootView, id);
      if (isoBetween == null) {
        break missingId;
      }

      id = R.id.isoBox;
      LinearLayout isoBox = ViewBindings.findChildViewById(rootView, id);
      if (isoBox == null) {
        break missingId;
      }

      id = R.id.isoColors;
      LinearLayout isoColors = ViewBindings.findChildViewById(rootView, id);
      if (isoColors == null) {
        break missingId;
      }

      id = R.id.isoFraction;
      TextView isoFraction = ViewBindings.findChildViewById(rootView, id);
      if (isoFraction == null) {
        break missingId;
      }

      id = R.id.isoModeGroup;
      MaterialButtonToggleGroup isoModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (isoModeGroup == null) {
        break missingId;
      }

      id = R.id.lblIsoA;
      TextView lblIsoA = ViewBindings.findChildViewById(rootView, id);
      if (lblIsoA == null) {
        break missingId;
      }

      id = R.id.noData;
      TextView noData = ViewBindings.findChildViewById(rootView, id);
      if (noData == null) {
        break missingId;
      }

      id = R.id.paletteChips;
      ChipGroup paletteChips = ViewBindings.findChildViewById(rootView, id);
      if (paletteChips == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.rowEdge;
      LinearLayout rowEdge = ViewBindings.findChildViewById(rootView, id);
      if (rowEdge == null) {
        break missingId;
      }

      id = R.id.rowIsoB;
      LinearLayout rowIsoB = ViewBindings.findChildViewById(rootView, id);
      if (rowIsoB == null) {
        break missingId;
      }

      // Same rule for the custom PaletteBarView: both the ID and a compatible class are required.
      id = R.id.scaleBar;
      PaletteBarView scaleBar = ViewBindings.findChildViewById(rootView, id);
      if (scaleBar == null) {
        break missingId;
      }

      // The container views (sheet, sheetContent, stage, topBar and others) are required just like
      // the interactive controls, so removing a wrapper from the layout fails here even if no code
      // uses that wrapper.
      id = R.id.sheet;
      NestedScrollView sheet = ViewBindings.findChildViewById(rootView, id);
      if (sheet == null) {
        break missingId;
      }

      id = R.id.sheetContent;
      LinearLayout sheetContent = ViewBindings.findChildViewById(rootView, id);
      if (sheetContent == null) {
        break missingId;
      }

      id = R.id.slEdge;
      Slider slEdge = ViewBindings.findChildViewById(rootView, id);
      if (slEdge == null) {
        break missingId;
      }

      id = R.id.slIsoA;
      Slider slIsoA = ViewBindings.findChildViewById(rootView, id);
      if (slIsoA == null) {
        break missingId;
      }

      id = R.id.slIsoB;
      Slider slIsoB = ViewBindings.findChildViewById(rootView, id);
      if (slIsoB == null) {
        break missingId;
      }

      id = R.id.slLevel;
      Slider slLevel = ViewBindings.findChildViewById(rootView, id);
      if (slLevel == null) {
        break missingId;
      }

      id = R.id.slSpan;
      Slider slSpan = ViewBindings.findChildViewById(rootView, id);
      if (slSpan == null) {
        break missingId;
      }

      id = R.id.stage;
      FrameLayout stage = ViewBindings.findChildViewById(rootView, id);
      if (stage == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.swAuto;
      MaterialSwitch swAuto = ViewBindings.findChildViewById(rootView, id);
      if (swAuto == null) {
        break missingId;
      }

      id = R.id.swEdges;
      MaterialSwitch swEdges = ViewBindings.findChildViewById(rootView, id);
      if (swEdges == null) {
        break missingId;
      }

      id = R.id.swInvert;
      MaterialSwitch swInvert = ViewBindings.findChildViewById(rootView, id);
      if (swInvert == null) {
        break missingId;
      }

      id = R.id.swIso;
      MaterialSwitch swIso = ViewBindings.findChildViewById(rootView, id);
      if (swIso == null) {
        break missingId;
      }

      id = R.id.swIsoKeep;
      MaterialSwitch swIsoKeep = ViewBindings.findChildViewById(rootView, id);
      if (swIsoKeep == null) {
        break missingId;
      }

      id = R.id.swMarkers;
      MaterialSwitch swMarkers = ViewBindings.findChildViewById(rootView, id);
      if (swMarkers == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolGroup;
      MaterialButtonToggleGroup toolGroup = ViewBindings.findChildViewById(rootView, id);
      if (toolGroup == null) {
        break missingId;
      }

      id = R.id.toolLine;
      MaterialButton toolLine = ViewBindings.findChildViewById(rootView, id);
      if (toolLine == null) {
        break missingId;
      }

      id = R.id.toolNone;
      MaterialButton toolNone = ViewBindings.findChildViewById(rootView, id);
      if (toolNone == null) {
        break missingId;
      }

      id = R.id.toolPoints;
      MaterialButton toolPoints = ViewBindings.findChildViewById(rootView, id);
      if (toolPoints == null) {
        break missingId;
      }

      id = R.id.toolRect;
      MaterialButton toolRect = ViewBindings.findChildViewById(rootView, id);
      if (toolRect == null) {
        break missingId;
      }

      // The ToolsOverlayView is looked up separately from the tool buttons; finding the buttons
      // says nothing about whether this overlay exists.
      id = R.id.tools;
      ToolsOverlayView tools = ViewBindings.findChildViewById(rootView, id);
      if (tools == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.valEdge;
      TextView valEdge = ViewBindings.findChildViewById(rootView, id);
      if (valEdge == null) {
        break missingId;
      }

      id = R.id.valIsoA;
      TextView valIsoA = ViewBindings.findChildViewById(rootView, id);
      if (valIsoA == null) {
        break missingId;
      }

      id = R.id.valIsoB;
      TextView valIsoB = ViewBindings.findChildViewById(rootView, id);
      if (valIsoB == null) {
        break missingId;
      }

      id = R.id.valLevel;
      TextView valLevel = ViewBindings.findChildViewById(rootView, id);
      if (valLevel == null) {
        break missingId;
      }

      // Last check: past this point every local is non-null and of its declared type.
      id = R.id.valSpan;
      TextView valSpan = ViewBindings.findChildViewById(rootView, id);
      if (valSpan == null) {
        break missingId;
      }

      // This is the only construction site. Arguments follow the constructor's parameter order
      // exactly, and the root cast is the last step that can fail.
      return new ActivityViewerBinding((CoordinatorLayout) rootView, btnBack, btnDelete, btnExport,
          btnReset, btnShare, controls, denoiseGroup, dn0, dn1, dn2, image, isoAbove, isoBelow,
          isoBetween, isoBox, isoColors, isoFraction, isoModeGroup, lblIsoA, noData, paletteChips,
          progress, rowEdge, rowIsoB, scaleBar, sheet, sheetContent, slEdge, slIsoA, slIsoB, slLevel,
          slSpan, stage, subtitle, swAuto, swEdges, swInvert, swIso, swIsoKeep, swMarkers, title,
          toolGroup, toolLine, toolNone, toolPoints, toolRect, tools, topBar, valEdge, valIsoA,
          valIsoB, valLevel, valSpan);
    }
    // Turns the numeric ID left in id into its full resource name, so the message identifies the
    // view by name rather than by number. getResourceName throws Resources.NotFoundException if
    // the ID is not known to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException matches the @NonNull contract that a field would otherwise have broken.
    // The message is the fixed prefix followed by the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
