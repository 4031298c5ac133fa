/*
 * Holds typed references to the views of the main activity layout, so callers can reach each
 * widget without doing their own id lookups. A caller gets an instance from inflate, which
 * inflates the layout resource and passes the result to bind, or calls bind directly on a
 * hierarchy that is already inflated. bind looks up each required child by id in a fixed order and
 * stops at the first one that is absent, throwing with that id's resource name. When every lookup
 * succeeds, it passes all the found views to the private constructor. The fields are final, so the
 * binding records the views present when bind ran; views added or replaced later are not reflected
 * here.
 */
package app.dalrelia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.dalrelia.R;
import app.dalrelia.ui.ScaleBarView;
import app.dalrelia.ui.ThermalView;
import app.dalrelia.ui.tools.HistogramView;
import app.dalrelia.ui.tools.ToolsOverlayView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.Chip;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;
import com.google.android.material.tabs.TabLayout;

// ViewBinding 类（与 activity_main.xml 一一对应）
public final class ActivityMainBinding implements ViewBinding {
    /**
     * This is the top of the bound hierarchy and is returned by getRoot. It is the same object
     * later stored in the public root field, because bind derives both from one cast of the view
     * it was given.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final View alarmBorder;
    @NonNull
    public final LinearLayout alarmOptions;
    @NonNull
    public final LinearLayout bottomPanel;
    @NonNull
    public final MaterialButton btnBackToCamera;
    @NonNull
    public final ImageButton btnCapture;
    @NonNull
    public final MaterialButton btnClearTools;
    /**
     * btnDenoise0 to btnDenoise2, like the other numbered and named Button fields, are typed only
     * as Button. Any Button subclass found under these ids, MaterialButton included, satisfies the
     * type, but only Button members are reachable without a cast.
     */
    @NonNull
    public final Button btnDenoise0;
    @NonNull
    public final Button btnDenoise1;
    @NonNull
    public final Button btnDenoise2;
    @NonNull
    public final ImageButton btnFlip;
    @NonNull
    public final ImageButton btnFreeze;
    /**
     * Despite its prefix, this field is declared as ShapeableImageView rather than a button type.
     * The layout must therefore hold that class, or a subclass of it, under this id for bind to
     * succeed.
     */
    @NonNull
    public final ShapeableImageView btnGallery;
    @NonNull
    public final ImageButton btnImport;
    @NonNull
    public final Button btnIsoAbove;
    @NonNull
    public final Button btnIsoBelow;
    @NonNull
    public final Button btnIsoBetween;
    @NonNull
    public final Button btnLensBack;
    @NonNull
    public final Button btnLensFront;
    @NonNull
    public final ImageButton btnLock;
    @NonNull
    public final ImageButton btnMenu;
    @NonNull
    public final MaterialButton btnPermission;
    @NonNull
    public final Button btnRes0;
    @NonNull
    public final Button btnRes1;
    @NonNull
    public final Button btnRes2;
    @NonNull
    public final ImageButton btnSheet;
    @NonNull
    public final Button btnToolLine;
    @NonNull
    public final Button btnToolNone;
    @NonNull
    public final Button btnToolPoints;
    @NonNull
    public final Button btnToolRect;
    @NonNull
    public final ImageButton btnTorch;
    /**
     * Chip is a checkable widget, so the checked state of the chip fields can be read and set
     * directly through these references. The binding itself neither stores nor watches that state.
     */
    @NonNull
    public final Chip chipAuto;
    @NonNull
    public final Chip chipCrosshair;
    @NonNull
    public final Chip chipEdges;
    @NonNull
    public final Chip chipGrid;
    @NonNull
    public final Chip chipMarkers;
    /**
     * This field is declared as TextView rather than Chip. Only TextView members are reachable
     * through it without a cast, and its lookup accepts any TextView subclass.
     */
    @NonNull
    public final TextView chipSim;
    @NonNull
    public final LinearLayout controlsRow;
    @NonNull
    public final View flash;
    /**
     * The toggle group fields are typed as MaterialButtonToggleGroup, so group-level selection
     * methods are available on them. Nothing in this class connects a group to the Button fields
     * with related names.
     */
    @NonNull
    public final MaterialButtonToggleGroup groupDenoise;
    @NonNull
    public final MaterialButtonToggleGroup groupIsoMode;
    @NonNull
    public final MaterialButtonToggleGroup groupLens;
    @NonNull
    public final MaterialButtonToggleGroup groupResolution;
    @NonNull
    public final MaterialButtonToggleGroup groupTool;
    /**
     * HistogramView, ScaleBarView, ThermalView and ToolsOverlayView come from the app's own ui
     * packages. bind retrieves them exactly like the platform widgets, by id with a typed
     * assignment.
     */
    @NonNull
    public final HistogramView histogram;
    @NonNull
    public final LinearLayout isoColorRow;
    @NonNull
    public final LinearLayout isoOptions;
    @NonNull
    public final TextView lblIso;
    @NonNull
    public final LinearLayout manualOptions;
    /**
     * The page fields are scrolling containers. The binding stores only the container views; which
     * page is visible and where it is scrolled live in the views themselves, not here.
     */
    @NonNull
    public final NestedScrollView pageAlarm;
    @NonNull
    public final NestedScrollView pageCamera;
    @NonNull
    public final NestedScrollView pageImage;
    @NonNull
    public final NestedScrollView pageMeasure;
    @NonNull
    public final NestedScrollView pagePalette;
    @NonNull
    public final LinearLayout paletteRow;
    @NonNull
    public final LinearLayout permissionPanel;
    /**
     * RangeSlider, unlike the Slider fields below, holds a list of thumb values rather than a
     * single value. Code reading it must handle more than one value.
     */
    @NonNull
    public final RangeSlider rangeIso;
    /**
     * This is the same object as rootView and as the result of getRoot. It is not found by id:
     * bind takes it from a cast, because the id lookup searches only below the root.
     */
    @NonNull
    public final ConstraintLayout root;
    @NonNull
    public final ScaleBarView scaleBar;
    @NonNull
    public final FrameLayout sheetContent;
    @NonNull
    public final FrameLayout sheetHandle;
    /**
     * By name, the Slider fields pair with the val TextView fields further down. Nothing in this
     * class links them, so any copying of a slider's value into a label happens outside the
     * binding.
     */
    @NonNull
    public final Slider sliderAlarm;
    @NonNull
    public final Slider sliderEdge;
    @NonNull
    public final Slider sliderEv;
    @NonNull
    public final Slider sliderIso;
    @NonNull
    public final Slider sliderIsoCam;
    @NonNull
    public final Slider sliderLevel;
    @NonNull
    public final Slider sliderShutter;
    @NonNull
    public final Slider sliderSmoothing;
    @NonNull
    public final Slider sliderSpan;
    @NonNull
    public final LinearLayout statusColumn;
    /**
     * The switch states are not read or cached here. isChecked on these fields always reports the
     * live widget.
     */
    @NonNull
    public final MaterialSwitch swAlarm;
    @NonNull
    public final MaterialSwitch swAlarmVibrate;
    @NonNull
    public final MaterialSwitch swFps;
    @NonNull
    public final MaterialSwitch swInvert;
    @NonNull
    public final MaterialSwitch swIso;
    @NonNull
    public final MaterialSwitch swIsoKeep;
    @NonNull
    public final MaterialSwitch swLock;
    @NonNull
    public final MaterialSwitch swManual;
    @NonNull
    public final LinearLayout tabRow;
    @NonNull
    public final TabLayout tabs;
    @NonNull
    public final ThermalView thermalView;
    @NonNull
    public final ToolsOverlayView toolsOverlay;
    @NonNull
    public final LinearLayout topBar;
    /**
     * The txt and val TextViews are only looked up here. Their text is whatever the layout sets,
     * until code outside this class changes it.
     */
    @NonNull
    public final TextView txtAlarm;
    @NonNull
    public final TextView txtCamInfo;
    @NonNull
    public final TextView txtExposure;
    @NonNull
    public final TextView txtFps;
    @NonNull
    public final TextView txtPalette;
    @NonNull
    public final TextView txtPermBody;
    @NonNull
    public final TextView txtState;
    @NonNull
    public final TextView txtToolHint;
    @NonNull
    public final TextView valAlarm;
    @NonNull
    public final TextView valEdge;
    @NonNull
    public final TextView valEv;
    @NonNull
    public final TextView valIso;
    @NonNull
    public final TextView valIsoCam;
    @NonNull
    public final TextView valLevel;
    @NonNull
    public final TextView valShutter;
    @NonNull
    public final TextView valSmoothing;
    @NonNull
    public final TextView valSpan;
    @NonNull
    public final FrameLayout viewport;
    @NonNull
    public final LinearLayout zoomBar;

    private ActivityMainBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull View alarmBorder,
            @NonNull LinearLayout alarmOptions,
            @NonNull LinearLayout bottomPanel,
            @NonNull MaterialButton btnBackToCamera,
            @NonNull ImageButton btnCapture,
            @NonNull MaterialButton btnClearTools,
            @NonNull Button btnDenoise0,
            @NonNull Button btnDenoise1,
            @NonNull Button btnDenoise2,
            @NonNull ImageButton btnFlip,
            @NonNull ImageButton btnFreeze,
            @NonNull ShapeableImageView btnGallery,
            @NonNull ImageButton btnImport,
            @NonNull Button btnIsoAbove,
            @NonNull Button btnIsoBelow,
            @NonNull Button btnIsoBetween,
            @NonNull Button btnLensBack,
            @NonNull Button btnLensFront,
            @NonNull ImageButton btnLock,
            @NonNull ImageButton btnMenu,
            @NonNull MaterialButton btnPermission,
            @NonNull Button btnRes0,
            @NonNull Button btnRes1,
            @NonNull Button btnRes2,
            @NonNull ImageButton btnSheet,
            @NonNull Button btnToolLine,
            @NonNull Button btnToolNone,
            @NonNull Button btnToolPoints,
            @NonNull Button btnToolRect,
            @NonNull ImageButton btnTorch,
            @NonNull Chip chipAuto,
            @NonNull Chip chipCrosshair,
            @NonNull Chip chipEdges,
            @NonNull Chip chipGrid,
            @NonNull Chip chipMarkers,
            @NonNull TextView chipSim,
            @NonNull LinearLayout controlsRow,
            @NonNull View flash,
            @NonNull MaterialButtonToggleGroup groupDenoise,
            @NonNull MaterialButtonToggleGroup groupIsoMode,
            @NonNull MaterialButtonToggleGroup groupLens,
            @NonNull MaterialButtonToggleGroup groupResolution,
            @NonNull MaterialButtonToggleGroup groupTool,
            @NonNull HistogramView histogram,
            @NonNull LinearLayout isoColorRow,
            @NonNull LinearLayout isoOptions,
            @NonNull TextView lblIso,
            @NonNull LinearLayout manualOptions,
            @NonNull NestedScrollView pageAlarm,
            @NonNull NestedScrollView pageCamera,
            @NonNull NestedScrollView pageImage,
            @NonNull NestedScrollView pageMeasure,
            @NonNull NestedScrollView pagePalette,
            @NonNull LinearLayout paletteRow,
            @NonNull LinearLayout permissionPanel,
            @NonNull RangeSlider rangeIso,
            @NonNull ConstraintLayout root,
            @NonNull ScaleBarView scaleBar,
            @NonNull FrameLayout sheetContent,
            @NonNull FrameLayout sheetHandle,
            @NonNull Slider sliderAlarm,
            @NonNull Slider sliderEdge,
            @NonNull Slider sliderEv,
            @NonNull Slider sliderIso,
            @NonNull Slider sliderIsoCam,
            @NonNull Slider sliderLevel,
            @NonNull Slider sliderShutter,
            @NonNull Slider sliderSmoothing,
            @NonNull Slider sliderSpan,
            @NonNull LinearLayout statusColumn,
            @NonNull MaterialSwitch swAlarm,
            @NonNull MaterialSwitch swAlarmVibrate,
            @NonNull MaterialSwitch swFps,
            @NonNull MaterialSwitch swInvert,
            @NonNull MaterialSwitch swIso,
            @NonNull MaterialSwitch swIsoKeep,
            @NonNull MaterialSwitch swLock,
            @NonNull MaterialSwitch swManual,
            @NonNull LinearLayout tabRow,
            @NonNull TabLayout tabs,
            @NonNull ThermalView thermalView,
            @NonNull ToolsOverlayView toolsOverlay,
            @NonNull LinearLayout topBar,
            @NonNull TextView txtAlarm,
            @NonNull TextView txtCamInfo,
            @NonNull TextView txtExposure,
            @NonNull TextView txtFps,
            @NonNull TextView txtPalette,
            @NonNull TextView txtPermBody,
            @NonNull TextView txtState,
            @NonNull TextView txtToolHint,
            @NonNull TextView valAlarm,
            @NonNull TextView valEdge,
            @NonNull TextView valEv,
            @NonNull TextView valIso,
            @NonNull TextView valIsoCam,
            @NonNull TextView valLevel,
            @NonNull TextView valShutter,
            @NonNull TextView valSmoothing,
            @NonNull TextView valSpan,
            @NonNull FrameLayout viewport,
            @NonNull LinearLayout zoomBar) {
        // rootView stays private. Callers reach the same view through getRoot or through the
        // public root field assigned below.
        this.rootView = rootView;
        this.alarmBorder = alarmBorder;
        this.alarmOptions = alarmOptions;
        this.bottomPanel = bottomPanel;
        this.btnBackToCamera = btnBackToCamera;
        this.btnCapture = btnCapture;
        this.btnClearTools = btnClearTools;
        this.btnDenoise0 = btnDenoise0;
        this.btnDenoise1 = btnDenoise1;
        this.btnDenoise2 = btnDenoise2;
        this.btnFlip = btnFlip;
        this.btnFreeze = btnFreeze;
        this.btnGallery = btnGallery;
        this.btnImport = btnImport;
        this.btnIsoAbove = btnIsoAbove;
        this.btnIsoBelow = btnIsoBelow;
        this.btnIsoBetween = btnIsoBetween;
        this.btnLensBack = btnLensBack;
        this.btnLensFront = btnLensFront;
        this.btnLock = btnLock;
        this.btnMenu = btnMenu;
        this.btnPermission = btnPermission;
        this.btnRes0 = btnRes0;
        this.btnRes1 = btnRes1;
        this.btnRes2 = btnRes2;
        this.btnSheet = btnSheet;
        this.btnToolLine = btnToolLine;
        this.btnToolNone = btnToolNone;
        this.btnToolPoints = btnToolPoints;
        this.btnToolRect = btnToolRect;
        this.btnTorch = btnTorch;
        this.chipAuto = chipAuto;
        this.chipCrosshair = chipCrosshair;
        this.chipEdges = chipEdges;
        this.chipGrid = chipGrid;
        this.chipMarkers = chipMarkers;
        this.chipSim = chipSim;
        this.controlsRow = controlsRow;
        this.flash = flash;
        this.groupDenoise = groupDenoise;
        this.groupIsoMode = groupIsoMode;
        this.groupLens = groupLens;
        this.groupResolution = groupResolution;
        this.groupTool = groupTool;
        this.histogram = histogram;
        this.isoColorRow = isoColorRow;
        this.isoOptions = isoOptions;
        this.lblIso = lblIso;
        this.manualOptions = manualOptions;
        this.pageAlarm = pageAlarm;
        this.pageCamera = pageCamera;
        this.pageImage = pageImage;
        this.pageMeasure = pageMeasure;
        this.pagePalette = pagePalette;
        this.paletteRow = paletteRow;
        this.permissionPanel = permissionPanel;
        this.rangeIso = rangeIso;
        // root receives the same ConstraintLayout that was assigned to rootView above, because
        // bind passes its cast result for both parameters.
        this.root = root;
        this.scaleBar = scaleBar;
        this.sheetContent = sheetContent;
        this.sheetHandle = sheetHandle;
        this.sliderAlarm = sliderAlarm;
        this.sliderEdge = sliderEdge;
        this.sliderEv = sliderEv;
        this.sliderIso = sliderIso;
        this.sliderIsoCam = sliderIsoCam;
        this.sliderLevel = sliderLevel;
        this.sliderShutter = sliderShutter;
        this.sliderSmoothing = sliderSmoothing;
        this.sliderSpan = sliderSpan;
        this.statusColumn = statusColumn;
        this.swAlarm = swAlarm;
        this.swAlarmVibrate = swAlarmVibrate;
        this.swFps = swFps;
        this.swInvert = swInvert;
        this.swIso = swIso;
        this.swIsoKeep = swIsoKeep;
        this.swLock = swLock;
        this.swManual = swManual;
        this.tabRow = tabRow;
        this.tabs = tabs;
        this.thermalView = thermalView;
        this.toolsOverlay = toolsOverlay;
        this.topBar = topBar;
        this.txtAlarm = txtAlarm;
        this.txtCamInfo = txtCamInfo;
        this.txtExposure = txtExposure;
        this.txtFps = txtFps;
        this.txtPalette = txtPalette;
        this.txtPermBody = txtPermBody;
        this.txtState = txtState;
        this.txtToolHint = txtToolHint;
        this.valAlarm = valAlarm;
        this.valEdge = valEdge;
        this.valEv = valEv;
        this.valIso = valIso;
        this.valIsoCam = valIsoCam;
        this.valLevel = valLevel;
        this.valShutter = valShutter;
        this.valSmoothing = valSmoothing;
        this.valSpan = valSpan;
        this.viewport = viewport;
        this.zoomBar = zoomBar;
    }

    /**
     * Implements ViewBinding.getRoot with a covariant return type narrowed to ConstraintLayout, so
     * callers get the layout type without casting. It returns the stored field, so repeated calls
     * give the same instance.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Shortcut for the three-argument form with no parent and no attaching. Without a parent, the
     * inflater has no ViewGroup from which to build layout params, so the root's layout attributes
     * in the XML are not turned into LayoutParams at inflation time.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout and binds it in one step. parent may be null only when attachToParent is
     * false, because with attaching requested the parent is used directly.
     */
    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, even when the caller asked for it. Here the
        // parent only supplies layout params for the root, and attaching is done separately below
        // with addView. For example, inflate(inflater, container, true) inflates with container's
        // params, adds the root to container, and then binds.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // If attachToParent is true and parent is null, parent.addView throws NullPointerException
        // before any binding is created.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after addView. When attaching was requested and a required id is missing, the
        // exception is thrown after the root has already become a child of parent.
        return bind(root);
    }

    /**
     * Requires every listed id under rootView and can be used on a hierarchy inflated elsewhere,
     * provided it is a ConstraintLayout holding all these ids. It throws NullPointerException
     * naming the first missing id. It throws ClassCastException when a view exists with the wrong
     * class, or when rootView is not a ConstraintLayout.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id is declared outside the labeled block so the throw after the block can still read the
        // id of the lookup that failed.
        int id;
        // Each lookup assigns id before searching, and a null result breaks out of this block. If
        // every view is found, control falls through to the return at the end, so the code after
        // the block runs only on a miss. Lookups run in alphabetical order of id name, which
        // decides the report when several ids are absent. With both btnFlip and zoomBar missing,
        // for example, the message names btnFlip only.
        missingId: {
        // ViewBindings.findChildViewById searches the descendants of rootView for the id, not
        // rootView itself. That is why the root's own reference is obtained later by a cast
        // instead of a lookup.
        id = R.id.alarmBorder;
        // findChildViewById is generic in its return type, so assigning the result to a typed
        // local performs an unchecked cast. A view of another class under an id fails with
        // ClassCastException at that assignment rather than with the missing-id exception. This
        // local is plain View, so any class passes.
        View alarmBorder = ViewBindings.findChildViewById(rootView, id);
        if (alarmBorder == null) {
            break missingId;
        }

        id = R.id.alarmOptions;
        // If the layout holds more than one view with the same id, the first match found while
        // searching the children is the one bound. The others cannot be reached through this
        // binding.
        LinearLayout alarmOptions = ViewBindings.findChildViewById(rootView, id);
        if (alarmOptions == null) {
            break missingId;
        }

        id = R.id.bottomPanel;
        LinearLayout bottomPanel = ViewBindings.findChildViewById(rootView, id);
        if (bottomPanel == null) {
            break missingId;
        }

        id = R.id.btnBackToCamera;
        MaterialButton btnBackToCamera = ViewBindings.findChildViewById(rootView, id);
        if (btnBackToCamera == null) {
            break missingId;
        }

        id = R.id.btnCapture;
        ImageButton btnCapture = ViewBindings.findChildViewById(rootView, id);
        if (btnCapture == null) {
            break missingId;
        }

        id = R.id.btnClearTools;
        MaterialButton btnClearTools = ViewBindings.findChildViewById(rootView, id);
        if (btnClearTools == null) {
            break missingId;
        }

        id = R.id.btnDenoise0;
        Button btnDenoise0 = ViewBindings.findChildViewById(rootView, id);
        if (btnDenoise0 == null) {
            break missingId;
        }

        id = R.id.btnDenoise1;
        Button btnDenoise1 = ViewBindings.findChildViewById(rootView, id);
        if (btnDenoise1 == null) {
            break missingId;
        }

        id = R.id.btnDenoise2;
        Button btnDenoise2 = ViewBindings.findChildViewById(rootView, id);
        if (btnDenoise2 == null) {
            break missingId;
        }

        id = R.id.btnFlip;
        ImageButton btnFlip = ViewBindings.findChildViewById(rootView, id);
        if (btnFlip == null) {
            break missingId;
        }

        id = R.id.btnFreeze;
        ImageButton btnFreeze = ViewBindings.findChildViewById(rootView, id);
        if (btnFreeze == null) {
            break missingId;
        }

        id = R.id.btnGallery;
        // The ShapeableImageView type here is strict: an ordinary ImageView under this id would
        // throw ClassCastException instead of reaching the null check below.
        ShapeableImageView btnGallery = ViewBindings.findChildViewById(rootView, id);
        if (btnGallery == null) {
            break missingId;
        }

        id = R.id.btnImport;
        ImageButton btnImport = ViewBindings.findChildViewById(rootView, id);
        if (btnImport == null) {
            break missingId;
        }

        id = R.id.btnIsoAbove;
        Button btnIsoAbove = ViewBindings.findChildViewById(rootView, id);
        if (btnIsoAbove == null) {
            break missingId;
        }

        id = R.id.btnIsoBelow;
        Button btnIsoBelow = ViewBindings.findChildViewById(rootView, id);
        if (btnIsoBelow == null) {
            break missingId;
        }

        id = R.id.btnIsoBetween;
        Button btnIsoBetween = ViewBindings.findChildViewById(rootView, id);
        if (btnIsoBetween == null) {
            break missingId;
        }

        id = R.id.btnLensBack;
        Button btnLensBack = ViewBindings.findChildViewById(rootView, id);
        if (btnLensBack == null) {
            break missingId;
        }

        id = R.id.btnLensFront;
        Button btnLensFront = ViewBindings.findChildViewById(rootView, id);
        if (btnLensFront == null) {
            break missingId;
        }

        id = R.id.btnLock;
        ImageButton btnLock = ViewBindings.findChildViewById(rootView, id);
        if (btnLock == null) {
            break missingId;
        }

        id = R.id.btnMenu;
        ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
        if (btnMenu == null) {
            break missingId;
        }

        id = R.id.btnPermission;
        MaterialButton btnPermission = ViewBindings.findChildViewById(rootView, id);
        if (btnPermission == null) {
            break missingId;
        }

        id = R.id.btnRes0;
        Button btnRes0 = ViewBindings.findChildViewById(rootView, id);
        if (btnRes0 == null) {
            break missingId;
        }

        id = R.id.btnRes1;
        Button btnRes1 = ViewBindings.findChildViewById(rootView, id);
        if (btnRes1 == null) {
            break missingId;
        }

        id = R.id.btnRes2;
        Button btnRes2 = ViewBindings.findChildViewById(rootView, id);
        if (btnRes2 == null) {
            break missingId;
        }

        id = R.id.btnSheet;
        ImageButton btnSheet = ViewBindings.findChildViewById(rootView, id);
        if (btnSheet == null) {
            break missingId;
        }

        id = R.id.btnToolLine;
        Button btnToolLine = ViewBindings.findChildViewById(rootView, id);
        if (btnToolLine == null) {
            break missingId;
        }

        id = R.id.btnToolNone;
        Button btnToolNone = ViewBindings.findChildViewById(rootView, id);
        if (btnToolNone == null) {
            break missingId;
        }

        id = R.id.btnToolPoints;
        Button btnToolPoints = ViewBindings.findChildViewById(rootView, id);
        if (btnToolPoints == null) {
            break missingId;
        }

        id = R.id.btnToolRect;
        Button btnToolRect = ViewBindings.findChildViewById(rootView, id);
        if (btnToolRect == null) {
            break missingId;
        }

        id = R.id.btnTorch;
        ImageButton btnTorch = ViewBindings.findChildViewById(rootView, id);
        if (btnTorch == null) {
            break missingId;
        }

        id = R.id.chipAuto;
        // The Chip locals require the Chip class or a subclass. A plain CheckBox or TextView
        // placed under these ids would fail the cast rather than report as missing.
        Chip chipAuto = ViewBindings.findChildViewById(rootView, id);
        if (chipAuto == null) {
            break missingId;
        }

        id = R.id.chipCrosshair;
        Chip chipCrosshair = ViewBindings.findChildViewById(rootView, id);
        if (chipCrosshair == null) {
            break missingId;
        }

        id = R.id.chipEdges;
        Chip chipEdges = ViewBindings.findChildViewById(rootView, id);
        if (chipEdges == null) {
            break missingId;
        }

        id = R.id.chipGrid;
        Chip chipGrid = ViewBindings.findChildViewById(rootView, id);
        if (chipGrid == null) {
            break missingId;
        }

        id = R.id.chipMarkers;
        Chip chipMarkers = ViewBindings.findChildViewById(rootView, id);
        if (chipMarkers == null) {
            break missingId;
        }

        id = R.id.chipSim;
        // Any TextView subclass, Chip included, satisfies this local's type. This check is looser
        // than the Chip lookups just above.
        TextView chipSim = ViewBindings.findChildViewById(rootView, id);
        if (chipSim == null) {
            break missingId;
        }

        id = R.id.controlsRow;
        LinearLayout controlsRow = ViewBindings.findChildViewById(rootView, id);
        if (controlsRow == null) {
            break missingId;
        }

        id = R.id.flash;
        // Typed as plain View, so this check fails only when the id is entirely absent, never
        // because of the view's class.
        View flash = ViewBindings.findChildViewById(rootView, id);
        if (flash == null) {
            break missingId;
        }

        id = R.id.groupDenoise;
        // Each toggle group must be an actual MaterialButtonToggleGroup. A LinearLayout holding
        // the same buttons under this id would fail the cast.
        MaterialButtonToggleGroup groupDenoise = ViewBindings.findChildViewById(rootView, id);
        if (groupDenoise == null) {
            break missingId;
        }

        id = R.id.groupIsoMode;
        MaterialButtonToggleGroup groupIsoMode = ViewBindings.findChildViewById(rootView, id);
        if (groupIsoMode == null) {
            break missingId;
        }

        id = R.id.groupLens;
        MaterialButtonToggleGroup groupLens = ViewBindings.findChildViewById(rootView, id);
        if (groupLens == null) {
            break missingId;
        }

        id = R.id.groupResolution;
        MaterialButtonToggleGroup groupResolution = ViewBindings.findChildViewById(rootView, id);
        if (groupResolution == null) {
            break missingId;
        }

        id = R.id.groupTool;
        MaterialButtonToggleGroup groupTool = ViewBindings.findChildViewById(rootView, id);
        if (groupTool == null) {
            break missingId;
        }

        id = R.id.histogram;
        HistogramView histogram = ViewBindings.findChildViewById(rootView, id);
        if (histogram == null) {
            break missingId;
        }

        id = R.id.isoColorRow;
        LinearLayout isoColorRow = ViewBindings.findChildViewById(rootView, id);
        if (isoColorRow == null) {
            break missingId;
        }

        id = R.id.isoOptions;
        LinearLayout isoOptions = ViewBindings.findChildViewById(rootView, id);
        if (isoOptions == null) {
            break missingId;
        }

        id = R.id.lblIso;
        TextView lblIso = ViewBindings.findChildViewById(rootView, id);
        if (lblIso == null) {
            break missingId;
        }

        id = R.id.manualOptions;
        LinearLayout manualOptions = ViewBindings.findChildViewById(rootView, id);
        if (manualOptions == null) {
            break missingId;
        }

        id = R.id.pageAlarm;
        NestedScrollView pageAlarm = ViewBindings.findChildViewById(rootView, id);
        if (pageAlarm == null) {
            break missingId;
        }

        id = R.id.pageCamera;
        NestedScrollView pageCamera = ViewBindings.findChildViewById(rootView, id);
        if (pageCamera == null) {
            break missingId;
        }

        id = R.id.pageImage;
        NestedScrollView pageImage = ViewBindings.findChildViewById(rootView, id);
        if (pageImage == null) {
            break missingId;
        }

        id = R.id.pageMeasure;
        NestedScrollView pageMeasure = ViewBindings.findChildViewById(rootView, id);
        if (pageMeasure == null) {
            break missingId;
        }

        id = R.id.pagePalette;
        NestedScrollView pagePalette = ViewBindings.findChildViewById(rootView, id);
        if (pagePalette == null) {
            break missingId;
        }

        id = R.id.paletteRow;
        LinearLayout paletteRow = ViewBindings.findChildViewById(rootView, id);
        if (paletteRow == null) {
            break missingId;
        }

        id = R.id.permissionPanel;
        LinearLayout permissionPanel = ViewBindings.findChildViewById(rootView, id);
        if (permissionPanel == null) {
            break missingId;
        }

        id = R.id.rangeIso;
        // RangeSlider and Slider are separate classes, so the two cannot be swapped in the layout
        // under these ids without failing the typed assignment.
        RangeSlider rangeIso = ViewBindings.findChildViewById(rootView, id);
        if (rangeIso == null) {
            break missingId;
        }

        // The root is taken by a cast instead of an id lookup, placed in alphabetical position
        // among the lookups. If rootView is not a ConstraintLayout, ClassCastException is thrown
        // here, but only after every lookup before it has succeeded. A missing alarmBorder, for
        // example, still reports the missing-id exception first.
        ConstraintLayout root = (ConstraintLayout) rootView;

        id = R.id.scaleBar;
        ScaleBarView scaleBar = ViewBindings.findChildViewById(rootView, id);
        if (scaleBar == null) {
            break missingId;
        }

        id = R.id.sheetContent;
        FrameLayout sheetContent = ViewBindings.findChildViewById(rootView, id);
        if (sheetContent == null) {
            break missingId;
        }

        id = R.id.sheetHandle;
        FrameLayout sheetHandle = ViewBindings.findChildViewById(rootView, id);
        if (sheetHandle == null) {
            break missingId;
        }

        id = R.id.sliderAlarm;
        Slider sliderAlarm = ViewBindings.findChildViewById(rootView, id);
        if (sliderAlarm == null) {
            break missingId;
        }

        id = R.id.sliderEdge;
        Slider sliderEdge = ViewBindings.findChildViewById(rootView, id);
        if (sliderEdge == null) {
            break missingId;
        }

        id = R.id.sliderEv;
        Slider sliderEv = ViewBindings.findChildViewById(rootView, id);
        if (sliderEv == null) {
            break missingId;
        }

        id = R.id.sliderIso;
        Slider sliderIso = ViewBindings.findChildViewById(rootView, id);
        if (sliderIso == null) {
            break missingId;
        }

        id = R.id.sliderIsoCam;
        Slider sliderIsoCam = ViewBindings.findChildViewById(rootView, id);
        if (sliderIsoCam == null) {
            break missingId;
        }

        id = R.id.sliderLevel;
        Slider sliderLevel = ViewBindings.findChildViewById(rootView, id);
        if (sliderLevel == null) {
            break missingId;
        }

        id = R.id.sliderShutter;
        Slider sliderShutter = ViewBindings.findChildViewById(rootView, id);
        if (sliderShutter == null) {
            break missingId;
        }

        id = R.id.sliderSmoothing;
        Slider sliderSmoothing = ViewBindings.findChildViewById(rootView, id);
        if (sliderSmoothing == null) {
            break missingId;
        }

        id = R.id.sliderSpan;
        Slider sliderSpan = ViewBindings.findChildViewById(rootView, id);
        if (sliderSpan == null) {
            break missingId;
        }

        id = R.id.statusColumn;
        LinearLayout statusColumn = ViewBindings.findChildViewById(rootView, id);
        if (statusColumn == null) {
            break missingId;
        }

        id = R.id.swAlarm;
        MaterialSwitch swAlarm = ViewBindings.findChildViewById(rootView, id);
        if (swAlarm == null) {
            break missingId;
        }

        id = R.id.swAlarmVibrate;
        MaterialSwitch swAlarmVibrate = ViewBindings.findChildViewById(rootView, id);
        if (swAlarmVibrate == null) {
            break missingId;
        }

        id = R.id.swFps;
        MaterialSwitch swFps = ViewBindings.findChildViewById(rootView, id);
        if (swFps == null) {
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

        id = R.id.swLock;
        MaterialSwitch swLock = ViewBindings.findChildViewById(rootView, id);
        if (swLock == null) {
            break missingId;
        }

        id = R.id.swManual;
        MaterialSwitch swManual = ViewBindings.findChildViewById(rootView, id);
        if (swManual == null) {
            break missingId;
        }

        id = R.id.tabRow;
        LinearLayout tabRow = ViewBindings.findChildViewById(rootView, id);
        if (tabRow == null) {
            break missingId;
        }

        id = R.id.tabs;
        TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
        if (tabs == null) {
            break missingId;
        }

        id = R.id.thermalView;
        // The custom view locals need the exact app classes, or subclasses, under these ids. A
        // placeholder of another view class in the layout would fail here.
        ThermalView thermalView = ViewBindings.findChildViewById(rootView, id);
        if (thermalView == null) {
            break missingId;
        }

        id = R.id.toolsOverlay;
        ToolsOverlayView toolsOverlay = ViewBindings.findChildViewById(rootView, id);
        if (toolsOverlay == null) {
            break missingId;
        }

        id = R.id.topBar;
        LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
        if (topBar == null) {
            break missingId;
        }

        id = R.id.txtAlarm;
        TextView txtAlarm = ViewBindings.findChildViewById(rootView, id);
        if (txtAlarm == null) {
            break missingId;
        }

        id = R.id.txtCamInfo;
        TextView txtCamInfo = ViewBindings.findChildViewById(rootView, id);
        if (txtCamInfo == null) {
            break missingId;
        }

        id = R.id.txtExposure;
        TextView txtExposure = ViewBindings.findChildViewById(rootView, id);
        if (txtExposure == null) {
            break missingId;
        }

        id = R.id.txtFps;
        TextView txtFps = ViewBindings.findChildViewById(rootView, id);
        if (txtFps == null) {
            break missingId;
        }

        id = R.id.txtPalette;
        TextView txtPalette = ViewBindings.findChildViewById(rootView, id);
        if (txtPalette == null) {
            break missingId;
        }

        id = R.id.txtPermBody;
        TextView txtPermBody = ViewBindings.findChildViewById(rootView, id);
        if (txtPermBody == null) {
            break missingId;
        }

        id = R.id.txtState;
        TextView txtState = ViewBindings.findChildViewById(rootView, id);
        if (txtState == null) {
            break missingId;
        }

        id = R.id.txtToolHint;
        TextView txtToolHint = ViewBindings.findChildViewById(rootView, id);
        if (txtToolHint == null) {
            break missingId;
        }

        id = R.id.valAlarm;
        TextView valAlarm = ViewBindings.findChildViewById(rootView, id);
        if (valAlarm == null) {
            break missingId;
        }

        id = R.id.valEdge;
        TextView valEdge = ViewBindings.findChildViewById(rootView, id);
        if (valEdge == null) {
            break missingId;
        }

        id = R.id.valEv;
        TextView valEv = ViewBindings.findChildViewById(rootView, id);
        if (valEv == null) {
            break missingId;
        }

        id = R.id.valIso;
        TextView valIso = ViewBindings.findChildViewById(rootView, id);
        if (valIso == null) {
            break missingId;
        }

        id = R.id.valIsoCam;
        TextView valIsoCam = ViewBindings.findChildViewById(rootView, id);
        if (valIsoCam == null) {
            break missingId;
        }

        id = R.id.valLevel;
        TextView valLevel = ViewBindings.findChildViewById(rootView, id);
        if (valLevel == null) {
            break missingId;
        }

        id = R.id.valShutter;
        TextView valShutter = ViewBindings.findChildViewById(rootView, id);
        if (valShutter == null) {
            break missingId;
        }

        id = R.id.valSmoothing;
        TextView valSmoothing = ViewBindings.findChildViewById(rootView, id);
        if (valSmoothing == null) {
            break missingId;
        }

        id = R.id.valSpan;
        TextView valSpan = ViewBindings.findChildViewById(rootView, id);
        if (valSpan == null) {
            break missingId;
        }

        id = R.id.viewport;
        FrameLayout viewport = ViewBindings.findChildViewById(rootView, id);
        if (viewport == null) {
            break missingId;
        }

        id = R.id.zoomBar;
        // This is the last lookup. Once it passes, every local is non-null and the constructor
        // call below runs.
        LinearLayout zoomBar = ViewBindings.findChildViewById(rootView, id);
        if (zoomBar == null) {
            break missingId;
        }

        // Reached only when no lookup failed. The cast here repeats the one stored in root, so
        // rootView and root receive the same object. Arguments must line up one-for-one with the
        // constructor parameters.
        return new ActivityMainBinding(
                (ConstraintLayout) rootView,
                alarmBorder,
                alarmOptions,
                bottomPanel,
                btnBackToCamera,
                btnCapture,
                btnClearTools,
                btnDenoise0,
                btnDenoise1,
                btnDenoise2,
                btnFlip,
                btnFreeze,
                btnGallery,
                btnImport,
                btnIsoAbove,
                btnIsoBelow,
                btnIsoBetween,
                btnLensBack,
                btnLensFront,
                btnLock,
                btnMenu,
                btnPermission,
                btnRes0,
                btnRes1,
                btnRes2,
                btnSheet,
                btnToolLine,
                btnToolNone,
                btnToolPoints,
                btnToolRect,
                btnTorch,
                chipAuto,
                chipCrosshair,
                chipEdges,
                chipGrid,
                chipMarkers,
                chipSim,
                controlsRow,
                flash,
                groupDenoise,
                groupIsoMode,
                groupLens,
                groupResolution,
                groupTool,
                histogram,
                isoColorRow,
                isoOptions,
                lblIso,
                manualOptions,
                pageAlarm,
                pageCamera,
                pageImage,
                pageMeasure,
                pagePalette,
                paletteRow,
                permissionPanel,
                rangeIso,
                root,
                scaleBar,
                sheetContent,
                sheetHandle,
                sliderAlarm,
                sliderEdge,
                sliderEv,
                sliderIso,
                sliderIsoCam,
                sliderLevel,
                sliderShutter,
                sliderSmoothing,
                sliderSpan,
                statusColumn,
                swAlarm,
                swAlarmVibrate,
                swFps,
                swInvert,
                swIso,
                swIsoKeep,
                swLock,
                swManual,
                tabRow,
                tabs,
                thermalView,
                toolsOverlay,
                topBar,
                txtAlarm,
                txtCamInfo,
                txtExposure,
                txtFps,
                txtPalette,
                txtPermBody,
                txtState,
                txtToolHint,
                valAlarm,
                valEdge,
                valEv,
                valIso,
                valIsoCam,
                valLevel,
                valShutter,
                valSmoothing,
                valSpan,
                viewport,
                zoomBar);
        }
        // Reached only through a break from the labeled block, since the block otherwise ends in a
        // return. getResourceName turns the numeric id into its package:type/entry name, so a
        // missing zoomBar is reported by the entry zoomBar rather than a raw integer.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

}
