/*
 * Binds the activity_phone_heat layout's views to final public fields. These include a scroll
 * view, cards, chips, a slider, a switch, buttons, many text views and the custom HeatGraphView
 * and HeadroomBarView. inflate builds the layout and always hands its root to bind. bind looks up
 * forty-one ids among the root's descendants in alphabetical order and casts the root itself for
 * the root field. Only when every lookup succeeds does it call the private constructor; callers
 * then use getRoot as the content view and read or wire the fields.
 */
package app.dalrelia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.dalrelia.R;
import app.dalrelia.heat.HeadroomBarView;
import app.dalrelia.heat.HeatGraphView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

public final class ActivityPhoneHeatBinding implements ViewBinding {
  /**
   * getRoot returns this field. It is the same object as the public root field, because both come
   * from casting the view passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView alertBanner;

  @NonNull
  public final Slider alertSlider;

  @NonNull
  public final MaterialSwitch alertSwitch;

  @NonNull
  public final TextView alertText;

  @NonNull
  public final TextView alertThresholdText;

  @NonNull
  public final TextView batteryExtra;

  @NonNull
  public final TextView batteryHealth;

  @NonNull
  public final TextView batteryRange;

  @NonNull
  public final TextView batteryValue;

  /**
   * The four Chip fields and seriesGroup are each found on their own by id, and bind never checks
   * that the chips sit inside that ChipGroup.
   */
  @NonNull
  public final Chip chipBattery;

  @NonNull
  public final Chip chipCamera;

  @NonNull
  public final Chip chipCpu;

  @NonNull
  public final Chip chipSkin;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView currentDir;

  @NonNull
  public final TextView currentValue;

  @NonNull
  public final MaterialButton exportCsv;

  @NonNull
  public final TextView forecastValue;

  /**
   * The field is typed as the app's HeatGraphView, so callers can use it without a cast. A graph
   * id on a view of another class fails inside bind, so a returned binding always holds one.
   */
  @NonNull
  public final HeatGraphView graph;

  @NonNull
  public final TextView graphOrigin;

  @NonNull
  public final TextView graphTitle;

  /**
   * Like graph, this is an app.dalrelia.heat type, so changing that class's name or package means
   * changing this field, the constructor parameter and the lookup together.
   */
  @NonNull
  public final HeadroomBarView headroomBar;

  @NonNull
  public final TextView headroomNowLabel;

  @NonNull
  public final TextView headroomPct;

  @NonNull
  public final TextView headroomValue;

  @NonNull
  public final LinearLayout hwAll;

  @NonNull
  public final MaterialCardView hwCard;

  @NonNull
  public final LinearLayout hwGroups;

  @NonNull
  public final TextView hwStatus;

  @NonNull
  public final MaterialButton hwToggle;

  @NonNull
  public final TextView powerValue;

  /**
   * This view is not found by id: it is the bound root itself, so it can never be the missing view
   * named in bind's error message.
   */
  @NonNull
  public final LinearLayout root;

  /**
   * Every lookup searches from the root, so views looked up after scroll are found whether or not
   * they sit inside it.
   */
  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final ChipGroup seriesGroup;

  @NonNull
  public final LinearLayout skinRow;

  @NonNull
  public final TextView skinValue;

  @NonNull
  public final TextView statusDesc;

  @NonNull
  public final TextView statusValue;

  @NonNull
  public final TextView thresholdsText;

  @NonNull
  public final MaterialCardView tipsCard;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView voltageValue;

  /**
   * The constructor is private and called only from bind, after all forty-one lookups returned
   * non-null. The parameter order follows the alphabetical field order. Swapping two adjacent
   * TextView parameters would still compile but would store each view in the other's field.
   */
  private ActivityPhoneHeatBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView alertBanner, @NonNull Slider alertSlider,
      @NonNull MaterialSwitch alertSwitch, @NonNull TextView alertText,
      @NonNull TextView alertThresholdText, @NonNull TextView batteryExtra,
      @NonNull TextView batteryHealth, @NonNull TextView batteryRange,
      @NonNull TextView batteryValue, @NonNull Chip chipBattery, @NonNull Chip chipCamera,
      @NonNull Chip chipCpu, @NonNull Chip chipSkin, @NonNull LinearLayout content,
      @NonNull TextView currentDir, @NonNull TextView currentValue,
      @NonNull MaterialButton exportCsv, @NonNull TextView forecastValue,
      @NonNull HeatGraphView graph, @NonNull TextView graphOrigin, @NonNull TextView graphTitle,
      @NonNull HeadroomBarView headroomBar, @NonNull TextView headroomNowLabel,
      @NonNull TextView headroomPct, @NonNull TextView headroomValue, @NonNull LinearLayout hwAll,
      @NonNull MaterialCardView hwCard, @NonNull LinearLayout hwGroups,
      @NonNull TextView hwStatus, @NonNull MaterialButton hwToggle,
      @NonNull TextView powerValue, @NonNull LinearLayout root,
      @NonNull NestedScrollView scroll, @NonNull ChipGroup seriesGroup,
      @NonNull LinearLayout skinRow, @NonNull TextView skinValue, @NonNull TextView statusDesc,
      @NonNull TextView statusValue, @NonNull TextView thresholdsText,
      @NonNull MaterialCardView tipsCard, @NonNull MaterialToolbar toolbar,
      @NonNull TextView voltageValue) {
    this.rootView = rootView;
    this.alertBanner = alertBanner;
    this.alertSlider = alertSlider;
    this.alertSwitch = alertSwitch;
    this.alertText = alertText;
    this.alertThresholdText = alertThresholdText;
    this.batteryExtra = batteryExtra;
    this.batteryHealth = batteryHealth;
    this.batteryRange = batteryRange;
    this.batteryValue = batteryValue;
    this.chipBattery = chipBattery;
    this.chipCamera = chipCamera;
    this.chipCpu = chipCpu;
    this.chipSkin = chipSkin;
    this.content = content;
    this.currentDir = currentDir;
    this.currentValue = currentValue;
    this.exportCsv = exportCsv;
    this.forecastValue = forecastValue;
    this.graph = graph;
    this.graphOrigin = graphOrigin;
    this.graphTitle = graphTitle;
    this.headroomBar = headroomBar;
    this.headroomNowLabel = headroomNowLabel;
    this.headroomPct = headroomPct;
    this.headroomValue = headroomValue;
    this.hwAll = hwAll;
    this.hwCard = hwCard;
    this.hwGroups = hwGroups;
    this.hwStatus = hwStatus;
    this.hwToggle = hwToggle;
    this.powerValue = powerValue;
    this.root = root;
    this.scroll = scroll;
    this.seriesGroup = seriesGroup;
    this.skinRow = skinRow;
    this.skinValue = skinValue;
    this.statusDesc = statusDesc;
    this.statusValue = statusValue;
    this.thresholdsText = thresholdsText;
    this.tipsCard = tipsCard;
    this.toolbar = toolbar;
    this.voltageValue = voltageValue;
  }

  /**
   * Returns the view bind received, typed as LinearLayout through the cast done there.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * This shorthand inflates with no parent and no attaching, so the inflater has no container from
   * which to build the root's layout parameters.
   */
  @NonNull
  public static ActivityPhoneHeatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating and attaching are split. The inflater always gets attachToRoot false, so it returns
   * the layout's own root rather than parent, and binding always starts from that root.
   */
  @NonNull
  public static ActivityPhoneHeatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_phone_heat, parent, false);
    // addView is called directly on parent, so a true flag with a null parent fails here before
    // any binding happens.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose descendants carry these ids, including one inflated elsewhere. Lookups
   * stop at the first absent id, so the error names only that id even when later ones are missing
   * too.
   */
  @NonNull
  public static ActivityPhoneHeatBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported by name.
    int id;
    // Each failed check breaks to the single error path after this block, and the only normal exit
    // is the return inside it, so no view needs its own throw.
    missingId: {
      id = R.id.alertBanner;
      // findChildViewById is generic, so this assignment casts the found view. A view with this id
      // but another class throws ClassCastException instead of breaking, and the same holds for
      // every lookup below.
      MaterialCardView alertBanner = ViewBindings.findChildViewById(rootView, id);
      if (alertBanner == null) {
        break missingId;
      }

      id = R.id.alertSlider;
      Slider alertSlider = ViewBindings.findChildViewById(rootView, id);
      if (alertSlider == null) {
        break missingId;
      }

      id = R.id.alertSwitch;
      MaterialSwitch alertSwitch = ViewBindings.findChildViewById(rootView, id);
      if (alertSwitch == null) {
        break missingId;
      }

      id = R.id.alertText;
      TextView alertText = ViewBindings.findChildViewById(rootView, id);
      if (alertText == null) {
        break missingId;
      }

      id = R.id.alertThresholdText;
      TextView alertThresholdText = ViewBindings.findChildViewById(rootView, id);
      if (alertThresholdText == null) {
        break missingId;
      }

      id = R.id.batteryExtra;
      TextView batteryExtra = ViewBindings.findChildViewById(rootView, id);
      if (batteryExtra == null) {
        break missingId;
      }

      id = R.id.batteryHealth;
      TextView batteryHealth = ViewBindings.findChildViewById(rootView, id);
      if (batteryHealth == null) {
        break missingId;
      }

      id = R.id.batteryRange;
      TextView batteryRange = ViewBindings.findChildViewById(rootView, id);
      if (batteryRange == null) {
        break missingId;
      }

      id = R.id.batteryValue;
      TextView batteryValue = ViewBindings.findChildViewById(rootView, id);
      if (batteryValue == null) {
        break missingId;
      }

      id = R.id.chipBattery;
      Chip chipBattery = ViewBindings.findChildViewById(rootView, id);
      if (chipBattery == null) {
        break missingId;
      }

      id = R.id.chipCamera;
      Chip chipCamera = ViewBindings.findChildViewById(rootView, id);
      if (chipCamera == null) {
        break missingId;
      }

      id = R.id.chipCpu;
      Chip chipCpu = ViewBindings.findChildViewById(rootView, id);
      if (chipCpu == null) {
        break missingId;
      }

      id = R.id.chipSkin;
      Chip chipSkin = ViewBindings.findChildViewById(rootView, id);
      if (chipSkin == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.currentDir;
      TextView currentDir = ViewBindings.findChildViewById(rootView, id);
      if (currentDir == null) {
        break missingId;
      }

      id = R.id.currentValue;
      TextView currentValue = ViewBindings.findChildViewById(rootView, id);
      if (currentValue == null) {
        break missingId;
      }

      id = R.id.exportCsv;
      MaterialButton exportCsv = ViewBindings.findChildViewById(rootView, id);
      if (exportCsv == null) {
        break missingId;
      }

      id = R.id.forecastValue;
      TextView forecastValue = ViewBindings.findChildViewById(rootView, id);
      if (forecastValue == null) {
        break missingId;
      }

      id = R.id.graph;
      // Example: if the layout declared graph as a plain View, the lookup finds it but the cast to
      // HeatGraphView throws ClassCastException, so neither the missing-view message nor any later
      // lookup is reached.
      HeatGraphView graph = ViewBindings.findChildViewById(rootView, id);
      if (graph == null) {
        break missingId;
      }

      id = R.id.graphOrigin;
      TextView graphOrigin = ViewBindings.findChildViewById(rootView, id);
      if (graphOrigin == null) {
        break missingId;
      }

      id = R.id.graphTitle;
      TextView graphTitle = ViewBindings.findChildViewById(rootView, id);
      if (graphTitle == null) {
        break missingId;
      }

      id = R.id.headroomBar;
      HeadroomBarView headroomBar = ViewBindings.findChildViewById(rootView, id);
      if (headroomBar == null) {
        break missingId;
      }

      id = R.id.headroomNowLabel;
      TextView headroomNowLabel = ViewBindings.findChildViewById(rootView, id);
      if (headroomNowLabel == null) {
        break missingId;
      }

      id = R.id.headroomPct;
      TextView headroomPct = ViewBindings.findChildViewById(rootView, id);
      if (headroomPct == null) {
        break missingId;
      }

      id = R.id.headroomValue;
      TextView headroomValue = ViewBindings.findChildViewById(rootView, id);
      if (headroomValue == null) {
        break missingId;
      }

      id = R.id.hwAll;
      LinearLayout hwAll = ViewBindings.findChildViewById(rootView, id);
      if (hwAll == null) {
        break missingId;
      }

      id = R.id.hwCard;
      MaterialCardView hwCard = ViewBindings.findChildViewById(rootView, id);
      if (hwCard == null) {
        break missingId;
      }

      id = R.id.hwGroups;
      LinearLayout hwGroups = ViewBindings.findChildViewById(rootView, id);
      if (hwGroups == null) {
        break missingId;
      }

      id = R.id.hwStatus;
      TextView hwStatus = ViewBindings.findChildViewById(rootView, id);
      if (hwStatus == null) {
        break missingId;
      }

      id = R.id.hwToggle;
      MaterialButton hwToggle = ViewBindings.findChildViewById(rootView, id);
      if (hwToggle == null) {
        break missingId;
      }

      id = R.id.powerValue;
      TextView powerValue = ViewBindings.findChildViewById(rootView, id);
      if (powerValue == null) {
        break missingId;
      }

      // The root is cast at its alphabetical place among the lookups, after the first thirty-one
      // have run. It cannot be missing, but a root that is not a LinearLayout throws
      // ClassCastException here.
      LinearLayout root = (LinearLayout) rootView;

      // id still holds R.id.powerValue at this point, because the root step does not set it, and
      // the next line overwrites it before any break can happen.
      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.seriesGroup;
      ChipGroup seriesGroup = ViewBindings.findChildViewById(rootView, id);
      if (seriesGroup == null) {
        break missingId;
      }

      id = R.id.skinRow;
      LinearLayout skinRow = ViewBindings.findChildViewById(rootView, id);
      if (skinRow == null) {
        break missingId;
      }

      id = R.id.skinValue;
      TextView skinValue = ViewBindings.findChildViewById(rootView, id);
      if (skinValue == null) {
        break missingId;
      }

      id = R.id.statusDesc;
      TextView statusDesc = ViewBindings.findChildViewById(rootView, id);
      if (statusDesc == null) {
        break missingId;
      }

      id = R.id.statusValue;
      TextView statusValue = ViewBindings.findChildViewById(rootView, id);
      if (statusValue == null) {
        break missingId;
      }

      id = R.id.thresholdsText;
      TextView thresholdsText = ViewBindings.findChildViewById(rootView, id);
      if (thresholdsText == null) {
        break missingId;
      }

      id = R.id.tipsCard;
      MaterialCardView tipsCard = ViewBindings.findChildViewById(rootView, id);
      if (tipsCard == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.voltageValue;
      TextView voltageValue = ViewBindings.findChildViewById(rootView, id);
      if (voltageValue == null) {
        break missingId;
      }

      // This point is reached only when every lookup succeeded. rootView is cast again for the
      // private field, giving the same object as root.
      return new ActivityPhoneHeatBinding((LinearLayout) rootView, alertBanner, alertSlider,
          alertSwitch, alertText, alertThresholdText, batteryExtra, batteryHealth, batteryRange,
          batteryValue, chipBattery, chipCamera, chipCpu, chipSkin, content, currentDir,
          currentValue, exportCsv, forecastValue, graph, graphOrigin, graphTitle, headroomBar,
          headroomNowLabel, headroomPct, headroomValue, hwAll, hwCard, hwGroups, hwStatus, hwToggle,
          powerValue, root, scroll, seriesGroup, skinRow, skinValue, statusDesc, statusValue,
          thresholdsText, tipsCard, toolbar, voltageValue);
    }
    // The name has the form package:type/entry, for example "app.dalrelia:id/graph". This lets the
    // message name the view instead of giving a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Example: with both tipsCard and voltageValue absent, the break happens at tipsCard, so the
    // message ends in that entry name and voltageValue goes unreported until tipsCard is restored.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
